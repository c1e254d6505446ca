package com.zalnolia.emp.qrcode.lua;

import com.zalnolia.emp.lua.java.CLua;

public class QrcodeLua {
	public static final String READER_LIB = "empqrcode";
	
	/**
	 * Implemented in native code; the library named by READER_LIB must be loaded before this is
	 * called.
	 */
	public static native void addLua(CLua lua);
}
