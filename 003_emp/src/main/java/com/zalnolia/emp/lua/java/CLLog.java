/*
 * Static log helpers for script output: the print overloads write a line tagged "CLLog" through
 * Utils.printLog, while printToEditor and purePrint wrap the text in a one-element array for
 * Utils.sendLogToEditor, tagged as LUA or LOG.
 */
package com.zalnolia.emp.lua.java;

import com.zalnolia.emp.tool.EMPEditorHandler;
import com.zalnolia.emp.tool.Utils;

/**
 * emp输出log时调用这些接口
 */
public class CLLog {
	public static final int JNI_LOG_TYPE_DATABASE = 1;
	public static final int JNI_LOG_TYPE_CORP = 2;
	private static long counter = 0;

    /**
     * 普通输出log
     * @param string
     */
    public static void print(String string) {
    	Utils.printLog("CLLog", "C lua log String: "+string);
    }

    public static void print(int value) {
    	Utils.printLog("CLLog", "C lua log number : "+value);
    }
    
    public static void print(Object object) {
        Utils.printLog("CLLog", "C lua log object :" + object);
    }

    /**
     * 输出log时同时向editor输出
     * @param string
     */
    public static void printToEditor(String string) {
        Utils.sendLogToEditor(EMPEditorHandler.LogType.LUA, false, new String[] { string });
    }
    
    public static void printToEditor(int value) {
        Utils.sendLogToEditor(EMPEditorHandler.LogType.LUA, false, new String[] { Integer.toString(value) });
    }
    
    public static void printToEditor(Object object) {
        // Calls toString directly, so a null object throws NullPointerException here, unlike
        // print(Object), which concatenates it as "null".
        Utils.sendLogToEditor(EMPEditorHandler.LogType.LUA, false, new String[] { object.toString() });
    }
    
    public static void outScreen(int type, int arg1, String message) {
        // The number written after "type:" is arg1; the type parameter itself is not written.
        Utils.printLog("CLLog", "zzzzzzzz type:" + arg1 + "   message:" + message);
    }

    public static void purePrint(String string) {
    	Utils.sendLogToEditor(EMPEditorHandler.LogType.LOG, false, new String[] { string });
    }
}
