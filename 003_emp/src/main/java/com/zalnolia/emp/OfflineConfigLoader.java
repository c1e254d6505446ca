/*
 * Handles the "l" section of offline.json and the version reply. load reads the hash result, mode,
 * index and version from the server reply and saves the version in the option-server descriptor.
 * The request builders add the configured offline version. checkResourceState sorts keys into
 * three kinds: keys containing "/" are members of a zip group, keys ending in ".zip" are whole
 * groups whose "c" children are each checked, and other keys are single files. isComplete reads
 * revs from the cache and validate from the descriptor; a key passes only when its reader returns
 * content.
 */
package com.zalnolia.emp;

import android.app.Activity;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineConfigLoader extends OfflineResourceManager2 {

	/**
	 * 初始化方法，可供子类覆盖实现差异化初始化
	 * 
	 * @param act
	 * @param render
	 */
	@Override
	public void init(Activity act, EMPRender render) {
		super.init(act, render);
	}

	public OfflineConfigLoader() {
	}

	public OfflineConfigLoader(Activity act, EMPRender rd) {
		init(act, rd);
		// Replaces the store chosen by init; resolveFilePath, getResourceRef and remove cast
		// offlineStore to CachedDescStore and depend on this.
		offlineStore = new CachedDescStore(act, resourceCache);
	}

	/**
	 * 创建并返回hashparams，在父类参数后追加离线版本号。
	 * 
	 * @param params
	 * @return hashparams for current request.
	 */
	@Override
	public StringBuffer buildHashParams(HashMap params) {
		// The parent receives null, so the caller's map is not forwarded; the version is appended
		// after the parent's parameters.
		StringBuffer sb = super.buildHashParams(null);
		sb.append("&version=").append(config.getOfflineVersion());
		return sb;
	}

	@Override
	public StringBuffer buildVersionRequestBody(HashMap params) {
		StringBuffer sb = super.buildVersionRequestBody(null);
		// Everything from the last "&" on is replaced. A parent body "a=1&b=2" becomes
		// "a=1&version=" plus the offline version, so the parent body must contain an "&".
		int position = sb.lastIndexOf("&");
		sb = sb.replace(position, sb.length(), "&version="
				+ config.getOfflineVersion());
		return sb;
	}

	/**
	 * 解析版本描述数据
	 * 
	 * @param data
	 */
	@Override
	public void load(String data) {
		try {
			// An empty reply sets hash result 3 and leaves mode, index and version unchanged.
			if (Utils.isEmpty(data)) {
				this.setHashResult(3);
				return;
			}
			JSONObject verJson = new JSONObject(data);

			// Fields are set in order, so a JSONException on a later key keeps the values already
			// read; absent keys keep their previous values.
			if (verJson.has("m")) {
				this.setHashResult(verJson.getInt("m"));
			}
			if (verJson.has("t")) {
				this.resourceMode = verJson.getInt("t");
			}
			if (verJson.has("st")) {
				this.resourceIndex = verJson.getInt("st");
			}
			// Only "h" is persisted, and it is saved at once to the option-server descriptor.
			if (verJson.has("h")) {
				this.resourceVersion = verJson.getString("h");
				offlineStore.putOptionServerValue("h", resourceVersion);
				offlineStore.saveOptionServerDesc();
			}

		} catch (JSONException e) {
			Utils.printException(e);
		}
	}

	@Override
	public void remove(String action) {
		super.remove(action);
		try {
			// Copies the "l" section into the descriptor's extra data, which resolveFilePath and
			// getResourceRef search for revs.
			if (offlineJson != null && offlineJson.has("l")) {
				((CachedDescStore) offlineStore).putExtraDesc("l",offlineJson.getJSONObject("l"));
			}
		} catch (JSONException ex) {
			Utils.printException(ex);
		}
	}

	/**
	 * 返回资源的rev记录值, 输入无效时返回空字符串
	 * 
	 */
	@Override
	public String resolveFilePath(String rootPath, String externalURL) {
		String state = "";
		// Only keys containing "/" get a rev; when rootPath is empty, the group name is derived
		// from the key by toZipName.
		if (!Utils.isEmpty(externalURL) && externalURL.contains("/")) {
			if (Utils.isEmpty(rootPath)) {
				rootPath = ResourceHelper.toZipName(externalURL);
			}
			JSONObject object = ResourceHelper.findNestedJson(((CachedDescStore)offlineStore).getExtraDesc("l"), rootPath);
			// A found group yields the rev at c -> key -> "r", and any missing level leaves the
			// empty string. Only a group absent from "l" falls back to the cached plugin rev.
			if (object != null) {
				try {
					JSONObject entry = object.getJSONObject("c");
					state = entry.getJSONObject(externalURL).getString("r");
				} catch (JSONException ex) {
				}
			} else {
				state = this.resourceCache.getPluginRev(externalURL);
			}
		}
		return state;
	}

	/**
	 * 返回下级资源的rev记录值, 输入为空时返回空字符串
	 */
	private String getResourceRef(String key) {
		// Like resolveFilePath, but for single files: it reads "r" directly from the entry and
		// falls back to the cached single rev.
		String state = "";
		if (!Utils.isEmpty(key)) {
			JSONObject object = ResourceHelper.findNestedJson(((CachedDescStore)offlineStore).getExtraDesc("l"), key);
			if (object != null) {
				try {
					state = object.getString("r");
				} catch (JSONException ex) {
				}
			} else {
				state = this.resourceCache.getSingleRev(key);
			}
		}
		return state;
	}

	@Override
	public boolean isComplete(RetryableRequest request) {
		// Passes false, so revs come from the cache; validate passes true and uses descriptor
		// revs.
		return checkResourceState(request, false);
	}

	/**
	 * 判断具体资源是否本地存在，且内容无误
	 * 
	 * @param request
	 * @return false 需要下载新的资源文件
	 */
	@Override
	public boolean validate(RetryableRequest request) {
		return checkResourceState(request, true);
	}

	@SuppressWarnings({ "unchecked" })
	private boolean checkResourceState(RetryableRequest request, boolean isLocalDevice) {
		// A null request or empty key reports false.
		if (request == null || Utils.isEmpty(request.getKey())) {
			return false;
		}
		boolean result = false;
		String url = request.getKey();
		Iterator iterator = null;
		String rev = "";
		// A zip member's rev comes either from the descriptor, using the group's status from
		// getResourceStatus, or from the cached plugin rev.
		if (url.contains("/")) {
			GroupNode node = new GroupNode(url);
			String rootPath = ResourceHelper.toZipName(url);
			if (isLocalDevice) {
				int state = ResourceHelper.getResourceStatus(offlineStore, rootPath);
				rev = resolveResourcePath(rootPath, url,state);
			} else
				rev = this.resourceCache.getPluginRev(url);

			Object[] objects = readZipResource(node, rev, !isLocalDevice);
			if (objects != null) {
				if (objects[1] != null) {
					result = true;
				}
			}
		} else if (url.endsWith(".zip")) {
			try {
				JSONObject jsonObject = null;
				int resourceType = 4;
				if (offlineStore.hasClientKey(request.getKey())) {
					jsonObject = this.offlineStore.clientDesc;
					resourceType = 1;
				} else if (offlineStore.hasOptionKey(request.getKey())) {
					jsonObject = this.offlineStore.optionDesc;
					resourceType = 2;
				}
				if (null != jsonObject) {
					JSONObject groupJson = jsonObject.getJSONObject(request.getKey());
					// result starts true and the loop stops at the first child whose content is
					// null. A group without "c" counts as complete.
					if (groupJson.has("c")) {
						JSONObject group = groupJson.getJSONObject("c");
						result = true;
						for (iterator = group.keys(); iterator.hasNext();) {
							url = (String) iterator.next();
							if (isLocalDevice) {
								rev = resolveResourcePath(request.getKey(), url,
										resourceType);
							} else {
								rev = this.resourceCache.getPluginRev(url);
							}
							Object objects[] = readZipResource(new GroupNode(url), rev, !isLocalDevice);
							if (objects == null || objects[1] == null) {
								result = false;
								break;
							}
						}
					} else {
						result = true;
					}
				}
			} catch (JSONException ex) {
				Utils.printException(ex);
			}
		} else {
			// Any other key is a single file: its rev comes from getResourceRef or the cached
			// single rev, and it passes when readFileResource returns content.
			LeafNode node = new LeafNode(url);
			if (isLocalDevice) {
				rev = getResourceRef(url);
			} else {
				rev = this.resourceCache.getSingleRev(url);
			}
			Object objects[] = readFileResource(node, rev, !isLocalDevice);
			if (objects != null) {
				if (objects[1] != null)
					result = true;
			}
		}
		return result;
	}
}
