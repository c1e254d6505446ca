/*
 * Declares a Property that reports whether fast-click handling applies.
 */
package com.zalnolia.emp.gui.atom.property;

import com.zalnolia.emp.gui.Property;

public interface PropertyDelay extends Property{
	public boolean isFastClick();
}
