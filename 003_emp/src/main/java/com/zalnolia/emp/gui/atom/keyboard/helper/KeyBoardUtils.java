/*
 * Ties page scrolling to an element's view. addListenerToSoftKeyboard connects a
 * SoftKeyboardStateHelper to a listener, computeScrollDistance measures on screen how much of the
 * view the keyboard covers, and scroll moves the nearest Body found by walking up the DOM nodes'
 * "user_data_view" user data. The static keyBoardHeight is only stored and read back here.
 */
package com.zalnolia.emp.gui.atom.keyboard.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.gui.atom.Body;
import com.zalnolia.emp.gui.atom.keyboard.SoftKeyboardStateHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 键盘工具类: soft keyboard listening and hiding, and scrolling the page so that an input stays
 * above a keyboard.
 */
public class KeyBoardUtils {

	/** 记录的软键盘高度，0 表示尚未记录 */
	private static int keyBoardHeight = 0;

	public static int getKeyBoardHeight() {
		return keyBoardHeight;
	}

	public static void setKeyBoardHeight(int height) {
		keyBoardHeight = height;
	}

	/**
	 * While the soft keyboard is open over the element's focused view, the page is scrolled so the
	 * view stays above it; closing the keyboard scrolls back.
	 */
	public static void addListenerToSoftKeyboard(final Element element, Activity activity) {
		addListenerToSoftKeyboard(element, activity, new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
			// Kept per listener, so each close undoes exactly what that listener scrolled.
			private int scrollDistance = 0;

			@Override
			public void onKeyboardHeightChanged(int height) {
				View view = (View) element.getUserData("user_data_view");
				// The zero guard allows one scroll per opening; height changes while the keyboard
				// stays open don't scroll again.
				if (view != null && view.isFocused() && scrollDistance == 0) {
					scrollDistance = computeScrollDistance(view, element, height);
					scroll(scrollDistance, element);
				}
			}

			@Override
			public void onFocusSwitched(View oldFocusView, View newFocusView) {
			}

			@Override
			public void onKeyboardClosed() {
				if (scrollDistance != 0) {
					scroll(-scrollDistance, element);
					scrollDistance = 0;
				}
			}
		});
	}

	/**
	 * The listener hears the soft keyboard while the element's view is attached; an element
	 * without a view is watched through the activity's window.
	 */
	public static void addListenerToSoftKeyboard(Element element, Activity activity,
			SoftKeyboardStateHelper.SoftKeyboardStateListener listener) {
		View view = (View) element.getUserData("user_data_view");
		// No reference is returned; the helper lives on through the listeners it registers on the
		// view.
		new SoftKeyboardStateHelper(view != null ? view : activity.getWindow().getDecorView(), listener);
	}

	/**
	 * How far the page must scroll up so that the view's bottom edge is not covered by a keyboard
	 * of the given height at the bottom of the screen; 0 when it is not covered or when the
	 * element is not on a scrollable page (e.g. in a window).
	 */
	public static int computeScrollDistance(View view, Element element, int keyboardHeight) {
		if (view == null || keyboardHeight <= 0 || findBody(element) == null) {
			return 0;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Example: a 1920 px screen with an 800 px keyboard has the keyboard's top at 1120. A view
		// at 1000 that is 200 px tall ends at 1200, so the page must scroll 80 px.
		int dy = location[1] + view.getHeight() - (Screen.mHeight - keyboardHeight);
		return dy > 0 ? dy : 0;
	}

	/**
	 * Scrolls the page holding the element by y pixels (positive moves the content up).
	 */
	public static void scroll(int y, Element element) {
		Body body = findBody(element);
		if (body != null) {
			body.scroll(y);
		}
	}

	/** 关闭当前焦点所在窗口的软键盘 */
	public static void closeSoftKeyboard(Activity activity) {
		// A null activity is ignored, as is an activity with no focused view.
		if (activity == null) {
			return;
		}
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Hides the soft keyboard and keeps it from opening when the view takes focus, so an on-screen
	 * keyboard can serve the view instead.
	 */
	public static void hideSoftInput(TextView textView, Activity activity) {
		textView.setShowSoftInputOnFocus(false);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard if it is already open for this view's window.
		imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
	}

	/** @return 元素所在页面的 Body，不在页面里时为 null */
	private static Body findBody(Element element) {
		// The element itself is checked first, then each ancestor, and the first one whose view is
		// a Body wins.
		for (Node node = element; node != null; node = node.getParentNode()) {
			if (node.getUserData("user_data_view") instanceof Body) {
				return (Body) node.getUserData("user_data_view");
			}
		}
		return null;
	}
}
