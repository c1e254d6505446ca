/*
 * Subclasses keep the activity, element and view in protected fields and supply opening, closing,
 * the open test and the name. Their boards call onOpen, onClose and onKeyDown, which forward to
 * the listener set by setKeyboardStateListener and do nothing while none is set.
 */
package com.zalnolia.emp.gui.atom.keyboard.helper;

import android.app.Activity;
import android.view.View;

import org.w3c.dom.Element;

/**
 * 键盘工具基类: one on-screen keyboard serving one element's view. Opening and closing go through
 * {@link RYTKeyboardManager}; a subclass reports its board's events through onOpen, onClose and
 * onKeyDown to the state listener, if one is set.
 */
public abstract class EMPKeyboardHelper {

	/**
	 * Left null here; filling them is up to subclasses.
	 */
	protected Activity mActivity = null;
	protected Element mElement = null;
	protected View mView = null;

	/**
	 * At most one listener; each set replaces the previous one, and null turns the events off.
	 */
	private EMPKeyboardStateListener stateListener = null;

	public void setKeyboardStateListener(EMPKeyboardStateListener listener) {
		this.stateListener = listener;
	}

	/** @return 键盘是否正在显示 */
	public abstract boolean isOpened();

	/** 打开键盘 */
	public abstract void openKeyboard();

	/** 关闭键盘 */
	public abstract void closeKeyBoard();

	/** @return 键盘名称，同名键盘同一时间只登记一个 */
	public abstract String getKeyBoardName();

	protected void onOpen() {
		if (stateListener != null) {
			stateListener.onOpenListener();
		}
	}

	protected void onClose() {
		if (stateListener != null) {
			stateListener.onCloseListener();
		}
	}

	protected void onKeyDown(String type) {
		if (stateListener != null) {
			stateListener.onKeyDown(type);
		}
	}
}
