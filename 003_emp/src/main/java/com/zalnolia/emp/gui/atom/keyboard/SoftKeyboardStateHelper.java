/*
 * One helper follows one view: the constructor hooks its attach state, and attaching or detaching
 * adds or removes the layout and focus listeners on that view's tree observer. Each layout pass is
 * turned into a height-changed or closed event, and keyboardHeight ensures that only changes are
 * reported. Focus changes are passed straight through.
 */
package com.zalnolia.emp.gui.atom.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the window a view is attached to and reports the system soft keyboard to one listener:
 * the keyboard height is what the visible frame lacks below it. The window is watched only while
 * the view is attached, so a page that goes away stops reporting.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener,
		ViewTreeObserver.OnGlobalFocusChangeListener, View.OnAttachStateChangeListener {

	/**
	 * 软键盘状态监听器
	 */
	public interface SoftKeyboardStateListener {
		/**
		 * 软键盘打开或高度改变
		 * @param height 软键盘高度(px)
		 */
		void onKeyboardHeightChanged(int height);

		/**
		 * 窗口内焦点从一个view移到另一个view
		 */
		void onFocusSwitched(View oldFocusView, View newFocusView);

		/**
		 * 软键盘关闭
		 */
		void onKeyboardClosed();
	}

	private final View view;
	private final SoftKeyboardStateListener listener;
	/** 当前软键盘高度，0 表示关闭 */
	private int keyboardHeight = 0;

	public SoftKeyboardStateHelper(View view, SoftKeyboardStateListener listener) {
		this.view = view;
		this.listener = listener;
		// Registered first so that every later attach is caught; a view that is already attached
		// gets its listeners right away.
		view.addOnAttachStateChangeListener(this);
		if (view.isAttachedToWindow()) {
			onViewAttachedToWindow(view);
		}
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		// Each attach registers again on the observer of the window the view now belongs to.
		v.getViewTreeObserver().addOnGlobalLayoutListener(this);
		v.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		v.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
	}

	@Override
	public void onGlobalLayout() {
		Rect visible = new Rect();
		view.getWindowVisibleDisplayFrame(visible);
		int rootHeight = view.getRootView().getHeight();
		// Example: a root 1920 px tall with a visible bottom at 1100 gives 820. That is more than
		// 480, so the keyboard counts as 820 px tall.
		int height = rootHeight - visible.bottom;
		// Less than a quarter of the window is taken to be system bars, not a keyboard.
		if (height > rootHeight / 4) {
			// Repeated layout passes at the same height send nothing.
			if (height != keyboardHeight) {
				keyboardHeight = height;
				listener.onKeyboardHeightChanged(height);
			}
		} else if (keyboardHeight != 0) {
			keyboardHeight = 0;
			listener.onKeyboardClosed();
		}
	}

	@Override
	public void onGlobalFocusChanged(View oldFocus, View newFocus) {
		// Sent on every focus change, whether or not a keyboard is open.
		listener.onFocusSwitched(oldFocus, newFocus);
	}
}
