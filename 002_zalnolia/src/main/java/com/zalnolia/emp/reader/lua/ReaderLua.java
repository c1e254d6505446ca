package com.zalnolia.emp.reader.lua;

import com.zalnolia.emp.lua.java.CLua;

public class ReaderLua {

    /**
     * Library name under which the reader functions are exposed to Lua.
     */
    public static final String READER_LIB = "empreader";

    /**
     * Registers the reader library with the given Lua state.
     */
    public static native void addLua(CLua lua);
}
