/*
 * Aligns a container's children using emp_align and emp_valign. setStyleByName turns these values
 * into Gravity constants. When either key is in the repository, onAdjustStyle runs applyAlignment.
 * applyAlignment takes the row rectangles from the container's Layout. It works out one horizontal
 * shift per row and one vertical shift for all rows together, moves each child's rectangle, and
 * passes it to baleStyle. It then asks the GUI factory to refresh the child, unless a recording or
 * a content replacement is rendering.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

import com.zalnolia.emp.ContentReplaceTask;
import com.zalnolia.emp.RecordingCompose;
import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.gui.Brother;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlignStyle extends Style {

	private int decorateFlags = 0; // 容器装饰标志

	public static final int CONTAINER_ALIGN = 0x02; // 容器内对象居中

	public static final int CONTAINER_VALIGN = 0x04; // 容器内对象垂直居中

	/**
	 * Holds Gravity.LEFT, CENTER_HORIZONTAL or RIGHT, or 0 when the value is unset or not
	 * recognised; with 0, applyAlignment does not move children horizontally.
	 */
	private int horizontalAlign = 0; // 水平对齐方式

	private int verticalAlign = 0; // 垂直对齐方式

	public void removeDecorate(int flag) {
		decorateFlags &= ~flag;
	}

	public void addDecorate(int flag) {
		decorateFlags |= flag;
	}

	/**
	 * Returns true when any bit of flag is set; for example, CONTAINER_ALIGN | CONTAINER_VALIGN
	 * with only 0x04 set gives true.
	 */
	public boolean orDecorate(int flag) {
		return (decorateFlags & flag) > 0;
	}

	/**
	 * 得到容器对其偏移量
	 * 
	 * @param rect
	 * @param displaySpace
	 * @param paddingRect
	 */
	private int computeHorizontalOffset(Rect rect, Rect displaySpace, Rect paddingRect) {
		// Like the vertical offset, left padding is included for LEFT, CENTER and RIGHT.
		int offsetX = 0;
		// Gives the row's left edge relative to displaySpace. With width 300, padding 10 on each
		// side and a row 100 wide, CENTER gives 10 + (300-20-100)/2 = 100 and RIGHT gives
		// 300-10-100 = 190.
		if (horizontalAlign == Gravity.LEFT) {
			offsetX += paddingRect.left;
		} else if (horizontalAlign == Gravity.CENTER_HORIZONTAL) {
			offsetX += paddingRect.left + ((displaySpace.width() - paddingRect.left - paddingRect.right - rect.width()) >> 1);
		} else if (horizontalAlign == Gravity.RIGHT) {
			offsetX += displaySpace.width() - paddingRect.right - rect.width();
		}
		return offsetX;
	}

	/**
	 * With height 200, padding 5 on each side and content 50 high, TOP or unset gives 5, middle
	 * gives 5 + (200-10-50)>>1 = 75, and bottom gives 145.
	 */
	private int computeVerticalOffset(Rect rect, Rect displaySpace, Rect paddingRect) {
		int offsetY = paddingRect.top;
		if (verticalAlign == Gravity.TOP) {
			offsetY += 0;
		} else if (verticalAlign == Gravity.CENTER_VERTICAL) {
			offsetY += (displaySpace.height() - paddingRect.top - paddingRect.bottom - rect.height()) >> 1;
		} else if (verticalAlign == Gravity.BOTTOM) {
			offsetY += displaySpace.height() - paddingRect.top - paddingRect.bottom - rect.height();
		}
		return offsetY;
	}

	private void applyAlignment(Element node) {
		Layout layout = (Layout) node.getUserData("user_data_style");
		Rect paddingRect = layout.mPaddingRect;
		Rect displaySpace = layout.mDisplaySpace;

		ArrayList childRowBlocks = layout.getChildRowBlocks();
		if (childRowBlocks == null || childRowBlocks.size() == 0) // 如果没有行定义
			return;
		// 计算各行水平对齐方式
		Rect allRowArea = null;
		// offsetXs[i] is how far row i must move to reach its aligned left edge. Rows of zero
		// width keep 0. allRowArea bounds every row that has height, so the rows shift vertically
		// as one block.
		int[] offsetXs = new int[childRowBlocks.size()];
		for (int i = 0; i < offsetXs.length; i++) {
			Rect rect = (Rect) childRowBlocks.get(i);
			if (rect.height() != 0) { // 仅汇总占有高度的
				if (allRowArea == null)
					allRowArea = new Rect(rect);
				else {
					allRowArea.left = Math.min(allRowArea.left, rect.left);
					allRowArea.right = Math.max(allRowArea.right, rect.right);

					allRowArea.top = Math.min(allRowArea.top, rect.top);
					allRowArea.bottom = Math.max(allRowArea.bottom, rect.bottom);
				}
			}
			if (rect.width() != 0)
				offsetXs[i] = computeHorizontalOffset(rect, displaySpace, paddingRect) - rect.left;
		}
		int offsetY = 0;
		if (allRowArea != null)
			offsetY = computeVerticalOffset(allRowArea, displaySpace, paddingRect) - allRowArea.top;
		Element rowAlignElement = null;
		NodeList childNodes = node.getChildNodes();
		int counts=childNodes.getLength();
		for (int i = 0; i < counts; i++) {
			Node childNode = childNodes.item(i);
			if (childNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element element = (Element) childNode;
			View view = (View) element.getUserData("user_data_view");

			// 只有第一个view来处理对齐，其余交由第一个负责
			if (view instanceof Brother && ((Brother) view).getBrother().indexOf(element) != 0) {
				// 统一交由第一个view更新界面
				if(!RecordingCompose.isRendering() && !ContentReplaceTask.isRendering())
				layout.getEMPRender().getGUIFactory().onUpdateElement(element);
				continue;
			}

			Layout childLayout = (Layout) element.getUserData("user_data_style");
			if (childLayout == null)
				continue;
			if (childLayout instanceof ComplexLayout) { // 容器只对有明确坐标的元素进行调整
				ComplexLayout complexLayout = (ComplexLayout) childLayout;
				int lineNumber = childLayout.getLineNumber(); // 获取行号
				if (complexLayout.fixLocation() || lineNumber == 0) // 如果是固定位置，则不需调整对齐方式
					continue;
				// Line numbers start at 1, so row lineNumber - 1 holds this child.
				Rect childRowBlock = childLayout.getDisplaySpace();
				Rect rowBlock = (Rect) childRowBlocks.get(lineNumber - 1);
				// fixX moves only y and fixY moves only x; otherwise each axis moves only if its
				// alignment is set.
				if (complexLayout.fixX()) {
					if (verticalAlign == 0) // 未设置垂直对齐方式，仍旧按原方式放置界面
						continue;
					// 只调整y
					alignInRowVertically(childRowBlock, rowBlock, offsetY);
					complexLayout.baleStyle(childRowBlock);
					// 马上刷新界面
					if(!RecordingCompose.isRendering() && !ContentReplaceTask.isRendering())
						layout.getEMPRender().getGUIFactory().onUpdateElement(element);
				} else if (complexLayout.fixY()) // 只调整x
				{
					if (horizontalAlign == 0) // 未设置水平对齐方式，仍旧按原方式放置界面
						continue;
					childRowBlock.offsetTo(childRowBlock.left + offsetXs[lineNumber - 1], childRowBlock.top);
					complexLayout.baleStyle(childRowBlock);
					// 马上刷新界面
					if(!RecordingCompose.isRendering() && !ContentReplaceTask.isRendering())
					layout.getEMPRender().getGUIFactory().onUpdateElement(element);
				} else {
					if (horizontalAlign != 0)
						childRowBlock.offsetTo(childRowBlock.left + offsetXs[lineNumber - 1], childRowBlock.top);
					if (verticalAlign != 0) {
						alignInRowVertically(childRowBlock, rowBlock, offsetY);
					}
					complexLayout.baleStyle(childRowBlock);
					// 刷新界面
					if(!RecordingCompose.isRendering() && !ContentReplaceTask.isRendering())
					layout.getEMPRender().getGUIFactory().onUpdateElement(element);
				}
			}
		}
		// Row blocks are cleared after use, so another call returns early until rows are collected
		// again.
		layout.getChildRowBlocks().clear();
	}

	// 按所在行及整体垂直偏移移动子元素区域
	private void alignInRowVertically(Rect childRowBlock, Rect rowBlock, int offsetY) {
		// Aligns the child inside its own row with zero padding, then adds the block shift. For a
		// row 40 high, a child 20 high, middle alignment and offsetY 30, a child at top 100 moves
		// to 100+30+10 = 140.
		int verticalOffset = computeVerticalOffset(childRowBlock, rowBlock, new Rect());
		int top = childRowBlock.top + offsetY + verticalOffset;
		childRowBlock.offsetTo(childRowBlock.left, top);
	}

	@Override
	public void onApplyStyle(Element node, View view, BaleRepository baleRepository) {
	}

	@Override
	public Style setStyleByName(String attrName, String attrValue) {
		Style style = super.setStyleByName(attrName, attrValue);
		if (style != null) {
			return style;
		}
		if ("emp_align".equals(attrName)) { // 水平对齐方式
			// The value is reset first, so an unknown value clears the earlier alignment; the
			// property still counts as handled because this is returned.
			horizontalAlign = 0;
			if ("left".equals(attrValue)) {
				horizontalAlign = Gravity.LEFT;
				baleStyle(attrName, horizontalAlign);
				setEffect(48);
			} else if ("center".equals(attrValue)) {
				horizontalAlign = Gravity.CENTER_HORIZONTAL;
				baleStyle(attrName, horizontalAlign);
				setEffect(48);
			} else if ("right".equals(attrValue)) {
				horizontalAlign = Gravity.RIGHT;
				baleStyle(attrName, horizontalAlign);
				setEffect(48);
			}
			return this;
		} else if ("emp_valign".equals(attrName)) { // 垂直对齐方式
			verticalAlign = 0;
			if ("top".equals(attrValue)) {
				verticalAlign = Gravity.TOP;
				baleStyle(attrName, verticalAlign);
				setEffect(48);
			} else if ("middle".equals(attrValue)) {
				verticalAlign = Gravity.CENTER_VERTICAL;
				baleStyle(attrName, verticalAlign);
				setEffect(48);
			} else if ("bottom".equals(attrValue)) {
				verticalAlign = Gravity.BOTTOM;
				baleStyle(attrName, verticalAlign);
				setEffect(48);
			}
			return this;
		}
		// Returning null tells the caller this style does not handle attrName.
		return null;
	}

	@Override
	public void onAdjustStyle(Element node, BaleRepository baleRepository) {
		if (baleRepository.containsKey("emp_align") || baleRepository.containsKey("emp_valign")) {
			applyAlignment(node);
		}
	}

}
