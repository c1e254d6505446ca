/*
 * Label variant whose layout always forces an italic font; all other layout settings come from
 * Label.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;

import com.zalnolia.emp.dom.css.FontLayout;
import com.zalnolia.emp.dom.css.Layout;

public class I extends Label {

	public I(Context context) {
		super(context);
	}

	@Override
	public Layout onBuildLayout() {
		FontLayout fLabelLayout = (FontLayout) super.onBuildLayout();
		fLabelLayout.getFontStyle().setAlwaysItalic(true);
		return fLabelLayout;
	}
}
