/*
 * Scopes offline updating to one named app group. When the given name differs from the configured
 * app name, the constructor swaps in a per-app resource cache and per-app resource directories.
 * The offline, h5 and offline.json paths always get the name. Both request builders call the
 * parent with null. They then append "from" with the app name and, when present, the caller's
 * escaped "info" value.
 */
package com.zalnolia.emp;

import android.app.Activity;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;

/**
 * 用于提供单独的App组离线更新过程
 */

public class AppOfflineSession extends H5OfflineLoader {

	/**
	 * Starts as the configured app name; the constructor compares the argument against this
	 * default to decide whether per-app cache and resource directories are needed.
	 */
	private String appName = EMPConfig.newInstance().getAppName();

	public AppOfflineSession(Activity act, EMPRender render, String appName) {
		// init must run before anything else because it sets resourceCache, which the H5Descriptor
		// below receives unless the block that follows replaces it.
		init(act, render);
		// 初始化App信息
		// 修改offline-组资源缓存目录
		if (!this.appName.equals(appName)) {
			this.appName = appName;
			this.resourceCache = new OfflineStore2(act, this.appName);
			offlineResourceDir = "offline-resources/" + this.appName + "/";
			pluginResourceDir = "plug-in-resources/" + this.appName + "/";
			h5ResourceDir = "h5-resources/" + this.appName + "/";
		}
		// Set regardless of the name check, so with appName "demo" these become "offline/demo/",
		// "offline/demo/h5/" and "offline/demo/offline.json".
		offlineDir = "offline/" + this.appName + "/";
		h5Dir = offlineDir + "h5/";
		offlineJsonFile = offlineDir + "offline.json";

		// Built after the possible cache swap so the descriptor works on the per-app cache;
		// offlineStore and h5Storage then name the same object.
		h5Storage = new H5Descriptor(act, resourceCache);
		offlineStore = h5Storage;
	}

	/**
	 * 返回当前App名称
	 * 
	 * @return
	 */
	public String getAppName2() {
		return appName;
	}

	@Override
	public StringBuffer buildHashParams(HashMap params) {
		// The parent gets null instead of the caller's map, so "info" is added only here; appName
		// "demo" without an "info" key appends just "&from=demo".
		StringBuffer sb = super.buildHashParams(null);
		if (!Utils.isEmpty(appName)) {
			sb.append("&from=").append(appName);
		}
		// append "&info=" params
		String key = "info";
		if (null != params && params.containsKey(key)) {
			// The "info" value is cast to String, so a value of another type throws
			// ClassCastException.
			sb.append("&info=").append(
					Utils.escapeURIComponent((String) params.get(key)));
		}
		return sb;
	}

	@Override
	public StringBuffer buildVersionRequestBody(HashMap params) {
		// Same suffix as buildHashParams; the parent chain rewrites its own last "&" segment
		// before these are appended.
		StringBuffer sb = super.buildVersionRequestBody(null);
		if (!Utils.isEmpty(appName)) {
			sb.append("&from=").append(appName);
		}
		String key = "info";
		if (null != params && params.containsKey(key)) {
			sb.append("&info=").append(
					Utils.escapeURIComponent((String) params.get(key)));
		}
		return sb;
	}

}
