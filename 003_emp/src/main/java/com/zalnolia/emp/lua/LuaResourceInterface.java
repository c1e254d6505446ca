/*
 * Single-method contract for supplying the EMPDocument set as an EMPLua's resources.
 */
package com.zalnolia.emp.lua;

import com.zalnolia.emp.dom.EMPDocument;

public interface LuaResourceInterface {
	/**
	 * 获得该EMPLua设置的资源
	 */
	public EMPDocument getEMPDocument();
}
