/*
 * Classifies a Java value into one of the integer type codes declared here, and turns boxed values
 * into primitives. getType checks in a fixed order, so the specific Double, Float and Integer
 * codes win over the general Number code. The to* helpers assume the caller has already matched
 * the type.
 */
package com.zalnolia.emp.lua.java;

import com.zalnolia.emp.lua.port.Metatable;

public class CLObjectType {
	public static final int DATA_TYPE_NIL = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_OBJECT = 2;
	public static final int DATA_TYPE_NUMBER = 3;
	public static final int DATA_TYPE_STRING = 4;
	public static final int DATA_TYPE_ENTITY = 5;
	public static final int DATA_TYPE_DOUBLE = 10;
	public static final int DATA_TYPE_FLOAT = 11;
	public static final int DATA_TYPE_INTEGER = 12;
	public static final int DATA_TYPE_METATABLE = 13;
	public static final int DATA_TYPE_LUAFUNCTION = 14;

	public static int getType(Object obj) {
		int type = DATA_TYPE_NIL;
		if (obj == null) {
			type = DATA_TYPE_NIL;
		} else if (obj instanceof Boolean) {
			type = DATA_TYPE_BOOLEAN;
		} else if (obj instanceof String) {
			type = DATA_TYPE_STRING;
		} else if (obj instanceof Double) {
			type = DATA_TYPE_DOUBLE;
		} else if (obj instanceof Float) {
			type = DATA_TYPE_FLOAT;
		} else if (obj instanceof Integer) {
			type = DATA_TYPE_INTEGER;
		} else if (obj instanceof Number) {
			type = DATA_TYPE_NUMBER;
		} else if (obj instanceof CLEntity) {
			type = DATA_TYPE_ENTITY;
		} else if (obj instanceof Metatable) {
			type = DATA_TYPE_METATABLE;
		} else if (obj instanceof CLuaFunction) {
			type = DATA_TYPE_LUAFUNCTION;
		} else {
			// Any other value, including arrays and plain Java objects, falls back to
			// DATA_TYPE_OBJECT.
			type = DATA_TYPE_OBJECT;
		}
		return type;
	}

	public static double toDouble(Object obj) {
		if (obj instanceof Double) {
			return (Double) obj;
		} else {
			// Any Number is widened, for example Integer 7 gives 7.0; a non-Number throws
			// ClassCastException.
			return ((Number) obj).doubleValue();
		}
	}

	public static float toFloat(Object obj) {
		// Strict cast: a Double passed here throws ClassCastException rather than being converted.
		return (Float) obj;
	}

	public static int toInteger(Object obj) {
		return (Integer) obj;
	}

	public static int toBoolean(Object obj) {
		if ((Boolean) obj) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public static int toFunction(Object obj){
		CLuaFunction function = (CLuaFunction) obj;
		return function.mFunctionIndex;
	}
}
