package com.zalnolia.emp;

import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.lua.LuaWindow;

/**
 * Same behaviour as CloseWindowListener: any click closes the window of the Lua state luaIndex.
 */
public class CloseWindowClickListener implements GUIFactory.GUIEventListener {
	final int luaIndex;

	public CloseWindowClickListener(int luaIndex) {
		this.luaIndex = luaIndex;
	}

	public void onClick(Object caller, int index) {
		LuaWindow.close(luaIndex);
	}
}
