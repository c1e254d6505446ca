package com.zalnolia.emp;

import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.lua.LuaWindow;

/**
 * On any click, closes the window of the Lua state luaIndex, whatever the caller or button index.
 */
public class CloseWindowListener implements GUIFactory.GUIEventListener {
	final int luaIndex;

	public CloseWindowListener(int luaIndex) {
		this.luaIndex = luaIndex;
	}

	public void onClick(Object caller, int index) {
		LuaWindow.close(luaIndex);
	}
}
