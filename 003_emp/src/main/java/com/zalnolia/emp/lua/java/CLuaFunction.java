/*
 * Carries an int function index; create sets it, and CLObjectType.toFunction reads it back.
 */
package com.zalnolia.emp.lua.java;

public class CLuaFunction {

	
	public int mFunctionIndex = 0;
	
	public CLuaFunction() {

	}
	
	public static CLuaFunction create(int idx) {
		CLuaFunction rtn = new CLuaFunction();
		rtn.mFunctionIndex = idx;
		return rtn;
	}

}
