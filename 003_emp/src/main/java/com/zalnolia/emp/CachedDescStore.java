package com.zalnolia.emp;

import android.content.Context;

import com.zalnolia.emp.tool.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带缓存的描述存储实现。
 * 在精简描述的基础上额外缓存按标识符保存的描述对象。
 */
public class CachedDescStore extends CompactDescStore {

	protected JSONObject extraDesc = null;
	
	/**
	 * 构造方法。
	 * 
	 * @param context 应用上下文。
	 * @param descLoader 离线存储加载器实例。
	 */
	public CachedDescStore(Context context, OfflineStore2 descLoader) {
		super(context, descLoader);
	}
	
	/**
	 * 添加额外的描述缓存。
	 * 
	 * @param who 标识符。
	 * @param desc 描述 JSON 对象。
	 */
	public synchronized void putExtraDesc(String who, JSONObject desc) {
		try {
			if(extraDesc == null) {
				extraDesc = new JSONObject();
			}
			// An entry for the same who replaces the earlier one.
			extraDesc.put(who, desc);
		} catch (JSONException e) {
			Utils.printException(e);
		}
	}
	
	/**
	 * 获取指定标识符的额外描述。
	 * 
	 * @param who 标识符。
	 * @return 描述 JSON 对象。
	 */
	public synchronized JSONObject getExtraDesc(String who) {
		try {
			// Returns null when nothing is stored for who.
			if(extraDesc == null || !extraDesc.has(who)) {
				return null;
			}
			return extraDesc.getJSONObject(who);
		} catch (JSONException e) {
			Utils.printException(e);
		}
		return null;
	}
}
