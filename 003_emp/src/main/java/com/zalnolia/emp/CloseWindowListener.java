package com.zalnolia.emp;

import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.lua.LuaTls$1;
import com.zalnolia.emp.lua.LuaWindow;

/**
 * On any click, closes the window held by tls, whatever the caller or button index.
 */
public class CloseWindowListener implements GUIFactory.GUIEventListener {
	final LuaTls$1 tls;

	public CloseWindowListener(LuaTls$1 tls) {
		this.tls = tls;
	}

	public void onClick(Object caller, int index) {
		LuaWindow.close(tls.val$a$$$);
	}
}
