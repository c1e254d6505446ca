/*
 * Lays out one table cell: it sizes itself from its CSS, the free parent space and the column
 * widths its table has recorded, sits to the right of the previous cell, and sets the size on its
 * LinearLayout view. The row calls setTrLayout and setColIndex first, so getDefaultSpace can reach
 * the table and find its column. Once the row is measured, it calls readjustSpace, which gives
 * every cell a shared width and height and rebuilds the cell. Styles are read and written through
 * an AlignStyle made in the constructor.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.dom.EMPDocument;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * 单元格布局节点，其布局由子节点撑开，也可对子节点作重新布局
 */
public class TdLayout extends RowLayout
{
	private AlignStyle alignStyle = null;
	private TrLayout trLayout = null;
	/**
	 * Running maximum of each edge of the children's native spaces, reset to empty at every
	 * getDefaultSpace.
	 */
	private Rect childBounds = new Rect();
	private int tdWidth = 0;
	private int tdHeight = 0;
	
	/**
	 * Position among the row's cell layouts, used as the key into the table's column width list.
	 */
	private int colIndex = 0;
	
	public TdLayout()
	{
		super(	Utils.defaultToScreenPositive(ControlConfig.Td.DEF_WIDTH),
				Utils.defaultToScreenPositive(ControlConfig.Td.DEF_HEIGHT));
		
		alignStyle = new AlignStyle();
		super.setStyle(alignStyle);
	}
	
	public void setTrLayout(TrLayout trLayout) 
	{
		this.trLayout = trLayout;
	}
	
	public void setColIndex(int index) {
		this.colIndex = index;
	}
	
	@Override
	public String getStyleByName(String name)
	{
		String result = super.getStyleByName(name);
		// Position is given relative to the row: left is the cell's own display left, and top is
		// always 0px.
		if("left".equals(name))
		{
			result = String.valueOf(getDisplaySpace().left) + "px";
		}
		else if("top".equals(name))
		{
			result = "0px";
		}
		return result;
	}
	
	public AlignStyle getAlignStyle()
	{
		return alignStyle;
	}
	
	@Override
	public void setStyle(Style style)
	{
		alignStyle.setStyle(style);
	}
	
	@Override
	public Style getStyle()
	{
		return alignStyle.getStyle();
	}
	
	@Override
	public Style setStyleByName(String name, String value)
	{
		// display and visibility are dropped for cells, so the call returns null and stores
		// nothing.
		if(!"display".equals(name) && !"visibility".equals(name))
			return super.setStyleByName(name, value);
		return null;
	}
	
	@Override
	public Rect getDefaultSpace(Rect parentDomSpace, Rect localAddition)
	{
		childBounds.setEmpty();
		
		Rect result = new Rect();
		result.right = mDefaultWidth;
		TableLayout tableLayout = null;
		if (trLayout != null && trLayout.initDefaultStyles() != null) { 
			tableLayout = trLayout.initDefaultStyles();
		}
		if (tableLayout != null) {
			Map<Integer, Integer> items = tableLayout.getTdWidthList();
			// Entries above 10000 mark fixed-width columns, which TrLayout.adjustSpace stores as
			// width + 10000; a fixed 120px column is stored as 10120, and 10120 % 10000 gives 120.
			// Because result.left is 0, width() equals right.
			if (items.containsKey(colIndex)
					&& items.get(colIndex) > 10000) {
				result.right = items.get(colIndex) % 10000;
				mWidth = result.width();
			}
		}
		// Width left in the parent after the local addition and the right margin, so a 320 parent
		// with addition 10 and margin 5 gives 305.
		int realWidth = parentDomSpace.width() - localAddition.right - mMarginRect.right;
		// 如果没有指定宽度，并且当前节点没有被表格撑开，则取父宽度
		if (fixWidth()) { 
			result.right = getCssScreenWidth();
		} else { 
			result.right = realWidth;
		}
		// 如果当前td节点没有兄弟结点，并且已撑开宽度小于单元格宽度和父宽度，则把父宽度设置成为td节点宽度
		if (EMPDocument.getNextElement(mElement) == null
				&& result.width() <= realWidth) {
			if (tableLayout != null && tableLayout.fixWidth()) { 
				result.right = realWidth;
				mWidth = result.width();
			}
		}
		
		result.bottom = mDefaultHeight;
		
		// A fixed CSS height wins; a default height of -2 or -3 takes the parent height minus the
		// vertical margins; any other default is kept.
		if (fixHeight()) { 
			result.bottom = getCssScreenHeight(); // 已指定高度
		} else if (mDefaultHeight == -2
				|| mDefaultHeight == -3) 
		{ 
			result.bottom = parentDomSpace.height() - mMarginRect.top - mMarginRect.bottom;
		}
		return result;
	}
	
	@Override
	public void reportChildLayout(Layout childLayout)
	{
		Rect childBounds = childLayout.getNativeSpace();
		this.childBounds.left = Math.max(this.childBounds.left, childBounds.left);
		this.childBounds.right = Math.max(this.childBounds.right, childBounds.right);
		this.childBounds.top = Math.max(this.childBounds.top, childBounds.top);
		this.childBounds.bottom = Math.max(this.childBounds.bottom, childBounds.bottom);
	}
	
	@Override
	public void adjustSpace(Rect parentDomSpace, Rect calcSpace)
	{
		super.adjustSpace(parentDomSpace, calcSpace);
		tdWidth = parentDomSpace.right;
		
		// Unless a fixed height already holds the content plus bottom padding, the height is
		// fitted to the content; empty content collapses the bottom onto the top.
		if(!fixHeight() || (calcSpace.height() != 0 && parentDomSpace.height() < calcSpace.bottom + mPaddingRect.bottom))
		{ 
			if(calcSpace.height() == 0)
			{
				parentDomSpace.bottom = parentDomSpace.top;
			}
			else
			{
				parentDomSpace.bottom = calcSpace.bottom + mPaddingRect.bottom;
			}
		}
	}
	
	/**
	 * Width is set to maxWidth whether it grows or shrinks, but height only grows, so a cell 50
	 * tall given 40 stays 50. Any change clears the row blocks, re-bales styles for the new space
	 * and refreshes the element.
	 */
	protected void readjustSpace(int maxWidth, int maxHeight) 
	{
		tdWidth = maxWidth;
		tdHeight = maxHeight;
		
		boolean needSet = false;
		if (tdWidth != getDisplaySpace().width()) 
		{
			getDisplaySpace().right = getDisplaySpace().left + tdWidth;
			needSet = true;
		}
		if (tdHeight > getDisplaySpace().height()) 
		{
			getDisplaySpace().bottom = getDisplaySpace().top + tdHeight;
			needSet = true;
		}
		if(needSet)
		{
			getChildRowBlocks().clear();
			baleStyle(getDisplaySpace());
			mEMPRender.refreshElement(mElement, false);
		}
	}
	
	@Override
	public void adjustPosition(Rect parentDomSpace, Rect calcSpace, Rect lastReportSpace)
	{
		// Zero right and bottom mean no cell is placed yet; later cells go right of the last
		// report plus mSpacingX.
		if(lastReportSpace.bottom == 0 && lastReportSpace.right == 0)
		{
			//第一个节点
			parentDomSpace.offsetTo(mMarginRect.left, mMarginRect.top);
			lastReportSpace.set(parentDomSpace);
		}
		else
		{
			//非第一个节点需排除之前节点所占用的空间
			parentDomSpace.offsetTo(lastReportSpace.right + mSpacingX, lastReportSpace.top);
			lastReportSpace.union(parentDomSpace);
		}
	}
	
	@Override
	public void onApplyStyle(Element element, View view,  BaleRepository allStyles)
	{
		Rect r = allStyles.getRect();
		if(r == null)
			return;
		
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)view.getLayoutParams();
		// The first cell moves left by the table border width that the row passed in.
		if(ElementIndexer.previousElementSibling(element) == null)
		{
			// 抵消父节点边框对第一个单元格的偏移
			param.leftMargin = -mParentBorderPaddingLeft;
		}
		param.width = allStyles.getRect(null).width();
		if(getRepository().get("height") == null)
		{
			param.height = LinearLayout.LayoutParams.FILL_PARENT;
		}
		else
		{
			param.height = allStyles.getRect(null).height();
		}
		
		view.requestLayout();
	}
}
