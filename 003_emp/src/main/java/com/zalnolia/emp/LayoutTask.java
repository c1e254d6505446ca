/*
 * Lays out again one already rendered element and its children, using the style objects stored on
 * them. composeDocument ignores its document argument and runs layoutElement2 on the element given
 * to setTargetElement. Finished elements go to drawElement. onFinished draws the inherited
 * pendingElements only while no ContentReplaceTask is rendering, and otherwise keeps them for a
 * later call.
 */
package com.zalnolia.emp;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.RowLayout;
import com.zalnolia.emp.gui.GUIElement;
import com.zalnolia.emp.render.EMPRender;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LayoutTask extends RecordingCompose {
	private Element targetElement = null;

	/**
	 * When true, the size comes from the style's default space and is fitted to the children; when
	 * false, the current display space is kept and the fit is skipped.
	 */
	private boolean useDefaultSpace = true;

	public LayoutTask(EMPRender render) {
		super(render);
	}

	public void setTargetElement(Element targetElement) {
		this.targetElement = targetElement;
	}

	public void setUseDefaultSpace(boolean useDefaultSpace) {
		this.useDefaultSpace = useDefaultSpace;
	}

	@Override
	public String composeDocument(Document document) {
		if (targetElement != null) {
			Layout style = (Layout) targetElement
					.getUserData("user_data_style");

			if (style != null) {
				Rect parentSpace = style.getParentSpace();
				Rect defaultSpace = style.getUsedSpace();
				layoutElement2(targetElement, parentSpace, defaultSpace);
			}
		}
		return null;
	}

	public final void layoutElement2(Element moduleElement, Rect parentSpace,
			Rect defaultSpace) {
		Layout style = (Layout) moduleElement
				.getUserData("user_data_style");

		// Elements that were never laid out carry no style and are left untouched.
		if (null == style) {
			return;
		}

		if (useDefaultSpace) {
			defaultSpace = style.getDefaultSpace(parentSpace, defaultSpace);
		} else {
			defaultSpace = style.getDisplaySpace();
		}

		// 遍历子节点并layout
		NodeList subNodes = moduleElement.getChildNodes();
		int length = subNodes.getLength();
		boolean hasChild = false;
		Rect subRegion = new Rect();
		Rect childRegion = new Rect();
		Rect blockSubRegion = new Rect();
		ArrayList<Element> wrapElements = new ArrayList<Element>();

		for (int i = 0; i < length; i++) {
			Node sub = subNodes.item(i);

			if (sub.getNodeType() == Node.ELEMENT_NODE) {
				hasChild = true;
				layoutElementWithFixBottom((Element) sub, defaultSpace, subRegion,
						wrapElements);
				// Rect.union ignores an empty rect and replaces an empty one, so children
				// (0,0,100,40) and (0,40,100,90) give (0,0,100,90).
				childRegion.union(subRegion);
			}
		}
		// Elements collected by layoutElementWithFixBottom are laid out in a second pass, after
		// all direct children.
		for (Element element : wrapElements) {
			layoutElement(element, defaultSpace, blockSubRegion);
		}

		wrapElements.clear();

		// 根据子节点区域调整当前元素空间
		if (useDefaultSpace) {
			if (hasChild) {
				style.adjustSpace(defaultSpace, childRegion);
			} else {
				View userData2 = (View) moduleElement
						.getUserData("user_data_view");
				boolean flag = userData2 instanceof ViewGroup;

				// Only a RowLayout whose fixDefaultHeight is true keeps its size here; a childless
				// element that is not a ViewGroup is never adjusted.
				if (flag) {
					// 没有子节点的容器按空区域调整, 固定默认高度的RowLayout除外
					if (!(style instanceof RowLayout)
							|| (style instanceof RowLayout && !((RowLayout) style)
									.fixDefaultHeight())) {
						style.adjustSpace(defaultSpace, new Rect());
					}
				}
			}
		}

		// 到达子节点末尾, render当前元素
		Rect displaySpace = style.getDisplaySpace();
		// Keeps the computed size but moves it to the current display position before coordinates
		// are applied.
		defaultSpace.offsetTo(displaySpace.left, displaySpace.top);
		style.applyCoordinate(defaultSpace, style.getParentSpace(), null);
		displaySpace.set(defaultSpace);
		style.baleStyle(defaultSpace);

		style.reAdjustStyleAndProperty(moduleElement);

		// 清除需要布局标志
		style.clearEffect(8);

		// 绘制
		drawElement(style, moduleElement);
	}

	@Override
	public void onFinished() {
		// While ContentReplaceTask is rendering, pending elements wait for a later onFinished
		// call.
		if (!isRendering()) {
			for (Element e : (List<Element>) pendingElements) {
				final GUIElement guiElement = new GUIElement(e);
				guiFactory.onDrawElement(guiElement);
			}
			pendingElements.clear();
		}
	}

	@Override
	public Object execute(Object arg) {
		return composeDocument((Document) arg);
	}

}
