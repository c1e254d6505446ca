/*
 * Layout that takes no space and leaves positions alone; its only work is resizing a PlotElement
 * view to a rectangle from the repository when style is applied.
 */
package com.zalnolia.emp.chart.layout;

import android.graphics.Rect;
import android.view.View;

import com.zalnolia.emp.chart.chartrela.PlotElement;
import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.dom.css.Layout;

import org.w3c.dom.Element;

public class PlotEmptyLayout extends Layout {

	@Override
	public Rect getDefaultSpace(Rect rootSpace, Rect usedSpace) {
		// An empty rectangle means this element claims no area in the parent's space.
		return new Rect();
	}

	@Override
	public void adjustSpace(Rect mySpace, Rect rootSpace) {
	}

	@Override
	public void adjustPosition(Rect mySpace, Rect rootSpace, Rect usedSpace) {

	}

	@Override
	public void onApplyStyle(Element element, View selfView, BaleRepository env) {
		if (selfView != null && selfView instanceof PlotElement) {
			final Rect layout = env.getRect(null);
			// With no rectangle from the repository, the view keeps its current size.
			if (layout != null) {
				((PlotElement) selfView).adjustSize(layout);
			}
		}
	}

}
