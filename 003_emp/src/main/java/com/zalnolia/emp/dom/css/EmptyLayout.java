/*
 * Gives an element a Layout that occupies nothing: the default space is an empty Rect, and space
 * adjustment, style application and positioning do nothing.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;
import android.view.View;

import com.zalnolia.emp.dom.BaleRepository;

import org.w3c.dom.Element;

/**
 * 实现元素加载的空布局
 * <p/>
 * 不占用任何空间，只负责DOM到Style的解析
 */
public class EmptyLayout extends Layout {
	@Override
	public Rect getDefaultSpace(Rect parentSpace, Rect usedSpace) {
		return new Rect();
	}

	@Override
	public void adjustSpace(Rect displaySpace, Rect parentSpace) {
	}

	@Override
	public void onApplyStyle(Element element, View view,
			BaleRepository baleRepository) {
	}

	@Override
	public void adjustPosition(Rect displaySpace, Rect parentSpace,
			Rect usedSpace) {
	}

}
