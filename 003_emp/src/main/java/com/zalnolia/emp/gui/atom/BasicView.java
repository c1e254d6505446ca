/*
 * Minimal View that carries a DOM element and a ComplexLayout. The constructor creates the layout
 * with wrap-content width and a height of 50, so the layout is never null afterwards, and setStyle
 * adds styles to it. init only records the element, so getElement returns null until init runs.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.Style;
import com.zalnolia.emp.gui.GUIView;

import org.w3c.dom.Element;

public class BasicView extends View implements XmlInitializable, GUIView {

	/**
	 * Element.
	 */
	protected Element mElement = null;

	/**
	 * Layout.
	 */
	protected ComplexLayout mLayout = null;

	public BasicView(Context context) {
		super(context);

		mLayout = new ComplexLayout(ViewGroup.LayoutParams.WRAP_CONTENT, 50);
	}

	public void setStyle(Style style) {
		mLayout.setStyle(style);
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Overrides - GUIView //
	//
	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * Build layout
	 * 
	 * @return Layout to return.
	 */
	public Layout onBuildLayout() {
		// Returns the instance made in the constructor rather than a new one, so onBuildLayout and
		// getLayout always hand out the same object.
		return mLayout;
	}

	/**
	 * Get Layout. NOTE: Surely not return null.
	 * 
	 * @return
	 */
	public Layout getLayout() {
		return mLayout;
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Overrides - GUIXmlInitializableView //
	//
	// //////////////////////////////////////////////////////////////////////////////

	public Element getElement() {
		return mElement;
	}

	@Override
	public void onBindElement(Element element) {
	}

	@Override
	public void init(Element element) {
		mElement = element;
	}
}
