/*
 * Anything that can hand out its current text as a string.
 */
package com.zalnolia.emp;

public interface TextProvider {
	public String getText();
}
