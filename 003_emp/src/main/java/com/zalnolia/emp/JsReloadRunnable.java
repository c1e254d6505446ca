package com.zalnolia.emp;

import com.zalnolia.emp.js.JsLocation;

/**
 * Identical to JsLoadUrlRunnable, but it is posted from JsLocation.replaceContent.
 */
public class JsReloadRunnable implements Runnable {
	final String url;
	final JsLocation jsLocation;
	
	public JsReloadRunnable(JsLocation location, String s) {
        jsLocation = location;
        url = s;
        
	}
	public void run() {
		JsLocation.getWebView(jsLocation).loadUrl(url);
	}
}
