/*
 * Base type and factory for offline resource fetchers. create chooses an implementation from the
 * mode and the configured offline version. A non-zero mode first tries the socket downloader for
 * that version; when none is obtained, it falls back to InfoFetcher from version 3.0, PostFetcher
 * from 2.0, or HttpFetcher below that. Subclasses share baseUrl, urlBuffer, settings and request
 * and override fetch and reset; the base fetch returns null.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

public class OfflineFetcher {

    protected final String CERT_FILE = "load-der.crt";

    /**
     * Returns null for an empty url. Example: mode 1 with offline version 2.5 calls
     * TlsSocketDownloader.open, and if that returns null it returns a PostFetcher instead. Mode 0
     * goes straight to the HTTP fallback.
     */
    public static OfflineFetcher create(OfflineResourceManager session, String url, int mode) {
        if (Utils.isEmpty(url)) {
            return null;
        }

        OfflineFetcher engine = null;
        if (mode != 0) {
            if (EMPConfig.newInstance().getOfflineVersion() >= 3.0f) {
                engine = new RequestInfoSocketDownloader(session, url, mode).open();
            } else if (EMPConfig.newInstance().getOfflineVersion() >= 2.0f) {
                engine = new TlsSocketDownloader(session, url, mode).open();
            } else {
                engine = new SocketDownloader(session, url, mode).open();
            }
        }
        if (engine == null) {
            if (EMPConfig.newInstance().getOfflineVersion() >= 3.0f) {
                engine = new InfoFetcher(session, url);
            } else if (EMPConfig.newInstance().getOfflineVersion() >= 2.0f) {
                engine = new PostFetcher(session, url);
            } else {
                engine = new HttpFetcher(session, url);
            }
        }

        return engine;
    }

    /**
     * PostFetcher.fetch compares settings.getResultCode against these values to pick its
     * transport.
     */
    public final int MODE_0 = 0;
    public final int MODE_1 = 1;
    public final int MODE_2 = 2;
    public final int MODE_3 = 3;

    protected String baseUrl;
    /**
     * Reused across buildUrl calls on one instance; each builder clears it before appending.
     */
    protected StringBuffer urlBuffer = new StringBuffer();

    protected OfflineResourceManager settings;
    protected RetryableRequest request;

    public byte[] fetch(RetryableRequest r) throws Exception {
        return null;
    }

    public void reset() {
    }

    protected boolean finished = false;

    public boolean getFinished() {
        return finished;
    }
}
