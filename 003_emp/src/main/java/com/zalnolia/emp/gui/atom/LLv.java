package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Rect;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

/**
 * llv: a plain block container, sized like a div, that holds its child controls where the layout
 * places them and has no behaviour of its own.
 */
public class LLv extends AbsoluteLayout implements GUIView {

	public LLv(Context context) {
		super(context);
		setFocusable(false);
		setFocusableInTouchMode(false);
	}

	@Override
	public void onBindElement(Element element) {

	}

	@Override
	public Layout onBuildLayout() {
		// Always placed as a block, like a form.
		return new ComplexLayout(Utils.defaultToScreenPositive(ControlConfig.Div.DEF_WIDTH),
				Utils.defaultToScreenPositive(ControlConfig.Div.DEF_HEIGHT)) {

			@Override
			public void adjustPosition(Rect rRect, Rect lineRect, Rect safeRect) {
				adjustBlockPosition(rRect, lineRect, safeRect);
			}

		};
	}
}
