/*
 * Replaces a parent element's content with the given markup by handing it to the parent's own
 * render through setInnerHTML; any exception is logged and swallowed.
 */
package com.zalnolia.emp.lua;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

public class LuaEMP
{
    public static void tableLoading(LuaMetatable parent, String data)
    {

        try
        {
            EMPRender render = parent.getEMPRender();
            render.setInnerHTML(data, parent, true);
        }
        catch (Exception e)
        {
            Utils.printException(e);
        }
    }
}
