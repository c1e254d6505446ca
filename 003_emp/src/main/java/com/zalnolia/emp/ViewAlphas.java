/*
 * Fades a view, and recursively the views of an element's styled child elements, by one
 * percentage. The fraction from 0 to 1 becomes an alpha from 0 to 255, applied to backgrounds,
 * text colours or image alpha depending on the view type.
 */
package com.zalnolia.emp;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.atom.A;
import com.zalnolia.emp.gui.atom.InputButton;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewAlphas {

	/**
	 * 设置viewAlpha
	 */
	public static void setViewAlpha(View view, float percent, Element e) {
		if (view != null) {
			// Non-image views get their background and text faded; an ImageView gets its own image
			// alpha.
			if (!(view instanceof ImageView)) {
				// 设置背景
				Drawable drawable = view.getBackground();
				if (drawable != null) {
					// For example, percent 0.5 gives (int) 127.5 = 127.
					drawable.setAlpha((int) (percent * 255));
				}
				else {
					// 背景颜色
					int color = Color.alpha((int) percent * 255);
					view.setBackgroundColor(color);
				}
				// 设置字体颜色
				if (view instanceof A || view instanceof InputButton) {
					// A and InputButton keep their full colour state list with the alpha replaced
					// in every state; other text views only have their current colour rebuilt with
					// the new alpha.
					ColorStateList mColorStateList = ((TextView) view).getTextColors();
					if (mColorStateList != null) {
						ColorStateList withAlpha = mColorStateList.withAlpha((int) (percent * 255));
						((TextView) view).setTextColor(withAlpha);
					}
				} else if (view instanceof TextView) {
					int textColor = ((TextView) view).getCurrentTextColor();
					int red = Color.red(textColor);
					int green = Color.green(textColor);
					int blue = Color.blue(textColor);
					((TextView) view).setTextColor(Color.argb((int) (percent * 255), red, green, blue));
				}
			} else if (view instanceof ImageView) {
				((ImageView) view).setAlpha((int) (percent * 255));
			}
		}
	}

	/**
	 * 设置element的alpha
	 */
	public static void setElementAlpha(Element element1, float percent) {
		// Only elements whose user_data_view is a View are faded, and the walk stops at any
		// element without one.
		if (element1 != null && element1.getUserData("user_data_view") != null
				&& (element1.getUserData("user_data_view") instanceof View)) {
			View view = (View) element1.getUserData("user_data_view");
			ViewAlphas.setViewAlpha(view, percent, element1);
			// 遍历子元素
			NodeList childNodes = element1.getChildNodes();
			int length = childNodes.getLength();
			// Children are visited when there are several, or when ElementIndexer accepts the
			// single-child list; only element children with a Layout in user_data_style are
			// recursed into.
			if (length > 1 || ElementIndexer.isSingleElementList(childNodes)) {
				Element node = null;
				Node childNode = null;
				for (int index = 0; index < length; index++) {
					childNode = childNodes.item(index);
					if (childNode.getNodeType() == Node.ELEMENT_NODE) {
						node = (Element) childNode;
						Layout childStyle = (Layout) node.getUserData("user_data_style");
						if (childStyle != null) {
							setElementAlpha(node, percent);
						}
					}
				}
			}
		}
	}
}
