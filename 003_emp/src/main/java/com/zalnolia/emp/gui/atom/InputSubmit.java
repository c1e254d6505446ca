/*
 * A submit button: on click, unless its element has an onclick attribute, it takes the form
 * element it belongs to and, if the view stored on that element under user_data_view is a Form,
 * asks that form to submit through the given renderer.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;

import com.zalnolia.emp.ButtonStateDrawable;
import com.zalnolia.emp.gui.GUISelfOnClick;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.render.EMPRender;

import org.w3c.dom.Element;

/**
 * <p>
 * 此类对应标签input中type="submit"的用法,实现点击“提交”按钮处理表单<br/>
 * 
 */
public class InputSubmit extends InputButton implements GUISelfOnClick {

	public InputSubmit(Context context) {
		super(context);
		setBackgroundDrawable(new ButtonStateDrawable());
	}

	// 提交表单
	private void submitForm(Element node, EMPRender empRender) {
		if (node == null) {
			return;
		}

		GUIView view = (GUIView) node.getUserData("user_data_view");

		// 意味着可以发送表单了
		if (view instanceof Form) {
			((Form) view).submit(empRender);
		}
	}

	public void selfClick(EMPRender empRender) {
		if (mElement.hasAttribute("onclick")) {
			// onclick attribute takes over the click
			return;
		}

		if (getFormElement() == null) {
			return;
		}
		submitForm(getFormElement(), empRender);
	}
}
