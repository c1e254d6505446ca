package com.zalnolia.emp;

import com.zalnolia.emp.js.JsLocation;
import com.zalnolia.emp.js.JsLocation$1;

/**
 * Loads url in the web view of the enclosing JsLocation. It is posted as a Runnable, so it runs
 * wherever it is posted to.
 */
public class JsLoadUrlRunnable implements Runnable {
	final String url;
	final JsLocation$1 jsLocation;
	
	public JsLoadUrlRunnable(JsLocation$1 location, String s) {
        jsLocation = location;
        url = s;
        
	}
	public void run() {
		JsLocation.getWebView(jsLocation.this$0).loadUrl(url);
	}
}
