/*
 * Lets a component accept a new font size given as a FontSizeStateList.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.gui.atom.atomrela.FontSizeStateList;

public interface FontSizeAware {

	public void setFontSize(FontSizeStateList size);
}
