/*
 * Fetches one offline resource by sending a POST with a path body to baseUrl. fetch stores the
 * request, then picks the transport from the session's result code: codes 0 and 3 send a plain
 * HttpManager POST, and codes 1 and 2 send a CryptoHttpManager POST with useRSA false or true.
 * Bytes are returned only when the manager hands back a byte array. Any other object gives null,
 * and so does an unknown result code.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.net.CryptoHttpManager;
import com.zalnolia.emp.net.HttpManager;
import com.zalnolia.emp.tool.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PostFetcher extends HttpFetcher {

    public PostFetcher(OfflineResourceManager session, String url) {
        super(session, url);
    }

    /**
     * Only the parent url is escaped; the key is appended as is. Example: url "res" becomes "res/"
     * before escaping, and key "a.png" follows the escaped part. An empty url gives "path=a.png".
     */
    protected String buildUrl() {
        urlBuffer.setLength(0);
        urlBuffer.setLength(0);
        urlBuffer.append("path=");

        String parent = "";
        if (!Utils.isEmpty(request.getUrl())) {
            parent = request.getUrl();
            if (!parent.endsWith("/")) {
                parent = parent.concat("/");
            }

            parent = Utils.escapeURIComponent(parent);
        }

        String uri = parent + request.getKey();
        urlBuffer.append(uri);
        return urlBuffer.toString();
    }

    @Override
    public byte[] fetch(RetryableRequest r) throws Exception {
        // Unlike HttpFetcher.fetch, only the key is checked, so an empty url is accepted and gives
        // a path with no parent.
        if (r == null || isEmptyPath(r.getKey())) {
            return null;
        }

        request = r;

        byte[] bytes = null;
        switch (settings.getResultCode()) {
            case MODE_0:
                bytes = fetchBytes();
                break;
            case MODE_1:
                bytes = postEncrypted(false);
                break;
            case MODE_2:
                bytes = postEncrypted(true);
                break;
            case MODE_3:
                bytes = fetchBytes();
                break;
        }

        return bytes;
    }

    /**
     * Protected, so a subclass can override what counts as an empty path.
     */
    protected boolean isEmptyPath(String path) {
        return Utils.isEmpty(path);
    }

    private byte[] fetchBytes() throws Exception {
        ByteArrayOutputStream bos = null;
        Object object = null;
        byte[] result = null;
        try {
            bos = new ByteArrayOutputStream(1024);
            HttpManager manger = new HttpManager(settings.activity);
            // buildUrl dispatches to any subclass override, which is how InfoFetcher's extra
            // parameters reach this body.
            String postBody = buildUrl();
            Utils.printLog("Offline==", "body--> " + postBody);
            object = manger.sendPostRequest(baseUrl, postBody, false, null, null);
            // Any response that is not a byte array leaves result null; exceptions and
            // OutOfMemoryError are logged and rethrown.
            if (object instanceof byte[]) {
                result = (byte[]) object;
            }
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
            object = null;
        }
        return result;
    }

    /**
     * useRSA goes both to the CryptoHttpManager constructor and to sendPostRequest. Exceptions
     * reach the caller without being logged here.
     */
    private byte[] postEncrypted(boolean useRSA) throws Exception {
        Object object = null;
        byte[] result = null;
        String postBody = buildUrl();

        CryptoHttpManager manger = new CryptoHttpManager(settings.activity, useRSA);

        object = manger.sendPostRequest(baseUrl, postBody, useRSA, null, null, null);
        if (object instanceof byte[]) {
            result = (byte[]) object;
        }
        return result;
    }
}
