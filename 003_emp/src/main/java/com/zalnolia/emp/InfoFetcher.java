/*
 * Extends the POST body built by PostFetcher with a from parameter holding the session's app name
 * and, when the request params contain an info entry, an escaped info parameter. The session
 * passed in must be an AppOfflineSession, or the cast in buildUrl throws.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;

public class InfoFetcher extends PostFetcher {

    public InfoFetcher(OfflineResourceManager session, String url) {
        super(session, url);
    }

    @Override
    protected String buildUrl() {
        super.buildUrl();
        urlBuffer.append("&from=").append(((AppOfflineSession) settings).getAppName2());
        HashMap params = request.getParams();

        final String KEY_INFO = "info";
        // Example: the body "path=a.png" with an app name demo and info x becomes
        // "path=a.png&from=demo&info=x".
        if (params != null && params.containsKey(KEY_INFO)) {
            String info = (String) params.get(KEY_INFO);
            urlBuffer.append("&info=").append(Utils.escapeURIComponent(info));
        }

        return urlBuffer.toString();
    }
}
