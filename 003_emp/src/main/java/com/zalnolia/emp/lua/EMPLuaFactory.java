/*
 * Keeps every live EMPLua in a static list whose index is its Lua id. New states take the first
 * empty slot, and removal leaves a null so later ids do not shift. All methods lock on the class.
 */
package com.zalnolia.emp.lua;

import com.zalnolia.emp.render.EMPRender;

import java.util.ArrayList;
import java.util.List;

public final class EMPLuaFactory {

    /**
     * The raw list holds EMPLua or null. Index i always holds the state opened with id i.
     */
    private static final List luaList = new ArrayList();

    private EMPLuaFactory() {
    }

    public static synchronized EMPLua newEMPLua(EMPRender render) {
        int luaID = findFreeIndex();
        EMPLua empLua = new EMPLua(luaID, render);
        // Reuse a freed slot so the index stays equal to the lua id
        if (luaID < luaList.size()) {
            luaList.set(luaID, empLua);
        } else {
            // When no slot is free, luaID equals the size, so add appends.
            luaList.add(luaID, empLua);
        }
        return empLua;
    }

    public static synchronized EMPLua getEMPLua(int luaID) {
        EMPLua empLua = null;
        // Out-of-range ids and removed ids both yield null.
        if (luaID >= 0 && luaID < luaList.size()) {
            empLua = (EMPLua) luaList.get(luaID);
        }
        return empLua;
    }

    public static synchronized void removeEMPLua(int luaID) {
        if (luaID >= 0 && luaID < luaList.size()) {
            luaList.set(luaID, null);
        }
    }

    /**
     * Returns the first null index, or the size when none is null. For example, [a, null, c] gives
     * 1 and [a, b] gives 2.
     */
    private static synchronized int findFreeIndex() {
        int i = 0;
        int len = luaList.size();
        for (i = 0; i < len; i++) {
            if (luaList.get(i) == null) {
                break;
            }
        }
        return i;
    }
}
