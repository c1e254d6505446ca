/*
 * Fetches one offline resource over HTTP. fetch checks the request and stores it in the inherited
 * request field, then fetchBytes reads from the URL that buildUrl assembles. That URL is baseUrl,
 * then the escaped request url (the module), then the escaped key. The urlBuffer inherited from
 * OfflineFetcher is reused by every call, and reset clears it and sets it to null, so fetch on the
 * same instance fails after reset.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.net.HttpManager;
import com.zalnolia.emp.tool.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HttpFetcher extends OfflineFetcher {

    public HttpFetcher(OfflineResourceManager session, String url) {
        settings = session;
        baseUrl = url;
    }

    private String buildUrl() {
        urlBuffer.setLength(0);
        urlBuffer.setLength(0);
        urlBuffer.append(baseUrl);
        // module
        urlBuffer.append(Utils.escapeURIComponent(request.getUrl()));
        // module 末尾没有 / 时补上
        if (!request.getUrl().endsWith("/")) {
            urlBuffer.append("/");
        }
        urlBuffer.append(Utils.escapeURIComponent(request.getKey()));
        return urlBuffer.toString();
    }

    @Override
    public byte[] fetch(RetryableRequest r) throws Exception {
        // Returns null, with no network call, when the request is null or its key or url is empty.
        if (r == null || Utils.isEmpty(r.getKey()) || Utils.isEmpty(r.getUrl())) {
            return null;
        }

        request = r;
        return fetchBytes();
    }

    /**
     * The ByteArrayOutputStream is passed to HttpManager.read as the sink. Exceptions and
     * OutOfMemoryError are logged and rethrown, and the stream is closed in finally in either
     * case.
     */
    private byte[] fetchBytes() throws Exception {
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream(1024);
            HttpManager manger = new HttpManager(settings.activity);
            return manger.read(buildUrl(), bos, null);
        } catch (Exception e) {
            Utils.printException(e);
            throw e;
        } catch (OutOfMemoryError e) {
            Utils.printException(e);
            throw e;
        } finally {
            if (null != bos) {
                try {
                    // 关闭输出流
                    bos.close();
                } catch (IOException e) {
                    Utils.printException(e);
                }
            }
            bos = null;
        }
    }

    /**
     * After this, urlBuffer is null and buildUrl on this instance would throw until the field is
     * assigned again.
     */
    @Override
    public void reset() {
        if (urlBuffer != null) {
            urlBuffer.setLength(0);
        }

        urlBuffer = null;
    }
}
