/*
 * Converts between JSON text and CLEntity tables using Gson's JsonParser and the JsonConverter
 * helper. Malformed JSON is logged and gives null. Only JsonSyntaxException is caught, so other
 * failures, such as the CLEntity cast on the parsed root, reach the caller.
 */
package com.zalnolia.emp.lua;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.zalnolia.emp.JsonConverter;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.tool.Utils;

public class LuaJson
{
    public static CLEntity objectFromJSON(String content)
    {
        JsonParser parser = new JsonParser();
        CLEntity result = null;
        try
        {
            JsonElement rootElement = parser.parse(content);
            result = (CLEntity) JsonConverter.toEntity(rootElement);
        }
        catch (JsonSyntaxException e)
        {
            result = null;
            Utils.printException(e);
        }
        return result;
    }

    public static String jsonFromObject(CLEntity entity)
    {
        return JsonConverter.toJson(entity);
    }
}
