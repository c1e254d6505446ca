/*
 * Runnable that loads one stored URL into the WebView obtained from its JsHttp host when run.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.js.JsHttp;

/**
 * LoadUrl任务 */
public class LoadUrlRunnable implements Runnable{		
	
	final String url;
	final JsHttp host;
	
	public LoadUrlRunnable(final JsHttp host, final String url){
		this.host = host;
		this.url = url;
	}
	
	public void run() {
		(JsHttp.getWebView(host)).loadUrl(url);
	}
}
