/*
 * Keeps the custom keyboard helpers that have been opened, keyed by getKeyBoardName(), and routes
 * every open through one place: openKeyBoard hides the system soft keyboard and all registered
 * helpers before showing the new one. Leaving a page closes and forgets the whole registry. Hiding
 * a window closes and drops only the helpers whose element lies under that window's element, found
 * by walking DOM parents. Every single close goes through closeKeyBoard(helper), which skips
 * helpers that are not open and logs instead of throwing.
 */
package com.zalnolia.emp.gui.atom.keyboard.helper;

import android.app.Activity;

import com.zalnolia.emp.gui.dialog.GUIWindow;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 键盘管理: registry of the on-screen keyboard helpers, at most one per keyboard name, so that
 * only one input surface shows at a time. Closing never throws, since it runs just before a page
 * or window changes.
 */
public class RYTKeyboardManager {

	/**
	 * Created eagerly, so all callers share one registry for the life of the process.
	 */
	private static final RYTKeyboardManager instance = new RYTKeyboardManager();

	/** 键盘名称 -> 最近打开的键盘 */
	private final HashMap<String, EMPKeyboardHelper> helpers = new HashMap<String, EMPKeyboardHelper>();

	private RYTKeyboardManager() {
	}

	public static RYTKeyboardManager getInstance() {
		return instance;
	}

	/**
	 * Closes the soft keyboard and every other open keyboard, then opens this one.
	 */
	public void openKeyBoard(EMPKeyboardHelper helper) {
		KeyBoardUtils.closeSoftKeyboard(helper.mActivity);
		closeKeyBoard();
		// Registering after the close-all means the new helper is not closed by it; a helper with
		// the same name replaces the earlier entry.
		helpers.put(helper.getKeyBoardName(), helper);
		helper.openKeyboard();
	}

	public void closeKeyBoard(EMPKeyboardHelper helper) {
		try {
			if (helper != null && helper.isOpened()) {
				helper.closeKeyBoard();
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/** 关闭所有已登记的键盘（不含系统软键盘） */
	public void closeKeyBoard() {
		// Iterates over a copy of the values, so a close that changes the registry cannot break
		// the loop.
		for (EMPKeyboardHelper helper : new ArrayList<EMPKeyboardHelper>(helpers.values())) {
			closeKeyBoard(helper);
		}
	}

	/**
	 * Closes the soft keyboard and all registered keyboards and forgets them, as the page they
	 * served is going away.
	 */
	public void closeAllKeyBoard(Activity activity) {
		try {
			KeyBoardUtils.closeSoftKeyboard(activity);
		} catch (Exception e) {
			Utils.printException(e);
		}
		closeKeyBoard();
		helpers.clear();
	}

	/**
	 * Closes the soft keyboard and the registered keyboards serving elements of the window, which
	 * is being hidden, and forgets them.
	 */
	public void closeAllKeyBoard(Activity activity, GUIWindow window) {
		try {
			KeyBoardUtils.closeSoftKeyboard(activity);
		} catch (Exception e) {
			Utils.printException(e);
		}
		// With no window the element is null, isInside is false for every helper, and nothing is
		// closed or forgotten.
		Element windowElement = window != null ? window.getWindowElement() : null;
		Iterator<EMPKeyboardHelper> it = helpers.values().iterator();
		while (it.hasNext()) {
			EMPKeyboardHelper helper = it.next();
			if (isInside(helper.mElement, windowElement)) {
				closeKeyBoard(helper);
				// Removing through the iterator keeps the loop valid; calling helpers.remove
				// inside this loop would throw ConcurrentModificationException.
				it.remove();
			}
		}
	}

	/**
	 * True when node is the ancestor or lies below it: for an input inside a div inside the window
	 * element, the walk goes input, div, window and matches on the third step. A null node or a
	 * null ancestor gives false.
	 */
	private static boolean isInside(Node node, Element ancestor) {
		for (; node != null && ancestor != null; node = node.getParentNode()) {
			if (node == ancestor) {
				return true;
			}
		}
		return false;
	}
}
