package com.zalnolia.emp;

import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.lua.LuaUtility$1;
import com.zalnolia.emp.lua.LuaWindow;

/**
 * Click listener that closes the window held by its owner, as WindowCloseListener does.
 */
public class WindowCloseListener2 implements GUIFactory.GUIEventListener {
	final LuaUtility$1 owner;

		public WindowCloseListener2(LuaUtility$1 owner) {
				this.owner =  owner;
		}

		public void onClick(Object sender, int data) {
			LuaWindow.close(this.owner.window);
		}
	}
