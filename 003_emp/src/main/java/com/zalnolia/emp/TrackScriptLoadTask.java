/*
 * Loads Lua tracking scripts for a page: first the shared mdap/default_track.lua if it can be
 * read, then the page's own track script. An empty page name skips both.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

public class TrackScriptLoadTask implements Runnable {
	private final String trackDir = "mdap/";
	private final String trackSuffix = "_track.lua";
	private final String defaultTrackScript = trackDir.concat("default")
			.concat(trackSuffix);

	private EMPLua lua =null;
	private String pageName = null;

	public TrackScriptLoadTask(EMPRender render, String pageName) {
		this.lua =  render.getEMPLua();
		this.pageName = pageName;
	}

	public void run() {
		if (Utils.isEmpty(pageName)) {
			return;
		}
		Utils.printLog("DoTrackScriptTask-run", "Thread " + Thread.currentThread().getId() + " : load default track script.");
		String defaultScript = AndroidResources.getInstance().readResFileToStr(defaultTrackScript);
		if (defaultScript != null) {
			lua.loadString(defaultScript);
		}
		
		// pageName must contain a dot: the last extension is dropped, so "home.xml" becomes
		// "mdap/home_track.lua", and without a dot substring throws.
		String pageTrackPath = trackDir.concat(pageName.substring(0, pageName.lastIndexOf("."))).concat("_track.lua");
		String pageTrackScript = AndroidResources.getInstance().readResFileToStr(pageTrackPath);
		lua.loadString(pageTrackScript);
	}
}
