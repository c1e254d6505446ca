/*
 * An absolute-layout container that never takes focus, either by keys or by touch. It binds
 * nothing from its element and reports a wrap-content layout.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIView;

import org.w3c.dom.Element;

/**
 * 不获取焦点的绝对布局容器
 */
public class PlainAbsoluteLayout extends AbsoluteLayout implements GUIView {
	
	public PlainAbsoluteLayout(Context context) {
		super(context);
		setFocusable(false);
		setFocusableInTouchMode(false);
	}

	@Override
	public void onBindElement(Element element) {
	}

	@Override
	public Layout onBuildLayout() {
		return new ComplexLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
}
