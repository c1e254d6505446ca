/*
 * Runnable that, when run, loads its stored URL into the WebView obtained from the given JsHttp
 * host.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.js.JsHttp;

/**
 * 加载Url任务 */
public class LoadUrlTask implements Runnable {
	final String url;
	final JsHttp host;

	public LoadUrlTask(final JsHttp host, final String url) {
		this.host = host;
		this.url = url;
	}

	@Override
	public void run() {
		JsHttp.getWebView(host).loadUrl(url);
	}
}
