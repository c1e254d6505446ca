/*
 * A reset button: on click it takes the form element it belongs to and, when the view stored on
 * that element under user_data_view is a Form, asks that form to reset.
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
 * 此类对应标签input中type="reset"的用法,实现点击“清除内容”按钮，清除用户输入，回到原始状态<br/>
 * 
 */
public class InputReset extends InputButton implements GUISelfOnClick {

	public InputReset(Context context) {
		super(context);
		setBackgroundDrawable(new ButtonStateDrawable());
	}

	// 重置表单
	private void findFormElement(Element node) {
		if (node == null) {
			return;
		}

		GUIView view = (GUIView) node.getUserData("user_data_view");

		// 遇到Form则表示可以在这里结束
		if (view instanceof Form) {
			((Form) view).reset();
		}

	}

	public void selfClick(EMPRender render) {
		// Without a form element to work on, the click does nothing.
		if (getFormElement() == null) {
			return;
		}
		findFormElement(getFormElement());
	}
}
