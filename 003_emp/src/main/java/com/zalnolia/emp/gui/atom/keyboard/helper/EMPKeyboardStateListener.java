package com.zalnolia.emp.gui.atom.keyboard.helper;

/**
 * Callbacks a keyboard helper raises when its board opens, closes or gets a key event.
 */
public interface EMPKeyboardStateListener {
	/**
	 * 打开键盘监听器
	 */
	public void onOpenListener();
	/**
	 * 关闭键盘监听器
	 */
	public void onCloseListener();
	/**
	 * 键盘事件的监听器
	 * @param type 事件类型
	 */
	public void onKeyDown(String type);
}
