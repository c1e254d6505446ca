/*
 * Key-value storage for Lua, backed by one PreferenceDB named "kv_pref" that is opened in the
 * static initialiser from AndroidEMPBuilder.mContext, so that context must be set before this
 * class is first used. Booleans and ints are stored as they are. Strings are encrypted, and tables
 * become JSON prefixed with "$table:" before encryption. get reverses this for any stored String
 * and returns other types unchanged.
 */
package com.zalnolia.emp.lua;

import android.content.Context;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.data.PreferenceDB;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.tool.Utils;

public class LuaKV
{
    private static PreferenceDB prefs = null;

    static
    {
        Context context = AndroidEMPBuilder.mContext;
        prefs = new PreferenceDB(context, "kv_pref");
    }

    public static boolean putBoolean(String key, boolean booleanValue){
        return prefs.putBoolean(key, booleanValue);
    }

    public static boolean putInt(String key, int intValue){
        return prefs.putInt(key, intValue);
    }

    public static boolean putString(String key, String stringValue){
        stringValue = LuaDatabase.encrypt(stringValue);
        return prefs.putString(key, stringValue);
    }

    public static boolean putTable(String key, CLEntity tableValue){
        try
        {
            String jsonString = LuaJson.jsonFromObject(tableValue);
            // A null JSON result is stored as an empty table text, so the key still exists.
            jsonString = jsonString == null ? "" : jsonString;
            jsonString = "$table:" + jsonString;
            jsonString = LuaDatabase.encrypt(jsonString);
            return prefs.putString(key, jsonString);
        }
        catch (Exception e)
        {
            Utils.printException(e);
        }
        return false;
    }

    public static Object get(String key){
        Object result = prefs.getObject(key);
        if(result instanceof String)
        {
            String stringValue = (String)result;
            stringValue = LuaDatabase.decrypt(stringValue);
            // The prefix is the only marker, so any decrypted string that starts with "$table:",
            // including one stored by putString, is parsed back as JSON.
            if (stringValue.startsWith("$table:")) {
                stringValue = stringValue.substring("$table:".length());
                result = LuaJson.objectFromJSON(stringValue);
            }else{
                result = stringValue;
            }
        }
        return result;
    }

    public static boolean del(String key){
        return prefs.remove(key);
    }

}
