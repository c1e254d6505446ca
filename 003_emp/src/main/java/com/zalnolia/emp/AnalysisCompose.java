/*
 * Lays out a pop-up window's content. composeDocument loads the document under popWindowId, takes
 * its view element and script list, and lays the element out over the screen's app body. If there
 * are scripts, it waits for finish. applyAttributes tags each layout with the pop window id, and
 * onFinished draws the element and asks guiFactory to show the window with the stored type and
 * show flag. setWindowParams or setElementParams must be called before composing, because loading
 * uses popWindowId.
 */
package com.zalnolia.emp;

import android.graphics.Rect;

import com.zalnolia.emp.dom.Analysis;
import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIElement;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.compose.Compose;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AnalysisCompose extends Compose {
	private Document document2 = null;
	private Element elementView = null;
	private Integer popWindowId = -1;
	private int windowType = -1;
	private boolean showWindow = false;

	public AnalysisCompose(EMPRender render) {
		super(render);
	}

	public void setWindowParams(int requestId, int flag, boolean showInstantly) {
		setElementParams(null, requestId, flag, showInstantly);
	}

	/**
	 * With a null doc, composeDocument keeps this element as the view to lay out, and onFinished
	 * shows it without drawing it.
	 */
	public void setElementParams(Element element, int requestId, int flag, boolean showInstantly) {
		elementView = element;
		popWindowId = requestId;
		windowType = flag;
		showWindow = showInstantly;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object composeDocument(Document doc) {
		List list = null;
		document2 = doc;
		if (document2 != null) {
			Analysis analysis = document.loadDocumentWithId(doc, popWindowId);
			elementView = analysis.mElementView;
			list = analysis.mScriptList;
			// The Analysis is cleared only after its view element and script list have been copied
			// into locals.
			analysis.clear();
		}

		if (elementView != null) {
			Rect rect = new Rect(0, 0, Screen.mWidth, Screen.mAppBodyHeight);
			layoutElement(elementView, rect, new Rect());
		}
		// Only a non-empty script list waits for completion. The list is returned as is, and it is
		// null when doc was null.
		if (list != null && !list.isEmpty()) {
			waitForFinish();
		}

		return list;
	}

	@Override
	public void applyAttributes(Element element, GUIView view, Layout layout) {
		// Without a loaded document, no attributes are applied at all, not even the base ones.
		if (document2 == null) {
			return;
		}

		super.applyAttributes(element, view, layout);
		layout.setOnPopWindow(popWindowId);
	}

	@Override
	public void onFinished() {
		if (elementView != null && document2 != null) {
			guiFactory.onDrawElement(new GUIElement(elementView, true));
		}

		// Runs even when nothing was drawn, and passes a possibly null element.
		guiFactory.onShowGUIWindow(elementView, popWindowId, windowType,
				showWindow);
	}

	@Override
	public Object execute(Object doc) {
		return composeDocument((Document)doc);
	}

}
