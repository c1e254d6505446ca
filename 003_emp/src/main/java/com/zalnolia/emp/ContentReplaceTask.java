/*
 * Merges a newly parsed DOM document into an existing target element, lays the result out and
 * draws it in one batch. composeDocument clears the target unless keepChildren is set, adds the
 * new styles, moves the new nodes under the target and starts layout. Draw calls are only queued
 * until onFinished. The static rendering2 flag stays raised from the start of layout until
 * onFinished, and LayoutTask.onFinished holds back its drawing while it is raised.
 */
package com.zalnolia.emp;

import android.app.Activity;
import android.view.View;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.dom.Analysis;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIElement;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.atom.keyboard.helper.RYTKeyboardManager;
import com.zalnolia.emp.lua.port.Metatable;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.compose.Compose;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContentReplaceTask extends Compose {

	/**
	 * Must be set before composeDocument, whose first line reads it.
	 */
	private Metatable target = null;

	private boolean keepChildren = false;

	/**
	 * Copied from the target's style and applied in applyAttributes; it stays set for later calls
	 * on this task.
	 */
	private String popWindowId = null;

	protected List drawQueue = new ArrayList();

	public ContentReplaceTask(EMPRender uRender) {
		super(uRender);
	}

	public void setTarget(Metatable target) {
		this.target = target;
	}

	public void setKeepChildren(boolean keepChildren) {
		this.keepChildren = keepChildren;
	}

	private static boolean rendering2 = false;

	public static boolean isRendering() {
		return rendering2;
	}

	@Override
	public Object composeDocument(Document document) {
		Element targetElement = target.getElement();
		// Runs even when document is null, so a null document still clears the target.
		if (!keepChildren) {
			// 强制清除目标元素
			this.document.refreshElement(targetElement, false);
		}
		List scriptNodes = null;
		Element view = null;
		if (null != document) {

			Analysis analysisDocument = Analysis.analysisDocument(render,
					document, targetElement);
			this.document.getStyleRepository().addStyle(
					analysisDocument.mStyle.toString());
			scriptNodes = analysisDocument.mScriptList;
			view = analysisDocument.mElementView;
			analysisDocument.clear();

		}

		if (null != target && null != view) {
			targetElement = target.getElement();
			Document ownerDocument = targetElement.getOwnerDocument();
			Layout style = (Layout) targetElement
					.getUserData("user_data_style");
			View uiView = (View) targetElement
					.getUserData("user_data_view");

			// If the target has no style or view attached, nothing is merged and null is returned,
			// so the scripts are not passed on.
			if (null == style || null == uiView) {
				return null;
			}
			Element replaceRoot = (Element) ownerDocument.adoptNode(view);

			if (!keepChildren) {
				targetElement.setUserData("user_data_clear", uiView,
						null);

				Node firstChild = targetElement.getFirstChild();

				// Taking the first child until none remains avoids index shifts in the live child
				// list.
				while (firstChild != null) {

					targetElement.removeChild(firstChild);

					firstChild = targetElement.getFirstChild();
				}
			}

			// appendChild moves each node out of replaceRoot, so the first child is taken until
			// none is left.
			for (Node childNode = replaceRoot.getFirstChild(); childNode != null; childNode = replaceRoot.getFirstChild()) {
				targetElement.appendChild(childNode);
			}

			// Effect flag 8 is the same flag that LayoutTask.layoutElement2 clears after laying an
			// element out.
			style.setEffect(8);

			if (style.getOnPopWindow() != null) {
				this.popWindowId = style.getOnPopWindow();
			}

			if (guiFactory != null) {
				guiFactory.addGUITask(new Runnable() {
					@Override
					public void run() {
						Activity context = AndroidEMPBuilder.getActivity(render);

						RYTKeyboardManager.getInstance().closeAllKeyBoard(context);
					}
				});
			}

			rendering2 = true;

			layoutElement(targetElement, style.getParentSpace(),
					style.getUsedSpace());

			target.setElement(targetElement);
		}

		if (null != scriptNodes && false == scriptNodes.isEmpty()) {
			waitForFinish();
		}

		return scriptNodes;
	}

	@Override
	public void applyAttributes(final Element element, GUIView guiView,
			Layout style) {
		super.applyAttributes(element, guiView, style);

		// Integer.parseInt throws NumberFormatException when the stored value is not a decimal
		// integer.
		if (popWindowId != null) {
			style.setOnPopWindow(Integer.parseInt(popWindowId));
		}
	}

	@Override
	public void drawElement(Layout style, Element module) {

		// Only queues; contains keeps each element once, however often it is requested.
		if (!drawQueue.contains(module)) {
			drawQueue.add(module);
		}
	}

	@Override
	public void drawElementWithFlag(Layout style, final Element module,
			boolean canDraw) {

		if (!drawQueue.contains(module)) {
			drawQueue.add(module);
		}
	}

	@Override
	public void onFinished() {
		// Draws each queued element with drawFlag, then lowers the shared flag and empties the
		// queue.
		for (Object o : drawQueue) {
			// 渲染
			final GUIElement guiElement = new GUIElement((Element) o);
			guiFactory.onDrawElement(guiElement, drawFlag);
		}

		rendering2 = false;
		drawQueue.clear();
	}

	@Override
	public Object execute(Object arg) {
		return composeDocument((Document) arg);
	}
}
