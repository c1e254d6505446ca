/*
 * Renders text in bold by taking the layout Label builds and forcing its font style to always
 * bold; the cast requires that layout to be a FontLayout, and any other type throws
 * ClassCastException.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;

import com.zalnolia.emp.dom.css.FontLayout;
import com.zalnolia.emp.dom.css.Layout;

public class B extends Label {

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The current context.
	 */
	public B(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnolia.emp.gui.atom.Label#onBuildLayout()
	 */
	@Override
	public Layout onBuildLayout() {
		FontLayout layout = (FontLayout) super.onBuildLayout();
		layout.getFontStyle().setAlwaysBold(true);
		return layout;
	}
}
