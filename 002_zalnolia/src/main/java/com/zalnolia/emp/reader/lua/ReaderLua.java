package com.zalnolia.emp.reader.lua;

import com.zalnolia.emp.lua.java.CLua;
import com.zalnolia.emp.lua.java.LuaBridge;

public class ReaderLua {

    /**
     * Library name under which the reader functions are exposed to Lua.
     */
    public static final String READER_LIB = "empreader";

    /**
     * Registers the reader library with the given Lua state: open(path) bound to
     * LuaWindow.open (the state's Lua index is injected).
     */
    public static void addLua(CLua lua) {
        LuaBridge.addLibrary(lua, READER_LIB, LuaWindow.class, "open:0");
    }
}
