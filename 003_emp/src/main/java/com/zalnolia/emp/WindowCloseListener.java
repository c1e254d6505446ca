package com.zalnolia.emp;

import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.lua.LuaWindow;

/**
 * Click listener that closes the window of the Lua state window.
 */
public class WindowCloseListener implements GUIFactory.GUIEventListener {
	final int window;


		public WindowCloseListener(int window) {
			this.window = window;
		}

		public void onClick(Object sender, int data) {
			LuaWindow.close(window);
		}
	}
