package com.zalnolia.emp;

/**
 * A position path from the root; toString joins indices with "_", e.g. parent "1" and index 3 give
 * "1_3".
 */
public class ElementPosition {
	private ElementPosition parent;
	private int index;

	public ElementPosition(ElementPosition p, int index) {
		this.parent = p;
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	@Override
	public String toString() {
		if (parent != null) {
			return parent.toString() + "_" + String.valueOf(index);
		}
		return String.valueOf(index);
	}
}
