/*
 * Raw HashMap with typed getters that cast stored values. getInt and getFloat unbox, so a missing
 * key throws NullPointerException and a wrong type throws ClassCastException. getBoolean returns
 * false for a missing key.
 */
package com.zalnolia.emp.dom;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class BaleRepository extends HashMap {
	public int getInt(String key) {
		return (Integer) get(key);
	}

	public float getFloat(String key) {
		return (Float) get(key);
	}

	public String getString(String key) {
		return (String) get(key);
	}

	public Drawable getDrawable(String key) {
		return (Drawable) get(key);
	}

	public Rect getRect(String key) {
		return (Rect) get(key);
	}

	/**
	 * Reads the entry stored under the null key, which HashMap allows.
	 */
	public Rect getRect() {
		return (Rect) get(null);
	}

	public boolean getBoolean(String key) {
		Object o = get(key);
		if (o == null) {
			return false;
		} else {
			return (Boolean) get(key);
		}
	}

}
