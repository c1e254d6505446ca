package com.zalnolia.emp;

import com.zalnolia.emp.js.JsHttp;
import com.zalnolia.emp.js.JsHttp$1;

/**
 * LoadUrl任务 */
public class LoadUrlRunnable implements Runnable{		
	
	final String url;
	final JsHttp$1 host;
	
	/**
	 * Loads the given url into the WebView that JsHttp returns for the host.
	 */
	public LoadUrlRunnable(final JsHttp$1 host, final String url){
		this.host = host;
		this.url = url;
	}
	
	public void run() {
		(JsHttp.getWebView(host.this$0)).loadUrl(url);
	}
}
