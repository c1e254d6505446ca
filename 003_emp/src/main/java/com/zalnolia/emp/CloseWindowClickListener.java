package com.zalnolia.emp;

import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.lua.LuaTls$1;
import com.zalnolia.emp.lua.LuaWindow;

/**
 * Same behaviour as CloseWindowListener: any click closes the window held by tls.
 */
public class CloseWindowClickListener implements GUIFactory.GUIEventListener {
	final LuaTls$1 tls;

	public CloseWindowClickListener(LuaTls$1 tls) {
		this.tls = tls;
	}

	public void onClick(Object caller, int index) {
		LuaWindow.close(tls.val$a$$$);
	}
}
