/*
 * Page history for a render, kept in the render's mCache string stack. add pushes a source, get
 * moves back or truncates and returns the new top, clear pops or empties the stack, and length
 * reports its size.
 */
package com.zalnolia.emp.lua;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.util.Stack;

public class LuaHistory
{
    public static String get(int index, int depth)
    {
        EMPRender render = EMPRender.get(index);
        return get(render, depth);
    }

    /**
     * A negative depth pops |depth| entries but never the last one, and returns null once only one
     * is left. With [a,b,c], -1 gives b, while -3 pops c and b, leaves [a] and returns null. A
     * positive depth truncates to that many entries: size 5 with depth 2 pops 3. Zero only peeks.
     */
    public static String get(EMPRender render, int depth)
    {
        Stack<String> stack = render.mCache;
        if (depth < 0)
        {
            depth = Math.abs(depth);
            for (int i = 0; i < depth; i++)
            {
                if (stack.size() > 1)
                {
                    stack.pop();
                }
                else
                {
                    return null;
                }
            }
        }
        else if (depth > 0)
        {
            int stackSize = stack.size();
            for (int i = stackSize; i > depth; i--)
            {
                stack.pop();
            }
        }

        if (stack.isEmpty())
        {
            return null;
        }
        else
        {
            return stack.peek();
        }
    }

    public static void add(int index, String src)
    {
        if (Utils.isEmpty(src))
        {
            return;
        }
        EMPRender.get(index).mCache.add(src);
    }

    /**
     * A depth from 1 to the stack size pops that many entries; zero, negative or oversized depths
     * empty the whole stack.
     */
    public static void clear(int index, int depth)
    {
        EMPRender render = EMPRender.get(index);
        int stackSize = render.mCache.size();
        if (depth > 0 && depth <= stackSize)
        {
            for (int i = 0; i < depth; i++)
            {
                render.mCache.pop();
            }
        }
        else
        {
            render.mCache.clear();
        }
    }

    public static int length(int index)
    {
        EMPRender render = EMPRender.get(index);
        Stack<String> stack = render.mCache;
        if (stack.isEmpty())
        {
            return 0;
        }
        else
        {
            return stack.size();
        }
    }
}
