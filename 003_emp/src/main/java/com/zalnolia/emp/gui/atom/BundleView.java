package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * Plain absolute container with no padding.
 */
public class BundleView extends AbsoluteLayout {

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The specific context.
	 */
	public BundleView(Context context) {
		super(context);
		setPadding(0, 0, 0, 0);
	}

}
