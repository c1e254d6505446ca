/*
 * Keeps three JSON descriptors in memory (client, option and option-server) and loads each from
 * descLoader's singleStore at construction. If a stored object is wrapped in "resources", only the
 * inner object is kept and descType is set to 0. The put and remove helpers change only the
 * in-memory objects, and nothing is persisted until a save method calls saveSingleRecord.
 * applyClientDesc, applyDescFlag and getDescSnapshot are hooks that do nothing or return null
 * here, for subclasses to override. loadOfflineDescs replaces the descriptors from an
 * "emp_offstore_offline" EncryptedPreferences and then clears that source.
 */
package com.zalnolia.emp;

import android.content.Context;

import com.zalnolia.emp.tool.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述文件解析基类。
 * 管理 client.desc（客户端资源描述）、option.desc（可选资源描述）和 option_server.desc
 * （服务器返回的可选资源描述）三种描述文件的加载、解析、增删改查和持久化。
 */
public class DescStore {

	protected Context context;
	public OfflineStore2 descLoader;

	/**
	 * Each descriptor is both read and saved under these keys.
	 */
	private final String clientDescKey = "client.desc";
	private final String optionDescKey = "option.desc";
	private final String optionServerDescKey = "option_server.desc";

	// 描述资源类型client.desc与option.desc是否有最外层 0是外层 1是内层
	private float descType = 1.0F;

	/**
	 * These fields are public because OfflineUpdater reads clientDesc and optionDesc directly.
	 */
	public JSONObject clientDesc;
	public JSONObject optionDesc;
	public JSONObject optionServerDesc;

	/**
	 * 构造方法。
	 * 
	 * @param context 应用上下文。
	 * @param descLoader 离线存储加载器实例。
	 */
	public DescStore(Context context, OfflineStore2 descLoader) {
		this.context = context;
		this.descLoader = descLoader;
		try {
			// The fields start as null, so each of these branches runs during construction.
			if (clientDesc == null) {
				clientDesc = this.descLoader.readRevJson(clientDescKey, this.descLoader.singleStore);
				// Once any of the three is unwrapped, descType stays 0; nothing here sets it back
				// to 1.
				if (clientDesc.has("resources")) {
					clientDesc = clientDesc.getJSONObject("resources");
					descType = 0.0F;
				}
			}
			if (optionDesc == null) {
				optionDesc = this.descLoader.readRevJson(optionDescKey, this.descLoader.singleStore);
				if (optionDesc.has("resources")) {
					optionDesc = optionDesc.getJSONObject("resources");
					descType = 0.0F;
				}
			}
			if (optionServerDesc == null) {
				optionServerDesc = this.descLoader.readRevJson(optionServerDescKey, this.descLoader.singleStore);
				if (optionServerDesc.has("resources")) {
					optionServerDesc = optionServerDesc.getJSONObject("resources");
					descType = 0.0F;
				}
			}
		} catch (JSONException e) {
			// A JSONException in one descriptor stops the loading, and any descriptor after it
			// stays null.
			Utils.printException(e);
		}
	}

	/**
	 * 判断 client.desc 中是否包含指定的 key。
	 * 
	 * @param key 资源 key。
	 * @return 包含返回 true。
	 */
	public boolean hasClientKey(String key) {
		return clientDesc.has(key);
	}

	/**
	 * 判断 option.desc 中是否包含指定的 key。
	 * 
	 * @param key 资源 key。
	 * @return 包含返回 true。
	 */
	public boolean hasOptionKey(String key) {
		return optionDesc.has(key);
	}

	/**
	 * 保存客户端描述信息到Sharedpreferences中
	 * 
	 * @return 保存状态
	 */
	public boolean saveClientDesc() {
		// What gets saved is the in-memory object, which is the unwrapped inner object when the
		// stored copy had "resources".
		return descLoader.saveSingleRecord(clientDescKey, clientDesc);
	}

	/**
	 * 直接保存客户端投放文本json到Sharedpreferences中
	 * 
	 * @param json
	 *            传入的已格式好的文本
	 * @return 保存状态
	 */
	public boolean saveClientDescText(String json) {
		try {
			// The text is parsed and stored, but clientDesc in memory is not changed. Text that
			// cannot be parsed returns false.
			JSONObject texts = new JSONObject(json);
			return descLoader.saveSingleRecord(clientDescKey, texts);
		} catch (JSONException e) {
			Utils.printException(e);
		}
		return false;
	}

	/**
	 * 将option描述文件保存到Sharedpreferences中
	 * 
	 * @return 保存状态
	 */
	public boolean saveOptionDesc() {
		return descLoader.saveSingleRecord(optionDescKey, optionDesc);
	}
	
	/**
	 * 直接保存option投放文本json到Sharedpreferences中
	 * 
	 * @param json
	 *            传入的已格式好的文本
	 * @return 保存状态
	 */
	public boolean saveOptionDescText(String json) {
		try {
			JSONObject texts = new JSONObject(json);
			return descLoader.saveSingleRecord(optionDescKey, texts);
		} catch (JSONException e) {
			Utils.printException(e);
		}
		return false;
	}
	
	/**
	 * 保存服务器下发的可选资源描述信息到Sharedpreferences中
	 * 
	 * @return 保存状态
	 */

	public boolean saveOptionServerDesc() {
		return descLoader.saveSingleRecord(optionServerDescKey, optionServerDesc);
	}

	/**
	 * 保存服务器下发的可选资源文本json到Sharedpreferences中
	 * 
	 * @param json
	 *            传入的已格式好的文本
	 * @return 保存状态
	 */
	public boolean saveOptionServerDescText(String json) {
		try {
			JSONObject texts = new JSONObject(json);
			return descLoader.saveSingleRecord(optionServerDescKey, texts);
		} catch (JSONException e) {
			Utils.printException(e);
		}
		return false;
	}

	/**
	 * 获取客户端描述中session的值
	 * 
	 * @return 投放的session值
	 */
	public String getClientSession() {
		try {
			// getString throws when "s" is missing, so a missing session comes back as "".
			return clientDesc.getString("s");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getOptionServerSession() {
		try {
			return optionServerDesc.getString("s");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * 获取客户端保存的默认静态资源是否含有最外层resources
	 * 
	 * @return true:client.desc json含有resources字段 false:client.desc json没含有resources字段
	 */
	public boolean hasClientResources() {
		try {
			// This reads the persisted copy rather than clientDesc, so it still sees a "resources"
			// wrapper that the constructor removed in memory. A NullPointerException here, such as
			// from a null read, gives false.
			JSONObject temp = descLoader.readRevJson(clientDescKey, descLoader.singleStore);
			if(!temp.has("resources")) {
				return false;
			}
			return true;
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * 转换客户端描述文件并保存
	 */
	public void reloadClientDesc() {
		// The subclass conversion runs in place before saving. In this base class the conversion
		// does nothing, so only the save happens.
		applyClientDesc(clientDesc);
		saveClientDesc();
	}

	/**
	 * 转换可选资源描述文件并保存
	 */
	public void reloadOptionDesc() {
		// The option descriptor goes through the same applyClientDesc conversion as the client
		// one.
		applyClientDesc(optionDesc);
		saveOptionDesc();
	}

	public synchronized void applyClientDesc(JSONObject json) {
	}

	/**
	 * 直接设置ClientDesc
	 */
	public synchronized void setClientDesc(JSONObject json) {
		// The reference is replaced without saving, so the caller's object is now shared with this
		// store.
		clientDesc = json;
	}

	/**
	 * 设置ClientDesc并保存
	 */
	public synchronized void setClientDescAndSave(JSONObject json) {
		clientDesc = json;
		saveClientDesc();
	}

	/**
	 * 设置OptionServerDesc并保存
	 */
	public synchronized void setOptionServerDescAndSave(JSONObject json) {
		optionServerDesc = json;
		saveOptionServerDesc();
	}

	/**
	 * 删除客户端资源
	 * 
	 * @param key
	 *            需要删除的资源名称
	 */
	public void removeClientKey(String key) {
		removeClientEntry(null, null, key);
	}

	/**
	 * 删除客户端描述中的条目
	 */
	public synchronized void removeClientEntry(String first, String zipkey,
											   String hkey) {
		try {
			// The entry to remove is found by depth. With first set, hkey is removed from
			// clientDesc[first][zipkey]. With only zipkey set, it is removed from
			// clientDesc[zipkey]. Otherwise it is removed from the top level. For example,
			// ("a.zip","desc","x.html") removes x.html from a.zip's desc object. A missing level
			// is logged and nothing is removed.
			if (!Utils.isEmpty(first)) {
				clientDesc.getJSONObject(first).getJSONObject(zipkey).remove(hkey);
			} else if (!Utils.isEmpty(zipkey)) {
				clientDesc.getJSONObject(zipkey).remove(hkey);
			} else {
				clientDesc.remove(hkey);
			}
		} catch (JSONException e) {
			Utils.printException(e);
		}
	}

	/**
	 * 删除服务器保存的默认可选资源
	 * 
	 * @param key
	 *            需要删除的资源名称
	 */
	public void removeOptionKey(String key) {
		removeOptionEntry(null, null, key);
	}

	public synchronized void removeOptionEntry(String zipkey,
												  String hkey, String key) {
		try {
			// This works like removeClientEntry with the parameters shifted: zipkey and hkey pick
			// the nested objects, and key is what gets removed.
			if (!Utils.isEmpty(zipkey)) {
				optionDesc.getJSONObject(zipkey).getJSONObject(hkey).remove(key);
			} else if (!Utils.isEmpty(hkey)) {
				optionDesc.getJSONObject(hkey).remove(key);
			} else {
				optionDesc.remove(key);
			}
		} catch (JSONException e) {
			Utils.printException(e);
		}
	}

	public synchronized void putOptionServerValue(String key,
											   String value) {
		try {
			optionServerDesc.put(key, value);
		} catch (JSONException e) {
			Utils.printException(e);
		}
	}

	public synchronized void putOptionObject(String key, JSONObject json) {
		try {
			optionDesc.put(key, json);
		} catch (JSONException e) {
			Utils.printException(e);
		}
	}

	public void putOptionValue(String key, String revision) {
		putOptionValueAt(null, null, key, revision);
	}

	public void putOptionValueIn(String zipkey, String hkey, String revision) {
		putOptionValueAt(null, zipkey, hkey, revision);
	}

	/**
	 * An example: putOptionValueAt(null,"a.zip","rev","") sets optionDesc["a.zip"]["rev"] to "".
	 * Any exception, such as a missing "a.zip" object, is logged and nothing is written.
	 */
	public synchronized void putOptionValueAt(String first, String zip, String h, String revision) {
		try {
			if(!Utils.isEmpty(first)) {
				optionDesc.getJSONObject(first).getJSONObject(zip).put(h, revision);
			} else if(!Utils.isEmpty(zip)) {
				optionDesc.getJSONObject(zip).put(h, revision);
			} else {
				optionDesc.put(h, revision);
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	public void putClientValue(String key, String revision) {
		// putClientValue passes through putClientValueIn to putClientValueAt with both outer keys
		// null, so the value is written at the top level.
		putClientValueIn(null, key, revision);
	}

	public void putClientValueIn(String zipkey, String hkey, String revision) {
		putClientValueAt(null, zipkey, hkey, revision);
	}

	public synchronized void putClientValueAt(String first, String zip, String h, String revision) {
		try {
			if(!Utils.isEmpty(first)) {
				clientDesc.getJSONObject(first).getJSONObject(zip).put(h, revision);
			} else if(!Utils.isEmpty(zip)) {
				clientDesc.getJSONObject(zip).put(h, revision);
			} else {
				clientDesc.put(h, revision);
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

    public void putClientObject(String key, JSONObject json) {
		putClientObjectAt(null, key, json);
	}

	public synchronized void putClientObjectAt(String zipkey, String key, JSONObject json) {
		try {
			// With a non-empty zipkey the object goes inside that existing entry; otherwise it
			// replaces the top-level key.
			if (!Utils.isEmpty(zipkey)) {
				clientDesc.getJSONObject(zipkey).put(key, json);
			} else {
				clientDesc.put(key, json);
			}
		} catch (JSONException e) {
			Utils.printException(e);
		}
	}

	/**
	 * 判断描述文件中是否以{框起来，多层资源是第0层，单层资源是第1层
	 * 
	 * @param json
	 *            需要判断的json文件
	 */
	public float resolveDescType(JSONObject json) {
		// This returns -1 for null, 0 for an object wrapped in "resources", and 1 otherwise. It
		// does not update the descType field.
		if (json != null) {
			if (json.has("resources")) {
				return 0.0F;
			}
			return 1.0F;
			
		}
		return -1.0F;
	}

	/**
	 * 转换内存中描述的格式，基类不做处理
	 */
	public synchronized void applyDescFlag(boolean isOption) {
	}

	public String getDescSnapshot() {
		return null;
	}

	/**
	 * 获取描述文件类型
	 * 
	 * @return descType
	 */
	public float getDescType() {
		return descType;
	}

	public void loadOfflineDescs() {
		try {
			// Each descriptor is replaced only when its stored payload is non-empty, and it is
			// unwrapped the same way as in the constructor. clearAll runs only after all three
			// have parsed, so a JSONException leaves the source data in place.
			EncryptedPreferences source = new EncryptedPreferences(context, "emp_offstore_offline");
			String preClientDesc = descLoader.readPayload(clientDescKey, source);
			if (!Utils.isEmpty(preClientDesc)) {
				clientDesc = new JSONObject(preClientDesc);
				if (clientDesc.has("resources")) {
					clientDesc = clientDesc.getJSONObject("resources");
					descType = 0.0F;
				}
			}
			String preOptionDesc = descLoader.readPayload(optionDescKey, source);
			if (!Utils.isEmpty(preOptionDesc)) {
				optionDesc = new JSONObject(preOptionDesc);
				if (optionDesc.has("resources")) {
					optionDesc = optionDesc.getJSONObject("resources");
					descType = 0.0F;
				}
			}
			String preOptionServerDesc = descLoader.readPayload(optionServerDescKey, source);
			if (!Utils.isEmpty(preOptionServerDesc)) {
				optionServerDesc = new JSONObject(preOptionServerDesc);
				if (optionServerDesc.has("resources")) {
					optionServerDesc = optionServerDesc.getJSONObject("resources");
					descType = 0.0F;
				}
			}
			source.clearAll();
		} catch (JSONException e) {
			Utils.printException(e);
		}
	}
}
