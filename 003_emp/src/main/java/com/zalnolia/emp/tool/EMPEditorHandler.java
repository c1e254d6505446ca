package com.zalnolia.emp.tool;

import java.util.Map;

/**
 * Implemented by the host to forward events and logs to the editor. Registered through
 * EMPConfig.setEditorHandler.
 */
public abstract class EMPEditorHandler {
 
	
	/**
	 * A public mutable flag with no accessor; implementations read it directly.
	 */
	public  boolean mUseNewProtocol=false;

	
	
	/**
	 * 向编辑器发送事件消息
	 *  
	 * @param event_s
	 * @param paras
	 */
	public abstract void sendMessage(String event_s,Map paras);

	/**
	 * 传输所有的lua日志
	 * @param log
	 */
	public abstract void sendLog(String log); 
	/**
	 * 向编辑器发送事件及相关数据
	 * 	
	 * @param event
	 * @param param
	 * @param lua_datas
	 * @param layout_datas
	 * @param bin_datas
	 * @param controlAttrs
	 */
	public abstract void sendMessage(String event,String param,Map lua_datas,Map layout_datas,Map bin_datas,Map controlAttrs);
	
	 
	/**
	 * 返回客户端的所有事件的日志
	 * @param type
	 * @param info
	 */
	public abstract void sendLog(LogType type,String info);
	
    
	/**
	 * toString() returns a short code ("lua", "i", "w", "e") rather than the constant name. Code
	 * that formats these values gets the short code.
	 */
	public enum LogType {
        LUA(){
            @Override
            public String toString()
            {
                return("lua");
            }
        },
        LOG(){
            @Override
            public String toString()
            {
                return("i");
            }
        },
        WARNING(){
            @Override
            public String toString()
            {
                return("w");
            }
        },
        ERROR(){
            @Override
            public String toString()
            {
                return("e");
            }
        }
    }
}
