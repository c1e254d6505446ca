/*
 * Builds the layout for a table cell. init attaches a new BgStyle to the TdLayout, writes the
 * default paddings and spacings from ControlConfig, and applies the cell's border properties. It
 * then sets horizontal alignment from the cell's own align attribute, else the parent's, else
 * left, and vertical alignment from valign, else middle. Values it falls back to are also written
 * back onto the element, so later readers of the DOM see the resolved alignment. The layout is
 * created in the constructor, so onBuildLayout returns an object even before init.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.TdLayout;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.atom.property.PropertyBorder;
import com.zalnolia.emp.tool.ControlConfig;

import org.w3c.dom.Element;

public class Td
	extends AbsoluteLayout
	implements XmlInitializable, GUIView {
	
	protected TdLayout mTdLayout = null;
	
	public Td(Context context){
		super(context);
		mTdLayout = new TdLayout();
	}
	
	public void init(Element element) {
		
		BgStyle style = new BgStyle();
		mTdLayout.setStyle(style);
		
		// The defaults are passed as strings, the same form a style attribute would supply.
		mTdLayout.setStyleByName(
				"padding-left", String.valueOf(ControlConfig.Td.DEF_PADDING_LEFT));
		mTdLayout.setStyleByName(
				"padding-top", String.valueOf(ControlConfig.Td.DEF_PADDING_TOP));
		mTdLayout.setStyleByName(
				"padding-right", String.valueOf(ControlConfig.Td.DEF_PADDING_RIGHT));
		mTdLayout.setStyleByName(
				"padding-bottom", String.valueOf(ControlConfig.Td.DEF_PADDING_BOTTOM));
		mTdLayout.setStyleByName(
				"line-spacing", String.valueOf(ControlConfig.Td.DEF_LINESPACING));
		mTdLayout.setStyleByName(
				"row-spacing", String.valueOf(ControlConfig.Td.DEF_ROWSPACING));
		
		// The border checker writes into the same style that is attached to the layout, so the
		// borders it finds apply to this cell.
		PropertyBorder border = new PropertyBorder(style);
		border.checkTdBorderProperty(element);
		// The cast assumes the cell's parent node is an Element, normally its row.
		Element parent = (Element) element.getParentNode();
		if(element.hasAttribute("align")){
			mTdLayout.getAlignStyle().setStyleByName("emp_align", element.getAttribute("align"));
		}
		else if(parent.hasAttribute("align")){
			// For example, a row with align="center" gives a cell without its own align the
			// attribute align="center" and emp_align center.
			element.setAttribute("align", parent.getAttribute("align"));
			mTdLayout.getAlignStyle().setStyleByName("emp_align", parent.getAttribute("align"));
		}
		else {
			element.setAttribute("align", "left");
			mTdLayout.getAlignStyle().setStyleByName("emp_align", "left");
		}
		
		if(element.hasAttribute("valign")){
			mTdLayout.getAlignStyle().setStyleByName("emp_valign", element.getAttribute("valign"));
		}
		else {
			element.setAttribute("valign", "middle");
			mTdLayout.getAlignStyle().setStyleByName("emp_valign", "middle");
		}
		
	}
	
	public void onBindElement(Element element) {
		
	}

	public Layout onBuildLayout() {
		return mTdLayout;
	}
}
