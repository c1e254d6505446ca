/*
 * Adds "from", the value of getAppName2() on settings, to the inherited request JSON, plus "info"
 * when the request params hold it. settings must be an AppOfflineSession.
 */
package com.zalnolia.emp;

import com.google.gson.JsonPrimitive;

import java.util.HashMap;

public class RequestInfoSocketDownloader extends TlsSocketDownloader {
	
	public RequestInfoSocketDownloader(OfflineResourceManager settings,
			String baseUrl, int port) {
		super(settings, baseUrl, port);
	}

	@Override
	protected String buildRequestJson() {
		super.buildRequestJson();
		String appName = ((AppOfflineSession)settings).getAppName2();
		String requestJson = ",\"from\":".concat(new JsonPrimitive(appName).toString());
		HashMap params = request.getParams();
		String key = "info";
		if(params != null && params.containsKey(key)) {
			requestJson = requestJson.concat(",\"info\":").concat(new JsonPrimitive((String)params.get(key)).toString());
		}
		// Inserting before the last character puts the fields inside the closing brace, so
		// {"path":"a"} becomes {"path":"a","from":"App"}.
		this.urlBuffer.insert(this.urlBuffer.length() - 1, requestJson);

		return this.urlBuffer.toString();
	}
	
}
