/*
 * Wraps one Lua state, identified by the id it was opened with, for the render that owns it.
 * Scripts enter through loadBuffer or loadString. Lua functions are called by name through
 * loadMethods, and Lua callbacks by numeric id through the callback methods. Every public entry
 * point forwards to LuaBridge with luaState and sends any non-empty error message to
 * render.errorAlert. onDestroy closes the state, after which no other method should be called.
 */
package com.zalnolia.emp.lua;

import com.zalnolia.emp.BufferEntry;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.lua.java.CLua;
import com.zalnolia.emp.lua.java.CLuaJava;
import com.zalnolia.emp.lua.java.LuaBridge;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.util.List;

/**
 * One Lua state (LuaJ, through LuaBridge). Calls into the state are serialised by the bridge,
 * which, unlike a monitor here, also lets in the coroutine threads of the running call.
 */
public class EMPLua {

    private CLua luaState = null;
    private EMPRender render = null;
    private EMPLua parent = null;

    /**
     * Opening libraries with the id ties this state to the slot EMPLuaFactory assigns.
     */
    protected EMPLua(int id, EMPRender render) {
        this.render = render;
        luaState = open();
        openLib(luaState, id);
    }

    public void onDestroy() {
        LuaBridge.close(luaState);
    }

    public EMPRender getEMPRender() {
        return render;
    }

    public CLua getCLua() {
        return luaState;
    }

    /**
     * Returns 0 without registering anything when the name is empty or the object is null.
     * Otherwise the object is also added to CLuaJava before being bound under the name.
     */
    public int addJavaInterface(String luaInterfaceName,
            Object javaInterfaceObject) {
        if (Utils.isEmpty(luaInterfaceName) || javaInterfaceObject == null) {
            return 0;
        }
        CLuaJava.addJavaObject(javaInterfaceObject);
        return addJavaInterface(luaState, luaInterfaceName, javaInterfaceObject);
    }

    public String loadBuffer(Object array) {
        if (array == null) {
            return null;
        }
        String errorMessage = null;
        // A list is treated as BufferEntry items run in order. Entries with null or empty buffers
        // are skipped.
        if (array instanceof List) {
            @SuppressWarnings("unchecked")
            List<BufferEntry> bufferedList = (List<BufferEntry>) array;
            int count = bufferedList.size();
            Object object = null;
            byte[] bytes = null;
            for (int i = 0; i < count; i++) {
                object = bufferedList.get(i);
                String key = ((BufferEntry) object).name;
                bytes = ((BufferEntry) object).buffer;
                if (bytes != null && bytes.length > 0) {
                    errorMessage = doBuffer(luaState, key, bytes);
                    // Each failing entry is alerted separately, but only the last entry's result
                    // is returned. For example, if entry 1 fails and entry 2 succeeds, the return
                    // value is entry 2's result.
                    if (!Utils.isEmpty(errorMessage)) {
                        render.errorAlert(errorMessage);
                    }
                }
            }
            // The caller's list is emptied after the run.
            bufferedList.clear();
            bufferedList = null;
            object = null;
            bytes = null;
        } else if (array instanceof String) {
            errorMessage = loadString((String) array);
        }
        return errorMessage;
    }

    public String loadString(String value) {
        if (Utils.isEmpty(value)) {
            return null;
        }
        String errorMessage = doString(luaState, value);
        if (!Utils.isEmpty(errorMessage)) {
            render.errorAlert(errorMessage);
        }
        return errorMessage;
    }

    public CLEntity loadMethods(String methodName, Object[] args) {
        Object entity = doMethods(luaState, methodName, args);
        // A CLEntity is the method's result, while a String carries an error. Either kind of
        // error, or an empty result, returns null.
        if (entity instanceof CLEntity) {
            return (CLEntity) entity;
        }
        if (entity instanceof String && !Utils.isEmpty((String) entity)) {
            String errorMessage = (String) entity;
            render.errorAlert(errorMessage);
        }
        return null;
    }

    public void callback(int callbackId, Object... values) {
        String errorMessage = callback(luaState, callbackId, values);
        if (!Utils.isEmpty(errorMessage)) {
            render.errorAlert(errorMessage);
        }
    }

    public void callbackAndDispose(int callbackId,
            Object... values) {
        String errorMessage = callback(luaState, callbackId, values);
        // The callback is disposed even when the call failed, so the id cannot be reused
        // afterwards.
        disposeCallback(callbackId);
        if (!Utils.isEmpty(errorMessage)) {
            render.errorAlert(errorMessage);
        }
    }

    public void callbackTable(int callbackId, int arraySize,
            CLEntity values) {
        String errorMessage = callbackTable(luaState, callbackId, arraySize,
                values);
        if (!Utils.isEmpty(errorMessage)) {
            render.errorAlert(errorMessage);
        }
    }

    public void callbackTableAndDispose(int callbackId,
            int arraySize, CLEntity values) {
        String errorMessage = callbackTable(luaState, callbackId, arraySize,
                values);
        // As in callbackAndDispose, disposal happens before the error alert.
        disposeCallback(callbackId);
        if (!Utils.isEmpty(errorMessage)) {
            render.errorAlert(errorMessage);
        }
    }

    public void disposeCallback(int callbackId) {
        disposeCallback(luaState, callbackId);
    }

    public void gc() {
        gc(luaState);
    }

    private CLua open() {
        return LuaBridge.open();
    }

    private void openLib(CLua clua, int id) {
        LuaBridge.openLib(clua, id);
    }

    private int addJavaInterface(CLua clua, String key, Object value) {
        return LuaBridge.addJavaInterface(clua, key, value);
    }

    private String doBuffer(CLua clua, String key, byte[] value) {
        return LuaBridge.doBuffer(clua, key, value);
    }

    private String doString(CLua clua, String value) {
        return LuaBridge.doString(clua, value);
    }

    public String doSLTParser(String value, int mode) {
        String errorMessage = doSLTParser(luaState, value, mode);
        int failCount = 0;
        // The parser is called again while its result is empty, at most twice more, so it runs up
        // to three times. A final null is returned as "".
        while (Utils.isEmpty(errorMessage) && failCount < 2) {
            ++failCount;
            Utils.printLog(null, "slt解析进行了" + failCount + "次重试。");
            errorMessage = doSLTParser(luaState, value, mode);
        }
        if (errorMessage == null) {
            errorMessage = "";
        }
        return errorMessage;
    }

    private String doSLTParser(CLua clua, String value, int mode) {
        return LuaBridge.doSLTParser(clua, value, mode);
    }

    private Object doMethods(CLua clua, String value, Object[] args) {
        return LuaBridge.doMethods(clua, value, args);
    }

    private String callback(CLua clua, int value, Object[] args) {
        return LuaBridge.callback(clua, value, args);
    }

    private String callbackTable(CLua clua, int value, int arraySize,
            CLEntity values) {
        return LuaBridge.callbackTable(clua, value, arraySize, values);
    }

    private void disposeCallback(CLua clua, int value) {
        LuaBridge.disposeCallback(clua, value);
    }

    private void gc(CLua clua) {
        LuaBridge.gc(clua);
    }
}
