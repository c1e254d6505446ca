/*
 * Wraps one private SharedPreferences file, named at construction, with typed put, get and remove
 * calls. Each write opens its own editor and commits synchronously, returning the commit result.
 * Each method catches exceptions, prints them and returns false or null instead of throwing, and
 * save, get and delete are aliases that drop or pass through those results.
 */
package com.zalnolia.emp.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalnolia.emp.tool.Utils;

import java.util.Map;

public class PreferenceDB {

	private final String dbName;
	/**
	 * Public, so callers can read and edit the same file outside these helpers.
	 */
	public SharedPreferences preferences;

	/**
	 * 初始化偏好设置DB
	 */
	public PreferenceDB(Context context, String dbName) {
		this.dbName = dbName;
		preferences = context.getSharedPreferences(dbName, Context.MODE_PRIVATE);
	}

	public String getDBName() {
		return dbName;
	}

	/**
	 * 删除当前数据表
	 * 
	 * @throws Exception
	 */
	public final void deleteDB() throws Exception {
		// Clears every entry in this preference file and commits synchronously.
		preferences.edit().clear().commit();
	}

	/**
	 * 保存各类型数据
	 */
	public boolean putObject(String key, Object value) {
		try {
			SharedPreferences.Editor editor = preferences.edit();
			// A null value goes through putString, which on Android removes the key; types other
			// than the five listed write nothing, yet commit still runs and can return true.
			if (value == null) {
				editor.putString(key, null);
			} else if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			}

			return editor.commit();
		} catch (Exception e) {
			Utils.printException(e);
			return false;
		}
	}

	/**
	 * 保存布尔类型的数据
	 */
	public boolean putBoolean(String key, boolean data) {
		try {
			SharedPreferences.Editor editor = preferences.edit();

			editor.putBoolean(key, data);

			return editor.commit();
		} catch (Exception e) {
			Utils.printException(e);
			return false;
		}
	}

	/**
	 * 保存int类型的数据
	 */
	public boolean putInt(String key, int data) {
		try {
			SharedPreferences.Editor editor = preferences.edit();

			editor.putInt(key, data);

			return editor.commit();
		} catch (Exception e) {
			Utils.printException(e);
			return false;
		}
	}

	public boolean putString(String key, String data) {
		try {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, data);
			return editor.commit();
		} catch (Exception e) {
			Utils.printException(e);
			return false;
		}
	}

	public final void save(String key, String data) {
		putString(key, data);
	}

	/**
	 * 取出所有的值
	 */
	public Map getAll() {
		return preferences.getAll();
	}

	/**
	 * 获得指定键的各类型数据
	 * 
	 * @param key 键名
	 * @return 当查找的数据不存在或者是空值返回NULL
	 */
	public Object getObject(String key) {
		Object result = null;
		try {
			// Returns null when the key is absent; otherwise the value comes from getAll() in
			// whatever type it was stored as, such as Integer or Boolean.
			if (preferences.contains(key)) {
				Map all = preferences.getAll();
				if (null != all && !all.isEmpty()) {
					result = all.get(key);
				}
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
		return result;
	}

	public String getString(String key) {
		String result = null;
		try {
			// A missing key gives "" rather than null; null comes back only when the read throws,
			// for example when the key holds a non-string value.
			result = preferences.getString(key, "");
		} catch (Exception e) {
			Utils.printException(e);
		}
		return result;
	}

	public final String get(String key) {
		return getString(key);
	}

	/**
	 * 移除某条数据
	 */
	public boolean remove(String key) {
		try {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(key);
			return editor.commit();
		} catch (Exception e) {
			Utils.printException(e);
			return false;
		}
	}

	public final void delete(String key) {
		remove(key);
	}
}
