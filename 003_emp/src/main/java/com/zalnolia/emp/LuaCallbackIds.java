/*
 * Static slots shared across the app; PushClient.register sets uid to the push account's user.
 */
package com.zalnolia.emp;

/**
 * Lua callbacks registered for push: the publish-subscribe listener with the index of its Lua
 * state, and the push user's id.
 */
public class LuaCallbackIds {
	public static int pubSubLuaIndex = 0;
	public static int pubSubCallbackId = 0;
	public static String uid = null;
}
