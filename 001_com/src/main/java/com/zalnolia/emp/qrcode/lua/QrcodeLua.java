package com.zalnolia.emp.qrcode.lua;

import com.zalnolia.emp.lua.java.CLua;
import com.zalnolia.emp.lua.java.LuaBridge;

public class QrcodeLua {
	public static final String READER_LIB = "empqrcode";
	
	/**
	 * Registers, in the Lua state behind lua, the library named by READER_LIB with
	 * open(callback) bound to LuaQRCode.open (the state's Lua index is injected).
	 */
	public static void addLua(CLua lua) {
		LuaBridge.addLibrary(lua, READER_LIB, LuaQRCode.class, "open:0");
	}
}
