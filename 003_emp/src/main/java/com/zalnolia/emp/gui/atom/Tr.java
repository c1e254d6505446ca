/*
 * Builds a table row as a horizontal LinearLayout whose TrLayout is given this view. init applies
 * the row's border properties to a new BgStyle. When getNextElement finds a following element and
 * the parent has a separator attribute, init adds a decoration and sets the border to the
 * separator value. The style is then attached to the layout, which onBuildLayout returns.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.dom.EMPDocument;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.TrLayout;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.atom.property.PropertyBorder;

import org.w3c.dom.Element;

public class Tr extends LinearLayout
	implements XmlInitializable, GUIView{

	protected Element mElement = null;
	
	protected TrLayout mTrLayout = null;
	
	public Tr(Context context){
		/** constructor*/
		super(context);
		
		setOrientation(LinearLayout.HORIZONTAL);
		mTrLayout = new TrLayout(this);
	}
	
	public void init(Element element) {
		mElement = element;
		
		BgStyle style = new BgStyle();
		PropertyBorder border = new PropertyBorder(style);
		border.checkTrBorderProperty(element);
		// The cast assumes the row's parent node is an Element, normally the table.
		Element t = (Element) element.getParentNode();
		
		/** Every row but the last takes its border from the parent's separator attribute */
		if(EMPDocument.getNextElement(element) != null 
				&& t.hasAttribute("separator")){
			String separator = t.getAttribute("separator");
			style.addDecorate(4096);
			style.setStyleByName("border", separator);
		}
		// The style is attached only after any separator border has been added, so the layout sees
		// the final style.
		mTrLayout.setStyle(style);
	}
	
	
	public void onBindElement(Element element) {
		
	}

	public Layout onBuildLayout() {
		return mTrLayout;
	}
	
	@Override
	public void addView(View view) {
		super.addView(view);
	}
	
}
