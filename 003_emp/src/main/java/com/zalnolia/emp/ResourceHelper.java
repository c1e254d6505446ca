package com.zalnolia.emp;

import com.zalnolia.emp.tool.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源辅助类。
 * 提供与资源管理相关的工具方法。
 */

public class ResourceHelper {
	/**
	 * 根据 XML 模块文件的 file id 获取资源 ID。
	 * 
	 * @param xmlModuleFileId
	 *            XML 模块文件的 file id
	 * @return 资源 ID
	 */
	public static String toZipName(String xmlModuleFileId) {
		// For "mod/page.xml" this returns "mod.zip"; ids without "/" or empty ids are returned
		// unchanged.
		if (!Utils.isEmpty(xmlModuleFileId)
				&& xmlModuleFileId.contains("/")) {
			return xmlModuleFileId.substring(0, xmlModuleFileId.indexOf("/"))
					+ ".zip";
		}
		return xmlModuleFileId;
	}

	/**
	 * 根据指定ID查找嵌套的JSONObject。
	 * 
	 * @param json
	 *            json包
	 * @param targetKey
	 *            目标object的key
	 * @return 目标object的key包含的JSONObject。如果未找到，就返回null。
	 */
	public static JSONObject findNestedJson(JSONObject json, String targetKey) {
		// Only direct children are searched, one level deep; if several children hold targetKey,
		// the last one iterated wins.
		JSONObject targetObject = null;
		if (json != null && !Utils.isEmpty(targetKey)) {
			Iterator it = json.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				try {
					Object value = json.get(key);
					if (value instanceof JSONObject
							&& json.getJSONObject(key).has(targetKey)) {
						// getJSONObject throws when the value under targetKey is not an object;
						// the exception is logged and the search goes on.
						targetObject = json.getJSONObject(key).getJSONObject(
								targetKey);
					}
				} catch (JSONException e) {
					Utils.printException(e);
				}
			}
		}
		return targetObject;
	}
	
	/**
	 * 获取指定文件的类型。
	 * 
	 * @param descStore
	 *            Describe Store 实例对象。
	 * @param key
	 *            描述文件的 file id。
	 * @return 1 表示 hasClientKey 命中，2 表示 hasOptionKey 命中，4 表示未找到。
	 */
	public static int getResourceStatus(DescStore descStore, String key) {
		if (!Utils.isEmpty(key) && null != descStore) {
			// Client keys are checked first, so a key present in both stores reports 1.
			if (descStore.hasClientKey(key)) {
				return 1;
			}

			if (descStore.hasOptionKey(key)) {
				return 2;
			}
		}

		return 4;
	}
	
	/**
	 * 判断指定版本是否被支持。
	 * 
	 * @param version
	 *            版本号
	 * @return true 支持该版本；false 不支持
	 */
	public static boolean isSupportedVersion(float version) {
		// Exact float comparison; 2.1F matches only a value parsed to that same float.
		if (version == 0.0F || version == 1.0F
				|| version == 2.0F || version == 2.1F
				|| version == 3.0F) {
			return true;
		}

		return false;
	}
}
