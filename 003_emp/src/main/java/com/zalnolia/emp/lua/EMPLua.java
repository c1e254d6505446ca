package com.zalnolia.emp.lua;

import com.zalnolia.emp.BufferEntry;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.lua.java.CLua;
import com.zalnolia.emp.lua.java.CLuaJava;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.util.List;

public class EMPLua {

    private CLua luaState = null;
    private EMPRender render = null;
    private EMPLua parent = null;

    protected EMPLua(int id, EMPRender render) {
        this.render = render;
        luaState = open();
        openLib(luaState, id);
    }

    public void onDestroy() {
    }

    public EMPRender getEMPRender() {
        return render;
    }

    public CLua getCLua() {
        return luaState;
    }

    public int addJavaInterface(String luaInterfaceName,
            Object javaInterfaceObject) {
        if (Utils.isEmpty(luaInterfaceName) || javaInterfaceObject == null) {
            return 0;
        }
        CLuaJava.addJavaObject(javaInterfaceObject);
        return addJavaInterface(luaState, luaInterfaceName, javaInterfaceObject);
    }

    public synchronized String loadBuffer(Object array) {
        if (array == null) {
            return null;
        }
        String errorMessage = null;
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
                    if (!Utils.isEmpty(errorMessage)) {
                        render.errorAlert(errorMessage);
                    }
                }
            }
            bufferedList.clear();
            bufferedList = null;
            object = null;
            bytes = null;
        } else if (array instanceof String) {
            errorMessage = loadString((String) array);
        }
        return errorMessage;
    }

    public synchronized String loadString(String value) {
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
        if (entity instanceof CLEntity) {
            return (CLEntity) entity;
        }
        if (entity instanceof String && !Utils.isEmpty((String) entity)) {
            String errorMessage = (String) entity;
            render.errorAlert(errorMessage);
        }
        return null;
    }

    public synchronized void callback(int callbackId, Object... values) {
        String errorMessage = callback(luaState, callbackId, values);
        if (!Utils.isEmpty(errorMessage)) {
            render.errorAlert(errorMessage);
        }
    }

    public synchronized void callbackAndDispose(int callbackId,
            Object... values) {
        String errorMessage = callback(luaState, callbackId, values);
        disposeCallback(callbackId);
        if (!Utils.isEmpty(errorMessage)) {
            render.errorAlert(errorMessage);
        }
    }

    public synchronized void callbackTable(int callbackId, int arraySize,
            CLEntity values) {
        String errorMessage = callbackTable(luaState, callbackId, arraySize,
                values);
        if (!Utils.isEmpty(errorMessage)) {
            render.errorAlert(errorMessage);
        }
    }

    public synchronized void callbackTableAndDispose(int callbackId,
            int arraySize, CLEntity values) {
        String errorMessage = callbackTable(luaState, callbackId, arraySize,
                values);
        disposeCallback(callbackId);
        if (!Utils.isEmpty(errorMessage)) {
            render.errorAlert(errorMessage);
        }
    }

    public synchronized void disposeCallback(int callbackId) {
        disposeCallback(luaState, callbackId);
    }

    public synchronized void gc() {
        gc(luaState);
    }

    static {
        System.loadLibrary("luajava");
    }

    private native CLua open();

    private native void openLib(CLua clua, int id);

    private native int addJavaInterface(CLua clua, String key, Object value);

    private native String doBuffer(CLua clua, String key, byte[] value);

    private native String doString(CLua clua, String value);

    public String doSLTParser(String value, int mode) {
        String errorMessage = doSLTParser(luaState, value, mode);
        int failCount = 0;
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

    private native String doSLTParser(CLua clua, String value, int mode);

    private native Object doMethods(CLua clua, String value, Object[] args);

    private native String callback(CLua clua, int value, Object[] args);

    private native String callbackTable(CLua clua, int value, int arraySize,
            CLEntity values);

    private native void disposeCallback(CLua clua, int value);

    private native void gc(CLua clua);
}
