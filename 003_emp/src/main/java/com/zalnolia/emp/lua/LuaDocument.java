/*
 * Static entry points that Lua calls with a Lua state index to query and change the rendered
 * document. Each method finds the EMPRender for that index, takes its EMPDocument and delegates
 * one call. Element lookups return Metatable wrappers, the set/remove pairs install or clear a
 * document-wide focus, blur, change or click handler by listener id, and createElement builds a
 * new element. Only getElementsByName and createElement catch exceptions; the rest have no null
 * checks, so a missing render or document reaches the caller as a NullPointerException.
 */
package com.zalnolia.emp.lua;

import com.zalnolia.emp.dom.EMPDocument;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.lua.port.Metatable;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

public class LuaDocument
{
    public static Metatable[] getElementsByProperty(int luaIndex, CLEntity entity)
    {
        return EMPRender.get(luaIndex).getEMPDocument().getElementsByProperty(entity);
    }

    /**
     * Unlike the other lookups, a missing document gives null, and any exception (a missing
     * render, for instance) is logged and also gives null because elements is still unset.
     */
    public static Metatable[] getElementsByName(int luaIndex, String name)
    {
        Metatable[] elements = null;
        try
        {
            EMPDocument document = EMPRender.get(luaIndex).getEMPDocument();
            if (null == document)
            {
                return null;
            }
            elements = document.getElementsByName(name);
        }
        catch (Exception e)
        {
            Utils.printException(e);
        }
        return elements;
    }

    public static Metatable[] getElementsByTagName(int luaIndex, String name)
    {
        return EMPRender.get(luaIndex).getEMPDocument().getElementsByTagName(name);
    }

    /**
     * The class-name query is answered by the document's key lookup, not by a tag or name search.
     */
    public static Metatable[] getElementsByClassName(int luaIndex, String key)
    {
        return EMPRender.get(luaIndex).getEMPDocument().getElementsByKey(key);
    }

    public static Metatable getElementById(int luaIndex, String key)
    {
        return EMPRender.get(luaIndex).getEMPDocument().getElementById(key);
    }

    public static Metatable[] getAllEventElements(int luaIndex)
    {
        return EMPRender.get(luaIndex).getEMPDocument().getElementList();
    }

    public static Metatable[] getEventElementsByListener(int luaIndex, String eventName)
    {
        return EMPRender.get(luaIndex).getEMPDocument().getElementsWithEventHandler(eventName);
    }

    /**
     * Uses the document's name-attribute lookup, which is a separate call from the one
     * getElementsByName makes.
     */
    public static Metatable[] getEventElementsByName(int luaIndex, String name)
    {
        return EMPRender.get(luaIndex).getEMPDocument().getElementsByNameAttribute(name);
    }

    /**
     * Each set method replaces the document's handler of its kind with the given Lua listener id,
     * and its remove partner clears that handler.
     */
    public static void setOnFocusListener(int luaIndex, int listener)
    {
        EMPDocument document = EMPRender.get(luaIndex).getEMPDocument();

        document.setOnFocusHandler(listener);
    }

    public static void removeOnFocusListener(int luaIndex)
    {
        EMPDocument document = EMPRender.get(luaIndex).getEMPDocument();

        document.clearOnFocusHandler();
    }

    public static void setOnBlurListener(int luaIndex, int listener)
    {
        EMPDocument document = EMPRender.get(luaIndex).getEMPDocument();

        document.setOnBlurHandler(listener);
    }

    public static void removeOnBlurListener(int luaIndex)
    {
        EMPDocument document = EMPRender.get(luaIndex).getEMPDocument();

        document.clearOnBlurHandler();
    }

    public static void setOnChangeListener(int luaIndex, int listener)
    {
        EMPDocument document = EMPRender.get(luaIndex).getEMPDocument();

        document.setOnChangeHandler(listener);
    }

    public static void removeOnChangeListener(int luaIndex)
    {
        EMPDocument document = EMPRender.get(luaIndex).getEMPDocument();

        document.clearOnChangeHandler();
    }

    public static void setOnClickListener(int luaIndex, int listener)
    {
        EMPDocument document = EMPRender.get(luaIndex).getEMPDocument();

        document.setOnClickHandler(listener);
    }

    public static void removeOnClickListener(int luaIndex)
    {
        EMPDocument document = EMPRender.get(luaIndex).getEMPDocument();

        document.clearOnClickHandler();
    }

    /**
     * Copies every key/value pair of properties onto the new element as attributes, in index
     * order, then wraps the element in a LuaMetatable bound to the same render. Null properties
     * give an element with no attributes, and any exception is logged and gives null.
     */
    public static Metatable createElement(int luaIndex, String elementType, CLEntity properties)
    {
        Metatable result = null;
        try
        {
            EMPRender render = EMPRender.get(luaIndex);
            Element element = render.getEMPDocument().createElement(elementType, null);
            if (null != properties)
            {
                int size = properties.getSize();
                for (int index = 0; index < size; index++)
                {
                    // setAttribute overwrites, so when a key repeats, the value at the higher
                    // index wins.
                    element.setAttribute(properties.getKey(index), properties.getValue(index));
                }
            }
            result = LuaMetatable.getInstance(render, element);
        }
        catch (Exception e)
        {
            Utils.printException(e);
        }

        return result;
    }
}
