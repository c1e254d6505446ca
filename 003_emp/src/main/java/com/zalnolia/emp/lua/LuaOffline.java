/*
 * Static methods that expose offline-package operations to Lua, mostly by handing their arguments
 * to the shared AndroidResources.Offline object and returning its result. Some reshape Offline's
 * JSON into strings or CLEntity maps that Lua can read, and turn the escaped "\/" that
 * JSONObject.toString writes back into "/". Lua callbacks arrive as integer indices, and 0 means
 * no callback. The download task runs on the render's thread pool and reports through
 * callbackAndDispose, so each index is used once.
 */
package com.zalnolia.emp.lua;

import static com.zalnolia.emp.data.AndroidResources.Offline;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.lua.java.CLObjectType;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaOffline {
	/**
	 * 开启线程去更新离线文件
	 *
	 * @param l     lua对象索引
	 * @param index lua回调index
	 */

	public static void download(final int l, final int index) {
		// The task is queued on this Lua object's render, so the caller returns at once and the
		// work runs on the pool at EMPThreadPool.priorityLimit.
		EMPLua lua = EMPLuaFactory.getEMPLua(l);
		EMPRender render = lua.getEMPRender();
		render.runTask(new EMPThreadPool.Task(EMPThreadPool.priorityLimit) {
			@Override
			public void doRun() throws Exception {
				// The result of executeForResult is both stored through setUserData and sent to
				// Lua as the first callback value; the status is read only after it has been
				// stored.
				String title = Offline.executeForResult(null);
				Offline.setUserData(title, null);
				int status = Offline.getStatus(null);
				// With index 0 no callback is made, so the download still runs but Lua gets
				// nothing back.
				if (index != 0) {
					Object[] result = new Object[]{title, status};
					lua.callbackAndDispose(index, result);
				}
			}
		});
	}

	/**
	 * 强制更新离线文件
	 */

	public static void mustDownload() {
		Offline.setEntityData(null);
	}


	/**
	 * 通过url地址下载可选资源
	 *
	 * @param name            文件名称
	 * @param url             文件下载地址
	 * @param l               lua对象索引
	 * @param finishingListen lua回调index
	 */

	public static void downfile(String name, String url, int l, int finishingListen) {
		EMPLua lua = EMPLuaFactory.getEMPLua(l);
		// Empty input never reaches Offline: the listener, if given, is called at once with false
		// and disposed.
		if (Utils.isEmpty(name) || Utils.isEmpty(url)) {
			if (finishingListen != 0) {
				lua.callbackAndDispose(finishingListen, false);
			}
			return;
		}
		// From here the listener index goes to Offline along with a null descriptor.
		Offline.downloadOptional(name, url, l, finishingListen, null);
	}

	/**
	 * 获取服务器描述中的可选资源描述
	 */

	public static String optDownloadJson() {
		String jsonStr = "";
		try {
			 JSONObject jsonObject = Offline.getAppInfo();
			 if(jsonObject != null){
				  // getString throws when the key is missing, and the catch below then leaves the
				  // result as "". If getAppInfo returns null, the result is also "".
				  jsonStr = jsonObject.getString("download_optional");
			 }
		} catch (Exception e) {
			Utils.printException(e);
		}
		// For example, a value stored as "res\/a.zip" is returned as "res/a.zip".
		jsonStr = jsonStr.replace("\\/", "/");   //解决JSONObject转化的字符串引用"／"会带有转移字符“\”
		return jsonStr;
	}


	/**
	 * 获取本地文件信息
	 */

	public static String optDownloadDescInLocal() {
		// Output has the form {"resources":<descriptors>}. With a null descriptor it becomes
		// {"resources":{}}, and a JSONException can leave the closing brace out.
		StringBuffer jsonStr = new StringBuffer("{\"resources\":");
		try {
			JSONObject desc = Offline.getManifest(null);
			if (desc != null) {
				String key = "";
				JSONObject temp = null;
				// Each manifest value must be an object, or getJSONObject throws. The three keys
				// are removed from those objects in place before the whole manifest is written
				// out.
				for (Iterator<String> it = desc.keys(); it.hasNext(); ) {
					key = (String) it.next();
					temp = desc.getJSONObject(key);
					if (temp.has("download_type")) {
						temp.remove("download_type");
					}
					if (temp.has("encrypt")) {
						temp.remove("encrypt");
					}
					if (temp.has("desc")) {
						temp.remove("desc");
					}
				}
				jsonStr.append(desc.toString());
			} else {
				jsonStr.append("{}");
			}
			jsonStr.append("}");
		} catch (JSONException e) {
			Utils.printException(e);
		}

		// Unescapes slashes as in optDownloadJson, so "a\/b" becomes "a/b".
		return jsonStr.toString().replace("\\/", "/");
	}

	/**
	 * 获取已下载的离线文件
	 */

	public static String optDownloadJsonInLocal() {
		StringBuffer jsonStr = new StringBuffer();
		try {
			JSONObject desc = Offline.getManifest(null);
			if (desc != null) {
				String key = "";
				JSONObject key_info = null;
				JSONObject newDesc = new JSONObject();
				for (Iterator<String> it = desc.keys(); it.hasNext(); ) {
					key = (String) it.next();
					key_info = desc.getJSONObject(key);
					// JSONObject.get throws if an entry has no "path", which ends the loop.
					// Nothing has been appended yet at that point, so the method returns "".
					Object path = key_info.get("path");
					Object parentPath = "";
					if (path != null) {
						parentPath = path;
					}
					// Each key maps only to its path. For example, {"a":{"path":"x\/y","r":"1"}}
					// becomes {"a":"x/y"}.
					newDesc.put(key, parentPath);
				}
				jsonStr.append(newDesc.toString());
			}
		} catch (JSONException e) {
			Utils.printException(e);
		}
		/**
		 * 解决换JSONObject转化的字符串引用"／"会带有转移字符“\”
		 */
		return jsonStr.toString().replace("\\/", "/");
	}

	/**
	 * 判断离线文件是否存在
	 *
	 * @param head 文件头部
	 * @param opt  未使用
	 */
	public static boolean checkOfflineFile(String head, String opt) {
		// The opt argument is ignored: the result is whatever Offline.addItem returns for head and
		// a null second argument.
		return Offline.addItem(head, null);
	}

	/**
	 * 获取服务器描述文件内容
	 *
	 */
	public static String getServerDesc() {
		String serverDesc = "";
		JSONObject object = Offline.getAppInfo();
		if (object != null)
			serverDesc = object.toString().replace("\\/", "/");
		return serverDesc;
	}
  
	/**
	 * 删除离线文件
	 *
	 * @param filePath 文件目录
	 */
	public static boolean remove(String filePath) {
		// Type 4 with no resource file; see removeByType for the other types used.
		return removeByType(filePath, 4, null);
	}

	/**
	 * 获取离线版本
	 */

	public static float version() {
		// LuaLocation.init sets this to 0 or 1 from its isHTTPOn argument.
		return EMPConfig.newInstance().getOfflineVersion();
	}

	/**
	 * 判断本地离线文件是否存在
	 *
	 * @param name         文件名
	 * @param resourceName 资源名
	 */
	public static boolean checkOfflineFileWithLocalH5(String name, String resourceName) {
		return Offline.removeItem(name, resourceName);
	}

	/**
	 * 判断检查离线文件是否存在于服务器描述文件，即需要更新的是否存在
	 *
	 * @param name         文件名
	 * @param resourceName 资源名
	 */
	public static boolean checkOfflineFileWithServerH5(String name, String resourceName) {
		return Offline.removeFile(name, resourceName);
	}

	/**
	 * 更新离线包资源的hash
	 */

	public static void update_hash(final int l, final int index, final CLEntity entity) {
		Offline.executeAsync(l, index, entity);
	}

	/**
	 * 更新离线包资源的描述
	 */

	public static void update_desc(final int l, final int index, final CLEntity entity) {
		Offline.executeAsyncForResult(l, index, entity);
	}

	/**
	 * 通过entity进行更新离线包资源
	 */
	public static void update_resource(final int l, CLEntity entity) {
		// A missing entity or key leaves the index at 0, the same "no callback" value used
		// elsewhere in this class.
		int processCallback = 0;
		int finishedCallback = 0;
		if (entity != null) {
			Object process = entity.get("processCallback");
			if (process != null) {
				processCallback = CLObjectType.toFunction(process);
			}
			Object finished = entity.get("finishedCallback");
			if (finished != null) {
				finishedCallback = CLObjectType.toFunction(finished);
			}
		}

		// The entity is passed on even when it is null, together with both callback indices.
		Offline.setCallbacks(l, processCallback, finishedCallback, entity);
	}


	/**
	 * 下载可选资源
	 */
	public static void downOptionalFile(int l, String optional, int succeedIndex, CLEntity desc) {
		// A name that is empty, or does not end in ".zip" exactly ("pack.ZIP" does not match), is
		// ignored without calling succeedIndex. downfile, by contrast, calls its listener back
		// with false.
		if (!Utils.isEmpty(optional)) {
			if (optional.endsWith(".zip")) //是ZIP文件才能下载
			{
				Offline.downloadOptional(optional, null, l, succeedIndex, desc);
			}
		}
	}

	/**
	 * 获得服务器的可选资源描述文件
	 */
	public static CLEntity getOptInfoInServer(String headerName) {
		JSONObject object = Offline.getConfig(headerName);
		return toResourceEntity(object);
	}

	/**
	 * 获得本地的可选资源描述文件
	 */
	public static CLEntity getOptInfoInLocal(String headerName) {
		JSONObject object = Offline.getManifest(headerName);
		return toLocalEntity(object);
	}

	/**
	 * 判断离线文件是否存在
	 *
	 * @param optional 可选资源标识
	 * @param filePath 文件的相对路径
	 */
	public static boolean checkOfflineFileWithLocal(String optional, String filePath) {
		// Unlike checkOfflineFile, this passes a real file path as the second argument to addItem.
		return Offline.addItem(optional, filePath);
	}

	public static boolean checkOfflineFileWithServer(String optional, String filePath) {
		return Offline.addFile(optional, filePath);
	}

	/**
	 * 删除可选资源文件
	 *
	 * @param optional 可选资源名
	 * @param filePath 文件目录
	 */
	public static boolean removeOptionalFile(String optional, String filePath) {
		return removeByType(optional, 2, filePath);
	}

	/**
	 * 获取指定文件的备注
	 */
	public static String commentOfFile(String optional, String headerName) {
		// An empty resource name returns null without asking Offline.
		if (Utils.isEmpty(optional)) return null;
		return Offline.getFileComment(optional, headerName);
	}

	/**
	 * 设置离线资源的读取目录
	 *
	 * @param optionalName 设置存放资源的目录
	 */
	public static void setResReadAppName(String optionalName) {
		Offline.setAppName(optionalName);
	}

	/**
	 * 将JSONObject描述文件转化为entity
	 *
	 * @param obj JSONObject对象
	 */
	private static CLEntity toResourceEntity(JSONObject obj) {
		CLEntity p = new CLEntity();
		if (obj != null) {
			try {
				String key = null;
				// Reads two levels: each object-valued top key holds entries whose "r" value is
				// stored under the inner key. For example, {"h":{"a":{"r":"1"}},"v":2} gives
				// a="1", and "v" is skipped. One JSONException stops the loop, but entries already
				// put are kept.
				for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
					key = it.next();
					Object object = obj.get(key);
					if (object instanceof JSONObject) //只处理JSONObject类型的值
					{
						String middleKey = null;
						for (Iterator<String> itM = obj.getJSONObject(key).keys(); itM.hasNext(); ) {
							middleKey = itM.next();
							//取出"r"字段的值
							p.put(middleKey, obj.getJSONObject(key).getJSONObject(middleKey).getString("r"));
						}
					}
				}

			} catch (JSONException e) {
				Utils.printException(e);
			}
		}
		return p;
	}

	/**
	 * 将JSONObject描述文件转化为entity
	 *
	 * @param obj JSONObject对象
	 */
	private static CLEntity toLocalEntity(JSONObject obj) {
		CLEntity p = new CLEntity();
		if (obj != null) {
			String key = null;
			// Reads a single level, key to that object's "r". Each key has its own try, so a bad
			// entry is logged and skipped while the other entries are still read.
			for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
				key = it.next();
				try {
					Object object = obj.get(key);
					if (object instanceof JSONObject) //只处理JSONObject类型的值
					{
						try {
							//取出"r"字段的值
							p.put(key, obj.getJSONObject(key).getString("r"));
						} catch (JSONException e) {
							Utils.printException(e);
						}
					}
				} catch (JSONException e) {
					Utils.printException(e);
				}
			}
		}
		return p;
	}

	/**
	 * 按指定的删除类型删除文件
	 *
	 * @param type 删除类型
	 */
	private static boolean removeByType(String filePath, int type, String resourceFile) {
		// Only the type selects the action; this class uses 1 (removeOfflineFile), 2
		// (removeOptionalFile) and 4 (remove).
		return Offline.downloadItem(filePath, type, resourceFile);
	}

	//获取需要更新的文件列表
	public static void getDownloadList() {
		// Same first two steps as download's task, but run on the calling thread, with no status
		// read and no callback.
		Offline.setUserData(Offline.executeForResult(null), null);
	}

	public static boolean removeOfflineFile(String filePath) {
		return removeByType(filePath, 1, null);
	}

}
