/*
 * Adds the "h5" section of offline.json to the offline loader through the parent's lifecycle
 * hooks. onOfflineJsonLoaded seeds the descriptor and cache with revs. onBeforeDownload builds
 * h5Resources, downloadPendingItems fetches each entry into h5ResourceDir, and readEncrypted
 * fetches single items on demand. Reads go through loadH5Data, which prefers the cached file,
 * falls back to a packaged asset and drops content whose SHA-1 differs from the recorded rev.
 * h5Storage and offlineStore hold the same H5Descriptor, and the client "s" value is written only
 * when offline.json lacks an "l" section.
 */
package com.zalnolia.emp;

import android.app.Activity;

import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.security.adapter.HMacAdapter;
import com.zalnolia.emp.tool.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to provide H5
 * mobile-side offline processing by adding H5-related operations and processes
 */
public class H5OfflineLoader extends OfflineConfigLoader {

    /**
     *  static resource directory
     */
    protected String h5ResourceDir = "h5-resources/";
    /**
     * h5 descriptor
     */
    protected H5Descriptor h5Storage;
    /**
     * backup for current version h5 resource table
     */
    protected Hashtable pendingH5Copy;
    /**
     * current version h5 resource table
     */
    protected Hashtable h5Resources;
    /**
     * current version h5 delay resource table
     */
    protected List delayedH5Resources;

    public H5OfflineLoader() {
        super();
    }

    public H5OfflineLoader(Activity activity, EMPRender target) {
        init(activity, target);
        // Created after init because init supplies resourceCache; assigning it to offlineStore
        // makes parent code that writes through offlineStore update h5Storage too.
        h5Storage = new H5Descriptor(activity, resourceCache);
        offlineStore = h5Storage;
    }

    @Override
    public void remove(String url) {
        // After the parent stores its part, the "h5" section of offlineJson is copied into the
        // descriptor's extra data, which getResourceRef later searches for revs.
        super.remove(url);
        try {
        	String path = "h5";
            if (offlineJson != null && offlineJson.has(path)) {
                ((H5Descriptor) offlineStore).putExtraDesc(path, offlineJson.getJSONObject(path));
            }
            // With promptType -1 and no "l" section, the h5 section's "s" is stored as a client
            // value and saved at once.
            if (promptType == -1 && !offlineJson.has("l")) {// h5
	        	if (offlineJson.has(path)) {
	        		this.offlineStore.putClientValue("s", offlineJson.getJSONObject(path).getString("s"));
	        		this.offlineStore.saveClientDesc();
	        	}
            }
        } catch (JSONException ex) {
            Utils.printException(ex);
        }
    }

    @Override
    protected void onBeforeDownload() {
        super.onBeforeDownload();
        try {
            // The "h5" object is handed to parseResourceTable, which itself looks for a nested
            // "h5" key inside it; without that nesting the result is null and h5Resources stays
            // null.
            if (offlineJson != null && offlineJson.has("h5")) {
                h5Resources = new Hashtable();
                h5Resources = parseResourceTable(offlineJson.getJSONObject("h5"));
            }
        } catch (JSONException ex) {
            Utils.printException(ex);
        }
    }

    /**
     * parse the "h5" resource table
     *
     * @param resRoot
     * @return
     */
    private Hashtable parseResourceTable(JSONObject resRoot) {
        Hashtable resTable;
        JSONObject resources;
        resTable = null;
        resources = null;
        String path = "h5";
		// Each JSONObject child becomes a NamedItem: "r" goes to data (the rev), "n" to tag,
		// "u"==1 to enabled3, "e"==1 to enabled, and "mime" to name. Non-object values are skipped
		// and not counted.
		if (null != resRoot && resRoot.has(path)) {
			Iterator iterator;
			String childPath;
			Object obj;
			resTable = new Hashtable();
			try {
				resources = resRoot.getJSONObject(path);
				for (iterator = resources.keys(); iterator.hasNext();) {
					childPath = (String) iterator.next();
					obj = resources.get(childPath);
					if (obj instanceof JSONObject) {
						JSONObject item = resources.getJSONObject(childPath);
						NamedItem resItem = new NamedItem();
						resItem.setUrl("h5");
						resItem.setKey(childPath);
						// r represent resource rev
						if (item.has("r")) {
							resItem.setData(item.getString("r"));
						}
						if (item.has("n")) {
							resItem.setTag(item.getString("n"));
						}
						// update
						if (item.has("u")) {
							if (item.getInt("u") == 1) {
								resItem.setEnabled3(true);
							}
						}
						// enable
						if (item.has("e")) {
							if (item.getInt("e") == 1) {
								resItem.setEnabled(true);
							}
						}
						if (item.has("mime")) {
							resItem.setName(item.getString("mime"));
						}
						// totalCount is the denominator passed to the progress listener in
						// downloadPendingItems.
						totalCount++;
						resTable.put(resItem.getKey(), resItem);
					}
				}
			} catch (JSONException ex) {
				// A JSONException ends the loop, but items already put in resTable are kept and
				// returned.
				Utils.printException(ex);
			}
		}
        return resTable;
    }

    @Override
    public void parseDownloadList() {
        super.parseDownloadList();
        try {
            // "h5_d" lists keys to remove; only string elements become NamedItems, and
            // removeOutdatedResources later deletes them through exists.
            if (offlineJson != null && offlineJson.has("h5_d")) {
                delayedH5Resources = new ArrayList();
                JSONArray h5Delay = offlineJson.getJSONArray("h5_d");
                NamedItem item = null;
                Object element = null;
                for (int i = 0; i < h5Delay.length(); i++) {
                    element = h5Delay.get(i);
                    if (element instanceof String) {
                        item = new NamedItem((String) element);
                        delayedH5Resources.add(item);
                    }
                }
            }
        } catch (JSONException ex) {
            Utils.printException(ex);
        }
    }

    @Override
    protected void onDownloadComplete() {
        // The "s" value is committed only when no download failed, and before the parent's
        // completion handling runs.
        if (failedResources.isEmpty()) {
            try {
            	// h5
            	if (!offlineJson.has("l")) {
            		String path = "h5";
	            	if (offlineJson.has(path)) {
	            		offlineStore.putClientValue("s", offlineJson.getJSONObject(path).getString("s"));
	            		this.offlineStore.saveClientDesc();
	            	}
            	}
            } catch (JSONException ex) {
                Utils.printException(ex);
            }
        }
        super.onDownloadComplete();
    }

    @Override
    protected void removeOutdatedResources() {
        super.removeOutdatedResources();
        // For a NamedItem, exists deletes the local entry and file when present, so this loop
        // removes each delayed key; its boolean result is ignored.
        if (delayedH5Resources != null && !delayedH5Resources.isEmpty()) {
            for (int i = 0; i < delayedH5Resources.size(); i++) {
                RetryableRequest request = (RetryableRequest) delayedH5Resources.get(i);
                exists(request);
            }
        }
    }

    @Override
    public boolean exists(RetryableRequest request) {
        // Non-NamedItem requests keep the parent's behaviour. For h5 items this method removes a
        // key found in the descriptor and returns true, or returns false when the key is absent.
        if (!(request instanceof NamedItem)) {
            return super.exists(request);
        } else {
            if (h5Storage.hasKey(request.getKey())) {
                h5Storage.removeTopLevel(request.getKey());
                // Clears the client "s" value, which onDownloadComplete, remove and
                // onOfflineJsonLoaded write back.
                h5Storage.removeClientKey("s");
                h5Storage.hasDescriptor();
                // Removes the cached rev entry before the file; a key that resolves outside
                // h5ResourceDir keeps its file but still loses its metadata.
                resourceCache.removeFrom(request.getKey(),resourceCache.h5Store);
                String filePath = resolveH5Path(request.getKey());
                if (filePath != null) {
                    FileManager.deleteFile(filePath);
                }
                return true;
            }
            return false;
        }
    }

    @Override
    protected void downloadPendingItems(HashMap params) {
        super.downloadPendingItems(params);
        // The loop walks a snapshot while removing keys from h5Resources, because removing from
        // the table being iterated would make its iterator fail.
        if (h5Resources != null && !h5Resources.isEmpty()) {
            // back up copy
            pendingH5Copy = new Hashtable(h5Resources);
            Iterator iterator;
            RetryableRequest request = null;
            NamedItem resource = null;
            byte[] content = null;
            // Every item advances downloadedCount whether it succeeded or not, continuing from the
            // parent's count. With totalCount 5, the third item here (if the parent counted none)
            // reports onSizeChanged(3, 5). Failures go to failedResources, which
            // onDownloadComplete checks.
            for (iterator = pendingH5Copy.entrySet().iterator(); iterator.hasNext(); ) {
                resource = (NamedItem) ((Map.Entry) iterator.next()).getValue();
                resource.setParams(params);
                content = downloadResource(downloader, resource);
                if (content != null) {
                    saveH5Resource(content, resource);
                } else {
                    failedResources.add(resource);
                }

                downloadedCount++;
                h5Resources.remove(resource.getKey());
                if (progressListener != null) {
                    progressListener.onSizeChanged(downloadedCount, totalCount);
                }
            }
            // Nulling the snapshot tells readEncrypted that no bulk download is in progress.
            pendingH5Copy.clear();
            pendingH5Copy = null;
        }
    }

    private void saveH5Resource(final byte[] data, final NamedItem node) {
        // Nothing is written when the key resolves outside h5ResourceDir; otherwise the file is
        // written with the item's enabled flag, then its rev, enabled flag, tag and mime go to the
        // h5 cache and its rev to the descriptor.
        if (data == null || node == null)
            return;
        String filePath = resolveH5Path(node.getKey());
        if (filePath == null)
            return;
        FileManager.saveFile(filePath, data, node.isEnabled());

        this.resourceCache.saveValueWithMime(node.getKey(), node.getData(),
                node.isEnabled(), node.getTag(), node.getName(),resourceCache.h5Store);
        h5Storage.putTopLevel(node.getKey(), node.getData());
        h5Storage.hasDescriptor();
    }

    @Override
    protected void onOfflineJsonLoaded(float offlineVer, float lastOfflineVer,
                                       JSONObject offlineJson) {
        super.onOfflineJsonLoaded(offlineVer, lastOfflineVer, offlineJson);
        if (offlineJson != null) {
            if (offlineJson.has("h5")) {
                JSONObject partDesc = null;
                try {
                    partDesc = offlineJson.getJSONObject("h5");
                    // dest starts as a copy of the section, so non-object entries such as "s" stay
                    // unchanged while each object entry is replaced by its "r" string.
                    JSONObject dest = new JSONObject(partDesc.toString());
                    Map map;
                    StringBuffer sb;
                    map = new HashMap();
                    sb = new StringBuffer();
                    JSONObject cur = null;
                    for (Iterator iterator = partDesc.keys(); iterator.hasNext(); ) {
                        String key = (String) iterator.next();
                        if (partDesc.get(key) instanceof JSONObject) {
                            cur = partDesc.getJSONObject(key);
                            sb.setLength(0);// 清空builder
                            // Example: {"a.js":{"r":"x1","mime":"text/css"},"s":"v2"} gives dest
                            // {"a.js":"x1","s":"v2"} and a cache entry a.js ->
                            // {"rev":"x1","mime":"text/css"}. An object without "r" throws and
                            // abandons the whole section.
                            sb.append("{\"rev\":\"").append(cur.getString("r")).append("\"");
                            if (cur.has("n")) {
                                sb.append(",\"n\":\"").append(cur.getString("n")).append("\"");
                            }
                            if (cur.has("mime")) {
                                sb.append(",\"mime\":\"").append(cur.getString("mime")).append("\"");
                            }
                            sb.append("}");
                            map.put(key, sb.toString());
                            dest.put(key, cur.getString("r"));
                        }
                    }
                    // Descriptor and cache are written before "s" is read, so a section without
                    // "s" still keeps the revs and only skips the client value.
                    h5Storage.setDescriptor(dest);// descriptor map
                    this.resourceCache.putAll(map,resourceCache.h5Store); // hash map
                    map.clear();
                    map = null;

                    if (!offlineJson.has("l")) {
                    	offlineStore.putClientValue("s", dest.getString("s"));
                    	offlineStore.saveClientDesc();
                    }
                    Utils.printLog("Offline==", "预置h5资源 h5.desc "
                            + dest.toString());
                } catch (JSONException e) {
                    Utils.printException(e);
                }
            }
            // Runs even when offlineJson has no "h5" section.
            h5Storage.hasDescriptor();
        }
    }

    @Override
    protected void onOfflineJsonMissing(float offlineVer) {
        super.onOfflineJsonMissing(offlineVer);
        // The missing and skipped cases both wipe the h5 cache; they differ only in whether
        // hasDescriptor is called afterwards.
        clearOfflineCache(true);
    }

    @Override
    protected void onOfflineJsonSkipped(float offlineVer,
                                        float lastOfflineVer, JSONObject offlineJson) {
        super.onOfflineJsonSkipped(offlineVer, lastOfflineVer, offlineJson);
        clearOfflineCache(false);
    }

    protected void clearOfflineCache(boolean broadcast) {
        // Deletes the whole h5 resource directory, clears the h5 cache store and replaces the
        // descriptor with an empty object.
        FileManager.deleteFile(FileManager.FILEROOT.concat(h5ResourceDir));
        resourceCache.clearStore(resourceCache.h5Store);
        h5Storage.setDescriptor(new JSONObject());
        if (broadcast) {
            h5Storage.hasDescriptor();
        }
    }

    /**
     * get resource item from the current h5 resource table
     *
     * @param url      resource key
     * @param rev      rev
     * @param priority
     * @return
     */
    @Override
    public RetryableRequest findResource(String url, String rev, int priority) {
        // Priority 3 marks an h5 lookup, answered from h5Resources; it returns null when the table
        // is missing, empty or lacks the key.
        if (priority != 3) {
            return super.findResource(url, rev, priority);
        } else {
            if (h5Resources == null || h5Resources.isEmpty()
                    || !h5Resources.containsKey(url)) {
                return null;
            }
            return (NamedItem) h5Resources.get(url);
        }
    }

    /**
     * 下载h5资源并保存
     *
     * @param request
     * @return
     */
    @Override
    public byte[] readEncrypted(RetryableRequest request) {
        if (request == null)
            return null;
        // Only requests that are neither priority 3 nor NamedItem go to the parent, so a NamedItem
        // of any priority is downloaded here.
        if (request.getPriority() != 3
                && !(request instanceof NamedItem))
            return super.readEncrypted(request);
        // A fresh fetcher is built per call from the resourceVersion and resourceMode set by load,
        // and the finally block resets it.
        OfflineFetcher fetcher = OfflineFetcher.create(this,
                this.resourceVersion, this.resourceMode);
        if (fetcher == null) {
            return null;
        }
        byte[] content = null;
        try {
            content = downloadResource(fetcher, request);

            if (content != null) {
                // During a running downloadPendingItems loop, the matching snapshot entry is
                // marked not visible.
                if (null != pendingH5Copy) {
                    RetryableRequest same = (RetryableRequest) pendingH5Copy.get(request.getKey());
                    if (same != null) {
                        // 已下载过
                        same.setVisible(false);
                    }
                }
                // A successful fetch counts toward progress and leaves h5Resources before being
                // saved; a null result queues the request in failedResources.
                downloadedCount++;
                h5Resources.remove(request.getKey());
                saveH5Resource(content, (NamedItem) request);
            } else {
                // 重新下载
                this.failedResources.add(request);
            }
        } catch (Exception e) {
            Utils.printException(e);
        } finally {
            if (fetcher != null) {
                fetcher.reset();
                fetcher = null;
            }
        }
        return content;
    }

    @Override
    public boolean contains(NamedItem item) {
        // contains checks against the rev in the h5 cache, isStale against the descriptor rev;
        // both are true only when loadH5Data returns content whose SHA-1 matched.
        return checkH5ResourceState(item, false);
    }

    @Override
    public boolean isStale(NamedItem item) {
        return checkH5ResourceState(item, true);
    }

    private boolean checkH5ResourceState(NamedItem resource, boolean isLocalDevice) {
        if (resource == null || Utils.isEmpty(resource.getKey()))
            return false;
        boolean result;
        String ref = "";
        if (isLocalDevice) {
            ref = getResourceRef(resource.getKey());
        } else {
            ref = this.resourceCache.readRev(resource.getKey(),
                    resourceCache.h5Store);
        }
        // loadH5Data returns an array of path and bytes; a null second element means nothing
        // readable matched the rev.
        Object[] content = loadH5Data(resource, ref);
        if (content != null) {
            if (content[1] != null)
                result = true;
            else
                result = false;
        } else
            result = false;
        return result;
    }

    @Override
    public Object[] readResourceData(RetryableRequest request) {
        if (request == null)
            return null;
        if (!(request instanceof NamedItem))
            return super.readResourceData(request);
        // The rev comes from the h5 cache, so the returned bytes are null unless the local or
        // packaged content still matches the stored rev.
        String rev = this.resourceCache.readRev(request.getKey(),
        		resourceCache.h5Store);
        return loadH5Data((NamedItem) request, rev);
    }

    /**
     * 读取H5资源
     *
     * @param h5resource
     * @param rev
     * @return
     */
    private Object[] loadH5Data(NamedItem h5resource, String rev) {
        // Returns null when the key or rev is empty; otherwise it always returns {path, content},
        // even when content is null.
        if (h5resource == null || Utils.isEmpty(h5resource.getKey())
                || Utils.isEmpty(rev))
            return null;

        // 先读取本地缓存文件，不存在时读取打包的资源文件

        String dir = h5ResourceDir;
        boolean enabled = this.resourceCache.readEnabled(
                h5resource.getKey(),
        		resourceCache.h5Store);
        // folder: "FILEROOT" + dir + key
        String fileFullPath = FileManager.FILEROOT.concat(dir).concat(
                h5resource.getKey());
        byte[] content = null;
        // The cached file is read only when its key resolves inside h5ResourceDir; otherwise, or
        // when the read gives null, the packaged asset's path and bytes are used instead.
        if (resolveH5Path(h5resource.getKey()) != null) {
            content = FileManager.readFile(fileFullPath, enabled);
        }
        // fall back
        if (content == null) {
            Object[] result = readAssetResource(h5resource);
            if (result != null) {
                if (result[1] != null) {
                    fileFullPath = (String) result[0];
                    content = (byte[]) result[1];
                }
            }
        }
        // SHA1 isMatching
        String sha1 = HMacAdapter.getSHA1(content);
        // On a SHA-1 mismatch the content is dropped and exists removes the descriptor entry,
        // cache record and file, so the next download fetches it again.
        if (!Utils.compare(sha1, rev)) {
            // empty returned and clean resource cache
            content = null;
            exists(h5resource);
        }
        return new Object[]{fileFullPath, content};
    }

    /**
     * return the file path of a h5 resource, or null if the key leads outside the h5 resource directory
     *
     * @param key - resource key
     * @return String
     */
    private String resolveH5Path(String key) {
        if (key == null)
            return null;
        // The key is appended to FILEROOT plus h5ResourceDir and both are canonicalised. Example:
        // with "h5-resources/", key "a/b.js" is accepted, but "../h5-resources2/x" fails because
        // the required trailing separator stops prefix matches on sibling folders. An empty key
        // also fails because its path equals the base.
        String base = FileManager.FILEROOT.concat(h5ResourceDir);
        String path = base.concat(key);
        try {
            String basePath = new File(base).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            if (filePath.startsWith(basePath + File.separator)) {
                // The uncanonicalised path is returned; an IOException while resolving gives null.
                return path;
            }
        } catch (IOException e) {
            Utils.printException(e);
        }
        return null;
    }

    /**
     * return the rev of a resource, empty string if the key is empty
     *
     * @param url - resource key
     * @return String
     */
    private String getResourceRef(String url) {
        // The descriptor's "h5" extra data (set by remove) is searched first; a found entry
        // without "r" leaves the empty string, and only a missing entry falls back to the cached
        // rev.
        String state = "";
        if (!Utils.isEmpty(url)) {
            // rev from the h5 section of the descriptor
            JSONObject object = ResourceHelper.findNestedJson(
                    h5Storage.getExtraDesc("h5"), url);
            if (object != null) {
                try {
                    state = object.getString("r");
                } catch (JSONException ex) {
                }
            } else {
                state = this.resourceCache.readRev(url,
                        resourceCache.h5Store);
            }

        }
        return state;
    }
}
