package com.zalnolia.emp;

import java.util.HashMap;

/**
 * Adds "from" (the app name) and an optional "info" parameter to the request JSON.
 */
public class RequestInfoSocketDownloader extends TlsSocketDownloader {
	
	public RequestInfoSocketDownloader(OfflineResourceManager settings,
			String baseUrl, int port) {
		super(settings, baseUrl, port);
	}

	@Override
	protected String buildRequestJson() {
		super.buildRequestJson();
		// Requires settings to be an AppOfflineSession; otherwise the cast throws
		// ClassCastException.
		String appName = ((AppOfflineSession)settings).getAppName2();
		String requestJson = ",\"from\":\"".concat(escapeJson(appName)).concat("\"");
		HashMap params = request.getParams();
		String key = "info";
		if(params != null && params.containsKey(key)) {
			requestJson = requestJson.concat(",\"info\":\"").concat(escapeJson((String)params.get(key))).concat("\"");
		}
		// Inserting before the last character puts the extra fields inside the closing brace:
		// {"path":"a/b","from":"x"}.
		this.urlBuffer.insert(this.urlBuffer.length() - 1, requestJson);

		return this.urlBuffer.toString();
	}

	private static String escapeJson(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
