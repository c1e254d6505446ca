/*
 * Keeps key/value pairs in insertion order as two-element Object arrays in a list, with a map from
 * each key to its list position and a cursor for walking the entries. The put overloads append a
 * pair and record its position. reset and next move the cursor that getKey, getIntKey, getValue
 * and getKV() read, while the index-based getters read any position directly. Keys are stored as
 * given, so the int 1 and the String "1" are different keys for lookup, but they collapse into one
 * key once toHashMap or toObjectHashMap turn keys into strings.
 */
package com.zalnolia.emp.lua.java;

import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * 按插入顺序保存的键值对集合，并记录每个key对应的下标
 */
public class CLEntity {
	/**
	 * Cursor position; -1 means before the first entry, so the first next() lands on index 0.
	 */
	private int currentIndex = -1;
	private ArrayList entries = null;
	/**
	 * Holds the latest position of each key; a duplicate put points it at the newer entry while
	 * the older entry stays in the list.
	 */
	private Map indexByKey = null;

	public CLEntity() {
		entries = new ArrayList();
		indexByKey = new HashMap();
	}

	/**
	 * 增加消息项
	 * 
	 * @param key
	 *            String，消息Key
	 * @param value
	 *            Object，消息value
	 */
	public synchronized void put(String key, Object value) {
		// Appending never replaces an existing key, so put("a", x) twice leaves two entries; the
		// map then holds index 1, while get and containsKey, which scan from the start, still find
		// the entry at index 0.
		entries.add(new Object[] { key, value });
		indexByKey.put(key, entries.size() - 1);
	}

	public synchronized void put(String key, String value) {
		entries.add(new Object[] { key, value });
		indexByKey.put(key, entries.size() - 1);
	}

	/**
	 * The int key is boxed to Integer, so getIndexOfKey and get find it only when given an
	 * Integer, not a String.
	 */
	public synchronized void put(int key, Object value) {
		entries.add(new Object[] { key, value });
		indexByKey.put(key, entries.size() - 1);
	}

	public synchronized void put(int key, String value) {
		entries.add(new Object[] { key, value });
		indexByKey.put(key, entries.size() - 1);
	}
	
	/**
	 * 获取当前index
	 * @return
	 */
	public synchronized int getIndex() {
		return currentIndex;
	}

	/**
	 * 重置当前的index
	 */
	public synchronized void reset() {
		currentIndex = -1;
	}

	/**
	 * 将当前消息前移一个
	 * 
	 * @return
	 */
	public synchronized boolean next() {
		// The cursor advances even past the end: with two entries, calls after reset return true
		// (index 0), true (index 1), then false (index 2), and a further call moves it to 3.
		int size = entries.size();
		currentIndex++;
		return (currentIndex < size);
	}

	/**
	 * 获取当前消息的key
	 * 
	 * @return 当前消息的key,如无返回null,本接口不需要传入参数
	 */
	public synchronized String getKey() {
		// Reads at the cursor without a bounds check, so next() must have returned true first; at
		// -1 or past the end the list throws IndexOutOfBoundsException.
		Object key = ((Object[]) entries.get(currentIndex))[0];
		return toStr(key);
	}

	/**
	 * 获取当前消息的int值key
	 * 
	 * @return 当前消息的key,如无返回-1,本接口不需要传入参数
	 */
	public synchronized int getIntKey() {
		Object key = ((Object[]) entries.get(currentIndex))[0];
		if (key instanceof Integer) {
			// Only Integer keys give a value; a String key such as "5" yields -1.
			return (int) key;
		} else {
			return -1;
		}
	}

	/**
	 * 获取当前消息的value
	 * 
	 * @return 当前消息的value,如无返回null,本接口不需要传入参数
	 */
	public synchronized String getValue() {
		// Unlike getValue(int), any value type is turned into text here via String.valueOf, and a
		// null value stays null.
		Object value = ((Object[]) entries.get(currentIndex))[1];
		return toStr(value);
	}

	/**
	 * 获取指定的index的消息的key
	 * 
	 * @param index
	 *            int，指定的index
	 * @return 当前消息的key
	 */
	public synchronized String getKey(int index) {
		if (index < 0 || index >= this.getSize()) {
			return null;
		}
		Object key = ((Object[]) (entries.get(index)))[0];
		return toStr(key);
	}

	/**
	 * 获取指定的index的消息的int值key
	 * 
	 * @param index
	 *            int，指定的index
	 * @return 当前消息的key
	 */
	public synchronized int getIntKey(int index) {
		try {
			if (index < 0 || index >= this.getSize()) {
				return -1;
			}
			Object key = ((Object[]) (entries.get(index)))[0];
			if (key instanceof Integer) {
				return (int) key;
			} else {
				return -1;
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
		return -1;
	}

	/**
	 * 获取指定index消息的值
	 * 
	 * @param index
	 *            int，指定的index
	 * @return 当前消息的value
	 */
	public synchronized String getValue(int index) {
		Object value = getObjectValue(index);
		if (value == null) {
			return null;
		} else {
			// Only String values are returned; a Number or nested entity gives null, so use
			// getObjectValue for those.
			if (value instanceof String) {
				return (String) value;
			} else {
				return null;
			}
		}
	}

	/**
	 * 获取指定index 消息的value
	 * 
	 * @param index
	 *            int ，指定的index
	 * @return 当前消息的value
	 */
	public synchronized Object getObjectValue(int index) {
		// No range check: an index outside 0..size-1 throws instead of returning null.
		return ((Object[]) entries.get(index))[1];
	}

	/**
	 * 获取消息的size
	 * 
	 * @return 消息的长度
	 */
	public synchronized int getSize() {
		return entries.size();
	}

	public boolean containsKey(Object key) {
		if (key == null) {
			return false;
		}
		Object[] os = null;
		// Linear scan from the first entry, so with duplicate keys the earliest entry matches.
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			os = (Object[]) iterator.next();
			if (os[0] != null && os[0].equals(key)) {
				return true;
			}
		}
		return false;
	}

	public Object get(Object key) {
		if (key == null) {
			return null;
		}
		Object[] os = null;
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			os = (Object[]) iterator.next();
			if (os[0] != null && os[0].equals(key)) {
				return os[1];
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		Object[] os = null;
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			os = (Object[]) iterator.next();
			// Each pair with a non-null key becomes "&key=value"; for example a=1 and b=null give
			// "&a=1&b=null", because appending a null String writes "null".
			if (os[0] != null) {
				stringBuffer.append("&");
				stringBuffer.append(toStr(os[0]));
				stringBuffer.append("=");
				stringBuffer.append(toStr(os[1]));
			}
		}
		return stringBuffer.toString();
	}

	public HashMap toHashMap() {
		HashMap map = new HashMap();
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Object[] os = (Object[]) iterator.next();
			// Keys and values become strings; a null value turns into "null" through the
			// concatenation, and later duplicate keys overwrite earlier ones.
			map.put(toStr(os[0]), "" + toStr(os[1]));
		}
		return map;
	}

	public HashMap toObjectHashMap() {
		HashMap map = new HashMap();
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Object[] os = (Object[]) iterator.next();
			map.put(toStr(os[0]), os[1]);
		}
		return map;
	}

	public Object[] toArray() {
		int size = getSize();
		// An empty entity yields null rather than an empty array; otherwise only the values are
		// copied, in insertion order.
		if (size <= 0) {
			return null;
		}

		Object[] array = new Object[size];
		for (int i = 0; i < size; i++) {
			Object object = getObjectValue(i);
			array[i] = object;
		}
		return array;
	}

	private String toStr(Object o) {
		String string = null;
		if (o != null) {
			string = String.valueOf(o);
		}
		return string;
	}

	public synchronized int getIndexOfKey(Object key) {
		// Lookup uses the key's own type, so an int key must be passed as Integer.
		if (!indexByKey.containsKey(key)) {
			return -1;
		}
		return (Integer) indexByKey.get(key);
	}

	public synchronized Object[] getKV() {
		return getKV(currentIndex);
	}
	
	public synchronized Object[] getKV(int index) {
		if (index < 0 || index >= entries.size()) {
			return null;
		}
		// Returns the stored pair array itself, so writing into it changes the entity.
		return (Object[]) entries.get(index);
	}

	public synchronized void removeKV(int index) {
		if (index < 0 || index >= entries.size()) {
			return;
		}
		// Removing an entry shifts later entries down, so the stored indexes are rebuilt afterwards,
		// with the latest copy of a duplicate key taking precedence.
		entries.remove(index);
		indexByKey.clear();
		for (int i = 0; i < entries.size(); i++) {
			indexByKey.put(((Object[]) entries.get(i))[0], i);
		}
	}

	public synchronized void removeAllKV() {
		entries.clear();
		indexByKey.clear();
	}
}
