/*
 * Lays out a subtree but defers drawing. drawElement and drawElementWithFlag record each element
 * once in pendingElements. onFinished draws them in recorded order through guiFactory and then
 * clears the list. composeDocument picks the root, given by createLayout or else the document's
 * current element. A body root is laid out with empty rects; any other root uses its stored parent
 * and used space. The static rendering flag is true from composeDocument until onFinished.
 */
package com.zalnolia.emp;

import android.graphics.Rect;

import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIElement;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.compose.Compose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RecordingCompose extends Compose {

	private Element rootElement2 = null; // client specified layout root
	protected List pendingElements = new ArrayList(); // drawable elements
	/**
	 * Static, so one flag is shared by all instances; a second compose running at the same time
	 * affects what isRendering reports.
	 */
	private static boolean rendering = false;
	/**
	 * Set by PageLoader.refresh from EMPRender.reload(useOriginalSLP).
	 */
	private boolean useOriginalSLP = false;

	public RecordingCompose(EMPRender render) {
		super(render);
	}

	public void setUseOriginalSLP(boolean useOriginalSLP) {
		this.useOriginalSLP = useOriginalSLP;
	}

	public void createLayout(Element element) {
		rootElement2 = element;
	}

	public static boolean isRendering(){
		return rendering;
	}

	@Override
	public String composeDocument(Document doc) {
		if (rootElement2 == null) {
			rootElement2 = document.getCurrentElement();
		}
		rendering = true;
		// A body root starts from empty rects. Any other root must carry a Layout stored under
		// user_data_style.
		if ("body".equals(rootElement2.getNodeName())) {
			/* designate full space of window */
			layoutElement(rootElement2, new Rect(), new Rect());
		} else {
			/* designate occupied space of element */
			Layout style = (Layout) rootElement2.getUserData("user_data_style");
			layoutElement(rootElement2, style.getParentSpace(), style
					.getUsedSpace());
		}

		return null;
	}

	@Override
	public void drawElement(Layout style, Element element) {
		// contains does a linear scan, so an element laid out several times is queued and drawn
		// only once.
		if (!pendingElements.contains(element)) {
			pendingElements.add(element);
		}
	}

	@Override
	public void drawElementWithFlag(Layout style, Element element,
			boolean draw) {
		if (!pendingElements.contains(element)) {
			pendingElements.add(element);
		}
	}

	/**
	 * Left empty, so this layout pass applies no attributes.
	 */
	@Override
	public void applyAttributes(Element element, GUIView guiView, Layout style) {
	}

	@Override
	public void onFinished() {
		Iterator e = pendingElements.iterator();

		while (e.hasNext()) {
			Element element = (Element) e.next();
			/* draw one by one */
			guiFactory.onDrawElement(new GUIElement(element), drawFlag);
		}
		// Cleared only after every recorded element has been drawn, so the list is empty for the
		// next pass.
		rendering = false;
		pendingElements.clear();
	}

	@Override
	public Object execute(Object doc) {
		return composeDocument((Document)doc);
	}

}
