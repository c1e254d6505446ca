package com.zalnolia.emp.gui.atom;

import android.content.Context;

/**
 * The standard for html element: th 
 */
public class Th extends Td{

	/**
	 * Header cell; it has the same layout and defaults as Td.
	 */
	public Th(Context context) {
		super(context);
	}

}
