package com.zalnolia.emp;

import com.zalnolia.emp.js.JsLocation;
import com.zalnolia.emp.js.JsLocation$2;

/**
 * Identical to JsLoadUrlRunnable, but it is built from JsLocation$2.
 */
public class JsReloadRunnable implements Runnable {
	final String url;
	final JsLocation$2 jsLocation;
	
	public JsReloadRunnable(JsLocation$2 location, String s) {
        jsLocation = location;
        url = s;
        
	}
	public void run() {
		JsLocation.getWebView(jsLocation.this$0).loadUrl(url);
	}
}
