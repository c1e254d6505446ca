/*
 * Holds a native Lua state pointer as a long, zero until set.
 */
package com.zalnolia.emp.lua.java;

/**
 * 使java里面可以调用到native里面的lua状态的指针
 */
public class CLua {
	public long mLuaPointer = 0;
	
	public CLua() {
		
	}
}
