/*
 * Records an element's place in a tree as a chain of 1-based sibling indexes up to a root
 * position, and orders positions in document order.
 */
package com.zalnolia.emp;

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
	
	/**
	 * Document order: index by index from the top, numerically; an ancestor comes first.
	 */
	public int compareTo(ElementPosition other) {
		if (parent == other.parent) {
			return index - other.index;
		}
		// Counts how much longer this chain is than the other's. The deeper side climbs to its
		// parent, and if that parent compares equal the other is its ancestor, so the deeper one
		// sorts after; e.g. 1_2 against 1_1_5 compares 1_2 with 1_1 and gives 1.
		int depth = 0;
		for (ElementPosition p = this; p != null; p = p.parent) {
			depth++;
		}
		for (ElementPosition p = other; p != null; p = p.parent) {
			depth--;
		}
		if (depth > 0) {
			int order = parent.compareTo(other);
			return order == 0 ? 1 : order;
		} else if (depth < 0) {
			int order = compareTo(other.parent);
			return order == 0 ? -1 : order;
		}
		int order = parent.compareTo(other.parent);
		return order == 0 ? index - other.index : order;
	}

	@Override
	public String toString() {
		if (parent != null) {
			// Renders the chain root first, e.g. "1_3_2".
			return parent.toString() + "_" + String.valueOf(index);
		}
		return String.valueOf(index);
	}
}
