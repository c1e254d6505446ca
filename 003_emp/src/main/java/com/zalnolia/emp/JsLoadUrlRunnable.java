/*
 * Loads the given URL into the WebView of a JsLocation. The WebView is fetched when run, not when
 * constructed.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.js.JsLocation;

public class JsLoadUrlRunnable implements Runnable {
	final String url;
	final JsLocation jsLocation;
	
	public JsLoadUrlRunnable(JsLocation location, String s) {
        jsLocation = location;
        url = s;
        
	}
	public void run() {
		JsLocation.getWebView(jsLocation).loadUrl(url);
	}
}
