/*
 * Lays out one table row: rows stack downward in the table, the row width comes from the table,
 * and the height fits the content. After measuring itself in adjustSpace, the row walks its
 * element children, reports each cell's width to the table by column index and forces every cell
 * to that width and the row's content height. Later, readjustSpace lets the table set a row width
 * and new column widths. Layouts are found on DOM elements under the "user_data_style" key, and
 * computed spaces go into AbsoluteLayout or LinearLayout params.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.gui.atom.Tr;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrLayout extends RowLayout
{
	/**
	 * Owning table, read by cells through initDefaultStyles; while it is null, no column widths
	 * are reported or applied.
	 */
	private TableLayout tableLayout = null;
	/**
	 * Row height minus vertical padding, clamped at 0; set in adjustSpace and reused by
	 * readjustSpace as every cell's height.
	 */
	private int contentHeight = 0;
	
	public TrLayout(Tr tr)
	{
		super(-3, Utils.defaultToScreenPositive(ControlConfig.Tr.DEF_HEIGHT));
	}
	
	TableLayout initDefaultStyles() {
		return tableLayout;
	}
	
	public void setTableLayout(TableLayout table)
	{
		this.tableLayout = table;
	}
	
	@Override
	public String getStyleByName(String name)
	{
		String result = super.getStyleByName(name);
		
		// Rows sit at the table's left edge, so left is 0px and top is the row's own display top.
		if("left".equals(name))
		{
			result = "0px";
		}
		else if("top".equals(name))
		{
			result = String.valueOf(getDisplaySpace().top) + "px";
		}
		
		return result;
	}
	
	@Override
	public void reportChildLayout(Layout childLayout)
	{
		// Takes the table's border widths from its BgStyle, or from a Filter style if there is
		// none. It gives them to the child as parent border padding: widths[0] for left, widths[1]
		// for top. Zero widths are skipped.
		Node parentNode = mElement.getParentNode();
		Layout layout = (Layout)((Element)parentNode).getUserData(
			"user_data_style");
		if (layout != null && layout instanceof TableLayout) {
			BgStyle bgStyle = (BgStyle)layout.findStyle(BgStyle.class);
			if (bgStyle == null) {
				bgStyle = (BgStyle) layout.findStyle(Filter.class);
			}
			if (bgStyle != null && bgStyle.orDecorate(7680)) {
				int[] widths = bgStyle.getBorderWidths();
				if(widths[0] != 0)
					childLayout.setParentBorderPaddingLeft(widths[0]);
				if(widths[1] != 0)
					childLayout.setParentBorderPaddingTop(widths[1]);
			}
		}
	}
	
	@Override
	public Style setStyleByName(String name, String value)
	{
		// A row's width can't be set through CSS; the call returns null.
		if(name.equals("width")) {
			return null;
		}
		return super.setStyleByName(name, value);
	}
	
	@Override
	public void adjustPosition(Rect parentDomSpace, Rect calcSpace, Rect lastReportSpace)
	{
		if(lastReportSpace.bottom == 0 && lastReportSpace.right == 0)
		{
			//第一个节点
			parentDomSpace.offsetTo(mMarginRect.left, mMarginRect.top);
			lastReportSpace.set(parentDomSpace);
		}
		else
		{
			//非第一个节点需排除之前节点所占用的空间
			parentDomSpace.offsetTo(mMarginRect.left, lastReportSpace.bottom);
			
			lastReportSpace.left = Math.min(parentDomSpace.left, lastReportSpace.left);
			lastReportSpace.right = Math.max(parentDomSpace.right, lastReportSpace.right);
			lastReportSpace.top = Math.min(parentDomSpace.top, lastReportSpace.top);
			lastReportSpace.bottom = Math.max(parentDomSpace.bottom, lastReportSpace.bottom);
		}
	}
	
	@Override
	public void adjustSpace(Rect parentDomSpace, Rect calcSpace)
	{
		super.adjustSpace(parentDomSpace, calcSpace);
		
		// Same height fitting as in TdLayout, except that overflow is judged from the content
		// height plus bottom padding, not from the content bottom.
		if(!fixHeight() || (calcSpace.height() != 0 && parentDomSpace.height() < calcSpace.height() + mPaddingRect.bottom))
		{
			if(calcSpace.height() == 0)
				parentDomSpace.bottom = parentDomSpace.top;
			else
				parentDomSpace.bottom = calcSpace.bottom + mPaddingRect.bottom;
		}
		
		//重算td内容高度
		contentHeight = parentDomSpace.height() - mPaddingRect.top - mPaddingRect.bottom;
		contentHeight = contentHeight > 0 ? contentHeight : 0;
		if (tableLayout != null) { 
			int width = 0;
			int index = 0;
			int tag=0;
			NodeList childList = mElement.getChildNodes();
			tag=childList.getLength();
			// index counts only TdLayout children, so text nodes don't shift column numbers; cells
			// of width 80 (fixed), 60 and 100 report 10080, 60 and 100 for columns 0, 1 and 2.
			for (int i = 0; i < tag; i++) { //遍历tr下所有td
				Node child = childList.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Layout layout = (Layout) ((Element)child).getUserData("user_data_style");
					if (layout == null || !(layout instanceof TdLayout))
						continue;
					width = ((TdLayout)layout).getDisplaySpace().width();
					if (((TdLayout)layout).fixWidth()) {
						tableLayout.reportTdWidth(index, width + 10000);
					} else {
						tableLayout.reportTdWidth(index, width);
					}
					((TdLayout)layout).readjustSpace(width, contentHeight);
					index ++;
				}
			}
		}
	}
	
	/**
	 * Sets the row width, then gives each cell the table's list entry at its column index. Every
	 * column needs an entry, because a missing one can't be unboxed to int.
	 */
	protected void readjustSpace(int maxWidth) 
	{
		if (tableLayout != null) {
			if(getDisplaySpace().width() != maxWidth)
			{
				getDisplaySpace().right = getDisplaySpace().left + maxWidth;
			}
			
			Map<Integer, Integer> map = tableLayout.getTdWidthList();
			
			int index = 0;
			int tag=0;
			NodeList childList = mElement.getChildNodes();
			tag=childList.getLength();
			for (int i = 0; i < tag; i++) { //遍历tr下所有td
				Node child = childList.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Layout layout = (Layout) ((Element)child).getUserData("user_data_style");
					if (layout == null || !(layout instanceof TdLayout))
						continue;
					maxWidth = map.get(index);
					((TdLayout)layout).readjustSpace(maxWidth, contentHeight);
					index ++;
				}
			}
		}
	}
	
	@Override
	public void onApplyStyle(Element element, View view,  BaleRepository allStyles)
	{
		if(allStyles.containsKey("display"))
		{
			// A true display value hides the row as GONE; false makes it visible.
			int visible = allStyles.getBoolean("display") ? View.GONE : View.VISIBLE;
			view.setVisibility(visible);
		}
		
		Rect r = allStyles.getRect(null);
		if(r == null)
			return;
		
		ViewGroup.LayoutParams param = view.getLayoutParams();
		if(param instanceof AbsoluteLayout.LayoutParams) 
		{
			AbsoluteLayout.LayoutParams absoluteParam = (AbsoluteLayout.LayoutParams) param;
			absoluteParam.x = r.left;
			// y is raised by the parent border top padding, and the width fills the parent so the
			// row spans the table.
			absoluteParam.y = r.top - mParentBorderPaddingTop;
			absoluteParam.height = r.height();
			absoluteParam.width = ViewGroup.LayoutParams.FILL_PARENT;
		}
		else if(param instanceof LinearLayout.LayoutParams)
		{
			LinearLayout.LayoutParams linearParam = (LinearLayout.LayoutParams) param;
			linearParam.height = r.height();
			linearParam.width = ViewGroup.LayoutParams.FILL_PARENT;
		}
		
		view.requestLayout();
		allStyles.put(null, null);

	}
	
	@Override
	public void requestLayout()
	{
		// Copies the current display space into whatever layout params the view has; with no
		// params or no display space it shows an error and leaves the view as it is.
		ViewGroup.LayoutParams param = mView.getLayoutParams();
		Rect domSpace = mDisplaySpace;
		if(param == null || domSpace == null)
		{
			mEMPRender.errorAlert("节点尚未添加到ViewGroup中， 因此LayoutParams为空！！");
			return;
		}
		
		if(param instanceof AbsoluteLayout.LayoutParams) 
		{
			AbsoluteLayout.LayoutParams absoluteParam = (AbsoluteLayout.LayoutParams) param;
			absoluteParam.x = domSpace.left;
			absoluteParam.y = domSpace.top;
			absoluteParam.height = domSpace.height();
			absoluteParam.width = domSpace.width();
		}
		else if(param instanceof LinearLayout.LayoutParams)
		{
			LinearLayout.LayoutParams linearParam = (LinearLayout.LayoutParams) param;
			linearParam.height = domSpace.height();
			linearParam.width = domSpace.width();
		}
		
		mView.requestLayout();
	}
}
