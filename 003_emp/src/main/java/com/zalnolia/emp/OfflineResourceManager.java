/*
 * Keeps offline resources on the device in two forms: single files under offline-resources/ and
 * unpacked zip plugins under plug-in-resources/, both below FileManager.FILEROOT. Each is tracked
 * by a descriptor in offlineStore and a revision entry in resourceCache. An update runs on the
 * render thread pool through setParams: entries in resourceList are deleted first, then each entry
 * of pendingResources is downloaded, checked by SHA-1 against its expected revision, and saved.
 * Failures collect in failedResources for the result listener. readEncrypted and read fetch single
 * items on demand, and reads look in files first, then in bundled assets, dropping entries whose
 * hash no longer matches. Several hooks here return fixed values or do nothing.
 */
package com.zalnolia.emp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalnolia.emp.data.AndroidPreferenceDB;
import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.net.CryptoHttpManager;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.security.adapter.AESAdapter;
import com.zalnolia.emp.security.adapter.HMacAdapter;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.EMPTips;
import com.zalnolia.emp.tool.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>该类主要用于管理离线缓存资源，</p>
 * <p>资源更新时，先读取本地资源描述信息，然后通过http发送给服务端，服务端将已更新的资源描述返回后，</p>
 * <p>然后客户端进行资源下载和缓存覆盖。如果下载的资源是正确的，将资源描述根据资源类型和状态保存到对应的配置文件。</p>
 */
public class OfflineResourceManager implements OfflineStore {
    /**
     * 描述信息
     */
    public DescStore offlineStore;
    /**
     * Read for the server URI in buildKey and for the prompt switch in showUpdatePrompt; init sets
     * it from EMPConfig.newInstance().
     */
    protected EMPConfig config;
    /**
     *  资源提示方式
     */
    public int promptType = -2;
    /**
     * 资源版本号
     */
    protected String resourceVersion;

    /**
     * 联网下载模式
     */
    protected int resourceMode = 0;
    /**
     * 结果码
     */
    protected int resourceIndex = -1;
    /**
     * Used to schedule the update task in setParams and to show alerts when performance testing is
     * on; init must set it before startUpdate or setParams is called.
     */
    protected EMPRender render;

    /**
     * 待下载资源的副本，下载过程中遍历使用
     */
    protected Hashtable pendingResources;
    /**
     * 待下载资源的映射类 <String,Object>(key可以是资源名或组名，value是资源或组)
     */
    protected Hashtable pendingSnapshot;
    /**
     * 离线描述json内容
     */
    public JSONObject offlineJson;
    /**
     * 离线资源管理列表
     */
    protected List resourceList;
    /**
     * 下载失败的资源列表
     */
    protected List failedResources;

    /**
     * Receives (downloadedCount, totalCount) after each pending item is handled;
     * downloadPendingResources sets it to null in its finally block, so it must be set again
     * before every update.
     */
    protected Callbacks.SizeCallback progressListener;
    /**
     * Counts resources actually downloaded in this run: visible items in the batch loop and leaves
     * fetched early by readEncrypted.
     */
    protected int downloadedCount = 0;
    protected int totalCount = 0;
    /**
     * Given failedResources once the batch finishes; it is cleared together with progressListener
     * after each run.
     */
    private Callbacks.ListCallback resultListener;

    /**
     * 下载器
     */
    protected OfflineFetcher downloader;
    /**
     * Holds the revision, enabled flag and tag of each saved single file and plugin entry; its
     * revisions are what later reads compare SHA-1 hashes against.
     */
    public OfflineStore2 resourceCache;
    public Activity activity;
    /**
     * Set to false by cancelUpdate; the next scheduled update sees it, resets it to true and
     * returns, so one cancel skips exactly one run.
     */
    private boolean updateEnabled = true;

    /**
     * Created lazily by readAssetResource when it writes a decrypted media or document copy; flush
     * deletes it.
     */
    private String tempDir;
    /**
     * The next two paths are relative to FileManager.FILEROOT: plugin zips unpack into
     * plug-in-resources/<zip name without .zip>/, and single files go to offline-resources/<key>.
     */
    protected String pluginResourceDir = "plug-in-resources/";
    protected String offlineResourceDir = "offline-resources/";
    protected String offlineJsonFile = "offline.json";
    /**
     * Asset paths, not FILEROOT paths: readAssetResource reads offline/h5/<key> for NamedItem
     * resources and offline/<key> for everything else.
     */
    protected String offlineDir = "offline/";
    protected String h5Dir = offlineDir + "h5/";

    /**
     * The no-argument constructor skips this, so an instance built that way needs init before any
     * method that touches activity, render, failedResources or resourceCache.
     */
    public void init(Activity activity, EMPRender render) {
        this.activity = activity;
        this.render = render;
        config = EMPConfig.newInstance();
        failedResources = new ArrayList();
        resourceCache = new OfflineStore2(activity);
    }

    /**
     * Leaves all collaborators null; init must be called before use.
     */
    public OfflineResourceManager() {

    }

    public OfflineResourceManager(Activity activity, EMPRender render) {
        init(activity, render);
    }

    /**
     * Returns true only when offline.json is found in the assets and parses as JSON. In that case,
     * and when the asset is missing, client_lastversion is stored. A parse or decryption failure
     * returns false without storing it.
     */
    @SuppressWarnings("javadoc")
    public boolean isAvailable() {
        //预置资源开始处理
        Utils.printLog("Offline==", "### 预置资源开始处理");
        // offlineStore must be assigned before this call; its client descriptors are loaded only
        // when the in-memory copy is empty.
        if (offlineStore.clientDesc.length() == 0) {
            offlineStore.loadOfflineDescs();
        }
        byte[] bin = null;
        try {
            // A missing asset ends up as bin == null and takes the missing-json branch below;
            // other read errors are logged and take the same branch.
            bin = FileManager.readAssetFile(activity, offlineJsonFile);
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            Utils.printException(e);
        }
        // The type of the stored descriptors is read before the bundled JSON is parsed, so both
        // types can be passed to the hook for comparison.
        float assetVersionType = offlineStore.getDescType();
        if (bin == null || bin.length == 0) {
            // With no bundled descriptor, every cached client resource is removed and the empty
            // client descriptor is persisted.
            onOfflineJsonMissing(assetVersionType);
            //设置版本号
            AndroidPreferenceDB.ANDROIDDB.putString("client_lastversion", Utils.getVersionName(activity));
            Utils.printLog("Offline==", "### 预置资源处理成功!");
            return false;
        }
        try {
            // The asset is AES-decrypted only when keys are initialized; otherwise the bytes are
            // parsed as plain JSON.
            if (CryptoKeys.isInitialized()) {
                bin = AESAdapter.decrypt(bin, CryptoKeys.aesKey, CryptoKeys.aesIv);
            }
            String jsonString = new String(bin);
            JSONObject offlineJson = new JSONObject(jsonString);
			
	        // The descriptor type is taken from the bundled JSON and passed, along with the stored
	        // type and the parsed JSON, to a hook that does nothing here.
	        float assetDescType = offlineStore.resolveDescType(offlineJson);
            onOfflineJsonLoaded(assetDescType, assetVersionType, offlineJson);
            //设置版本号
            AndroidPreferenceDB.ANDROIDDB.putString("client_lastversion", Utils.getVersionName(activity));
            Utils.printLog("Offline==", "### 预置资源处理成功!");
            return true;
        } catch (Exception e) {
            Utils.printLog("Offline==", "### 预置资源处理失败.." + offlineJsonFile);
            //加载json失败
            Utils.printException(e);
        }
        return false;
    }

    /**
     * if json file not included in the assets dir
     *
     * @param assetVersionType desc type read from the local store
     */
    protected void onOfflineJsonMissing(float assetVersionType) {
        // true persists the emptied client descriptor, unlike onOfflineJsonSkipped.
        clearOfflineResources(true);
    }

    /**
     * if json file  included in the assets dir
     */
    protected void onOfflineJsonLoaded(float assetDescType, float assetVersionType, JSONObject offlineJson) {
    }

    /**
     * clears the offline resources without saving the client desc
     *
     * @param assetVersionType desc type
     */
    protected void onOfflineJsonSkipped(float assetVersionType, float descType, JSONObject offlineJson) {
        // false empties the client descriptor only in memory, so the saved copy survives until
        // something else saves it.
        clearOfflineResources(false);
    }

    public void clear() {
    }

    /**
     * Returns -1 here, so getLocalVersion yields -1 unless overridden.
     */
    public int count(HashMap outterParams) {
        return -1;
    }

    public int getLocalVersion() {
        return count(null);
    }

    /**
     * Returns null here; buildKey then fails calling toString on it, logs the exception and
     * returns null, so a subclass must supply the request body.
     */
    public StringBuffer buildVersionRequestBody(HashMap params) {
        return null;
    }

    public String requestVersionInfo() {
        return buildKey(null);
    }

    /**
     * Posts the version body to <server URI>/ota/resource_update? and returns the reply after HTML
     * unescaping and special-character replacement, or null on any failure. The params argument
     * only reaches buildVersionRequestBody.
     */
    public String buildKey(HashMap params) {
        OfflinePerfTest.startTiming("parserDesc");
        String reply = null;
        try {
            StringBuffer stringBuffer = buildVersionRequestBody(params);
            Utils.printLog("Offline==", "/ota/resource_update? body:\n" + stringBuffer.toString());
            reply = (String) new CryptoHttpManager(activity).sendPostRequest(config.getServerUri().concat("/ota/resource_update?"), stringBuffer.toString(), true, "application/json", null);
            Utils.printLog("Offline==", "/ota/resource_update? reply:\n" + reply);
            if (!Utils.isEmpty(reply)) {
                reply = Utils.unescapeHTML(reply);
                reply = Utils.insteadOfSpecillCharacter(reply, true);
            }
        } catch (Exception e) {
            Utils.printException(e);
        } finally {
            // Runs even after an exception; a reply beginning {"message": is a server error
            // object, not resource descriptors, so it is turned into null.
            if (!Utils.isEmpty(reply) && reply.trim().startsWith("{\"message\":")) {
                Utils.printLog("Offline==", "/ota/resource_update? 服务器返回错误信息!!!");
                reply = null;
            }
        }
        OfflinePerfTest.endTiming("parserDesc");
        return reply;
    }

    protected void onBeforeDownload() {
    }

    /**
     * Returns false here, so in the batch loop every group whose getEnabled() is false is recorded
     * as failed.
     */
    protected boolean downloadZipBundle(GroupNode pendingResData, OfflineFetcher downloader) {
        return false;
    }

    protected void onZipBundleDone(GroupNode pendingResData, boolean unzipSuccess) {
    }

    /**
     * Writes one plugin entry to plug-in-resources/<entry key> and records its revision in the
     * plugin cache. The same isEnabled flag is stored in the cache, and reads later pass it back
     * to FileManager.readFile.
     */
    protected void saveZipEntry(GroupNode pendingResData, LeafNode leaf, byte[] resData) {
        String pluginDir = FileManager.FILEROOT.concat(pluginResourceDir).concat(leaf.getKey());
        // Canonical path check: an entry key containing ".." that resolves outside the plugin
        // directory is logged and neither written nor recorded.
        if (!isWithinDir(FileManager.FILEROOT.concat(pluginResourceDir), pluginDir)) {
            Utils.printLog("Offline==", "invalid resource path: " + leaf.getKey());
            return;
        }
        FileManager.saveFile(pluginDir, resData, leaf.isEnabled());
        resourceCache.savePluginValue(leaf.getKey(), leaf.getData(),
                leaf.isEnabled(), leaf.getTag());
    }

    /**
     * Replaces offlineJson with the parsed body; an empty body or invalid JSON leaves the previous
     * offlineJson in place.
     */
    public void remove(String pendingResourceBody) {
        if (!Utils.isEmpty(pendingResourceBody)) {
            try {
                offlineJson = new JSONObject(pendingResourceBody);
            } catch (JSONException e) {
                Utils.printException(e);
            }
        }
    }

    /**
     * Deletes every descriptor in resourceList through exists, which drops its descriptor entries,
     * cache entry and file; groups that have children are left alone.
     */
    protected void removeOutdatedResources() {
        if (resourceList != null && !resourceList.isEmpty()) {
            for (int i = 0; i < resourceList.size(); i++) {
                RetryableRequest localDesc = (RetryableRequest) resourceList.get(i);
                exists(localDesc);
            }
        }
    }

    /**
     * clear() does nothing here, so cancelling only affects the next update run scheduled through
     * setParams.
     */
    public void cancelUpdate() {
        updateEnabled = false;
        clear();
    }

    /**
     * 删除资源描述及对应的离线文件（带子资源的组除外）
     * @param localDesc 资源实例
     * @return 是否删除了资源
     */
    public boolean exists(RetryableRequest localDesc) {
        // Returns true when at least one descriptor entry was removed; files and cache entries are
        // deleted only in that case.
        boolean isDeleted = false;
        if (localDesc == null) {
            return isDeleted;
        }
        // Groups that still list child resources are never deleted here.
        if (localDesc instanceof GroupNode && ((GroupNode) localDesc).children != null) {
            return isDeleted;
        }

        // The condition equals priority != 2, so the client descriptor entry is removed for
        // priority 1 and for any value other than 2. The option entry below is removed for any
        // priority other than 1. For example, priority 3 removes both entries.
        if ((localDesc.getPriority() == 1 || localDesc.getPriority() != 2) && offlineStore.hasClientKey(localDesc.getKey())) {
            offlineStore.removeClientKey(localDesc.getKey());
            offlineStore.saveClientDesc();
            isDeleted = true;
        }
        if ((localDesc.getPriority() == 2 || localDesc.getPriority() != 1) && offlineStore.hasOptionKey(localDesc.getKey())) {
            offlineStore.removeOptionKey(localDesc.getKey());
            offlineStore.saveOptionDesc();
            isDeleted = true;
        }
        if (isDeleted) {
            //压缩包类型
            if (localDesc.getKey().endsWith(".zip")) {
                // Uses the text before the first ".zip", so "plug.zip" maps to the cache entry and
                // directory "plug".
                String zipName = localDesc.getKey().substring(0, localDesc.getKey().indexOf(".zip"));
                resourceCache.removePluginEntry(zipName);
                String pluginDir = FileManager.FILEROOT.concat(pluginResourceDir).concat(zipName);
                if (isWithinDir(FileManager.FILEROOT.concat(pluginResourceDir), pluginDir)) {
                    FileManager.deleteFile(pluginDir);
                }
            } else {
                resourceCache.removeSingle(localDesc.getKey());
                String singleRes = FileManager.FILEROOT.concat(offlineResourceDir).concat(localDesc.getKey());
                if (isWithinDir(FileManager.FILEROOT.concat(offlineResourceDir), singleRes)) {
                    FileManager.deleteFile(singleRes);
                }
            }
        }
        return isDeleted;
    }

    /**
     * Each batch creates its own fetcher from resourceVersion and resourceMode. A null fetcher
     * returns at once, without notifying or clearing the listeners.
     */
    protected void downloadPendingResources(HashMap params) {
        downloader = OfflineFetcher.create(this, resourceVersion, resourceMode);
        if (downloader == null) {
            return;
        }
        try {
            downloadPendingItems(params);
            // failedResources is handed to the result listener directly, and onDownloadComplete
            // clears it later, so a listener that keeps the list must copy it.
            if (!failedResources.isEmpty()) {
                Utils.printLog("Offline==", "共： " + totalCount + " 个文件, "
                        + failedResources.size() + " 个文件更新失败!");
                OfflinePerfTest.writeInfo(OfflinePerfTest.tag, "-----------本次下载共有" + totalCount + "个文件需要下载,其中" + failedResources.size() + "个资源更新失败--------------" + "\n\n");
            } else {
                Utils.printLog("Offline==", "-----------本次下载共有" + totalCount + "个文件需要下载,资源全部更新成功!");
                OfflinePerfTest.writeInfo(OfflinePerfTest.tag, "--------------本次下载资源全部更新成功！-----------------------\n\n");
            }
            if (resultListener != null) {
                resultListener.onListLoaded(failedResources);
            }
        } catch (final Exception e) {
            Utils.printException(e);
        } finally {
            // The fetcher is reset and both listeners are dropped even after an exception, so
            // readEncrypted calls after this point use their own fetcher.
            downloader.reset();
            downloader = null;
            progressListener = null;
            resultListener = null;
        }
    }

    /**
     * Handles every pending item once, removes it from pendingResources and reports progress after
     * each one. Failed items go to failedResources instead of being retried across runs.
     */
    protected void downloadPendingItems(HashMap params) {
        if (pendingResources == null || pendingResources.isEmpty()) {
            return;
        }

        // iterate over a snapshot of the pending resources
        pendingSnapshot = new Hashtable(pendingResources);
        for (Map.Entry entry : (Set<Map.Entry>) pendingSnapshot.entrySet()) {
            RetryableRequest pendingResData = (RetryableRequest) entry.getValue();
            pendingResData.setParams(params);
            // Groups with getEnabled() false are handed whole to downloadZipBundle instead of
            // being fetched and unzipped here.
            if (pendingResData instanceof GroupNode && !((GroupNode) pendingResData).getEnabled()) {
                if (!downloadZipBundle((GroupNode) pendingResData, downloader)) {
                    failedResources.add(pendingResData);
                }
            } else {
                // if is visible
                if (pendingResData.isVisible()) {
                    byte[] resData = downloadResource(downloader, pendingResData);
                    if (resData != null) {
                        if (pendingResData instanceof LeafNode) {
                            saveFileResource(resData, (LeafNode) pendingResData);
                        } else if (pendingResData instanceof GroupNode) {
                            // A downloaded group is unzipped; any entry whose hash does not match
                            // marks the whole group failed.
                            if (!unzipBundle(resData, (GroupNode) pendingResData)) {
                                failedResources.add(pendingResData);
                            }
                        }
                    } else {
                        failedResources.add(pendingResData);
                    }
                    downloadedCount++;
                }
            }
            // Removed whether it succeeded or failed, so a failed item is not attempted again by a
            // later batch unless it is queued again.
            pendingResources.remove(pendingResData.getKey());
            if (progressListener != null) {
                progressListener.onSizeChanged(downloadedCount, totalCount);
            }
        }
        pendingSnapshot.clear();
        pendingSnapshot = null;
    }

    /**
     * 资源下载
     *
     * @param downloader  下载器
     * @param pendingData 待下载资源
     * @return 校验通过的资源数据，失败时为null
     */
    protected byte[] downloadResource(OfflineFetcher downloader, RetryableRequest pendingData) {
        // Once the fetcher reports it has finished, every later request fails at once without a
        // network attempt.
        if (downloader.getFinished()) {
            String result = "无法连接服务器";
            OfflinePerfTest.writeInfo(result, pendingData.getUrl() + "/" + pendingData.getKey());
            Utils.printLog("Offline==", result + " " + pendingData.getUrl() + "/" + pendingData.getKey());
            return null;
        }
        try {

            // A null result means a network failure; a one-byte result carries a server error code
            // instead of content.
            byte[] resData = downloader.fetch(pendingData);
            if (resData != null) {
                //判断服务器返回的资源包是否完整
                if (resData.length == 1) {
                    OfflinePerfTest.writeInfo("下载失败(服务器返回错误信息)", pendingData.getUrl() + "/" + pendingData.getKey());
                    ((SocketDownloader) downloader).reportServerError("Offline==", resData[0] & 0xff);
                    return null;
                }

                //判断服务器返回的资源包是否为最新包
                if (Utils.compare(HMacAdapter.getSHA1(resData), pendingData.getData()) == true) {
                    OfflinePerfTest.writeInfo("下载成功", pendingData.getUrl() + "/" + pendingData.getKey());
                    return resData;
                } else {
                    if (pendingData.canRetry()) {
                        // Retries by recursion as long as canRetry() allows, so the request itself
                        // limits the number of attempts. An exception below is not retried.
                        return downloadResource(downloader, pendingData);
                    }
                    String result = "下载失败(校验失败)";
                    OfflinePerfTest.writeInfo(result, pendingData.getUrl() + "/" + pendingData.getKey());
                    Utils.printLog("Offline==", "下载失败(哈希值校验): " + pendingData.getUrl() + "/" + pendingData.getKey());
                    return null;
                }
            } else {
                if (pendingData.canRetry()) {
                    return downloadResource(downloader, pendingData);
                }
                String result = "下载失败(网络异常)";
                OfflinePerfTest.writeInfo(result, pendingData.getUrl() + "/" + pendingData.getKey());
                Utils.printLog("Offline==", result + ": " + pendingData.getUrl() + "/" + pendingData.getKey());
            }
        } catch (Exception e) {
            String result = "下载失败(Exception)";
            OfflinePerfTest.writeInfo(result, pendingData.getUrl() + "/" + pendingData.getKey());
            Utils.printLog("Offline==", result + ": " + pendingData.getUrl() + "/" + pendingData.getKey());
        }
        return null;
    }

    /**
     * Deletes every file and plugin directory named in the client descriptor, removes their cache
     * entries and empties the client descriptor in memory. The flag decides whether the empty
     * descriptor is persisted.
     */
    protected void clearOfflineResources(boolean clearOfflineDesc) {
        Iterator descKeys = offlineStore.clientDesc.keys();
        List localPluginNames = new ArrayList();
        List localNames = new ArrayList();
        while (descKeys.hasNext()) {
            String key = (String) descKeys.next();
            String offlineFile = FileManager.FILEROOT;
            String baseDir;
            // For example, key "plug.zip" deletes FILEROOT/plug-in-resources/plug, while key
            // "a.js" deletes FILEROOT/offline-resources/a.js.
            if (key.endsWith(".zip")) {
                String zipName = key.substring(0, key.indexOf(".zip"));
                localPluginNames.add(zipName);
                baseDir = offlineFile.concat(pluginResourceDir);
                offlineFile = baseDir.concat(zipName);
            } else {
                localNames.add(key);
                baseDir = offlineFile.concat(offlineResourceDir);
                offlineFile = baseDir.concat(key);
            }
            if (isWithinDir(baseDir, offlineFile)) {
                FileManager.deleteFile(offlineFile);
            }
        }

        // Single names and plugin names are removed from their own cache stores, by two different
        // cache methods.
        resourceCache.removeAll(localNames, resourceCache.singleStore);
        resourceCache.clearAll(localPluginNames, resourceCache.pluginStore);

        localNames = null;
        localPluginNames = null;

        offlineStore.setClientDesc(new JSONObject());
        if (clearOfflineDesc) {
            offlineStore.saveClientDesc();
        }
    }

    /**
     * 根据资源名和优先级查找待下载资源描述
     *
     * @param key      资源名
     * @param filter   未使用
     * @param priority 优先级
     * @return 资源描述，找不到时为null
     */
    public RetryableRequest findResource(String key, String filter, int priority) {
        // Priority 1 looks up the pending tables and needs them non-empty; priority 2 reads the
        // server descriptor instead.
        if (priority == 1 && (pendingResources == null || pendingResources.isEmpty())) {
            return null;
        }
        try {
            // A key with a slash names an entry inside a plugin: for "plug/a.js" the plugin zip is
            // "plug.zip".
            int slashIndex = key.indexOf("/");
            if (slashIndex != -1) {
                if (priority == 1) {
                    // Builds a one-child copy of the pending group so the caller fetches just that
                    // entry. The child URL is the group URL plus "/plug/". If the zip or child is
                    // not pending, a group without children is returned.
                    GroupNode result = new GroupNode();
                    String pluginName = key.substring(0, slashIndex);
                    String zipKey = pluginName + ".zip";
                    if (pendingResources.containsKey(zipKey)) {
                        GroupNode pluginRes = (GroupNode) pendingResources.get(zipKey);
                        result.setKey(zipKey);
                        result.setUrl(pluginRes.getUrl());
                        result.setEnabled2(pluginRes.getEnabled());
                        result.setEnabled(pluginRes.isEnabled());
                        result.setTag(pluginRes.getTag());
                        if (pluginRes.children.containsKey(key)) {
                            result.children = new HashMap();
                            LeafNode pluginChild = new LeafNode();
                            pluginChild.setKey(key);
                            pluginChild.setUrl(result.getUrl() + "/" + pluginName + "/");
                            pluginChild.setData(((LeafNode) pluginRes.children.get(key)).getData());
                            pluginChild.setEnabled3(((LeafNode) pluginRes.children.get(key)).getEnabled());
                            result.children.put(key, pluginChild);
                            return result;
                        }
                    }
                    return result;
                }
            } else {
                // A leaf keyed by the name alone. Without a matching pending entry or server
                // descriptor it carries only the key. A JSON lookup failure, or a pending group
                // under this key, makes the method return null through the catch.
                LeafNode result = new LeafNode(key);
                if (priority == 1) {
                    if (pendingResources.containsKey(key)) {
                        result.setUrl(((RetryableRequest) pendingResources.get(key)).getUrl());
                        result.setData(((RetryableRequest) pendingResources.get(key)).getData());
                        result.setEnabled3(((LeafNode) pendingResources.get(key)).getEnabled());
                    }
                } else if (priority == 2 && this instanceof OfflineUpdater) {
                    result.setData(((OfflineUpdater) this).serverDesc.getJSONObject(key).getString("rev"));
                }
                return result;
            }
        } catch (Exception e) {
            Utils.printException(e);
        }
        return null;
    }

    /**
     * Deletes the decrypted temp copies written by readAssetResource; nothing happens if none were
     * made.
     */
    public void flush() {
        if (!Utils.isEmpty(tempDir)) {
            FileManager.deleteFile(tempDir);
        }
    }

    /**
     * 下载单个资源并保存
     *
     * @param pendingData 待下载资源
     * @return 下载的资源数据，失败时为null
     */
    public byte[] readEncrypted(RetryableRequest pendingData) {
        // Downloads one resource immediately, outside the batch. It keeps pendingResources, the
        // snapshot and the counters consistent so the batch loop does not fetch the item again.
        OfflineFetcher downloader = OfflineFetcher.create(this, resourceVersion, resourceMode);
        if (downloader == null) {
            return null;
        }
        byte[] resData = null;
        try {
            // Only a non-empty group with a OfflineResourceManager2 subclass is handled as a
            // plugin entry; other groups return null. The first child is taken, matching the
            // single-child groups built by findResource.
            if (pendingData instanceof GroupNode && ((GroupNode) pendingData).children != null && ((GroupNode) pendingData).children.isEmpty() == false) {
                if (this instanceof OfflineResourceManager2) {
                    GroupNode pendingPlugin = (GroupNode) pendingData;
                    String pluginResourceName = (String) pendingPlugin.children.keySet().iterator().next();
                    LeafNode pluginResource = (LeafNode) pendingPlugin.children.get(pluginResourceName);
                    resData = downloadResource(downloader, pluginResource);
                    // When the group's getEnabled() is true, the data is returned without touching
                    // the pending tables or saving anything.
                    if (pendingPlugin.getEnabled()) {
                        return resData;
                    }

                    if (resData != null) {
                        if (pendingResources.containsKey(pendingPlugin.getKey())) {
                            GroupNode pendingValue = (GroupNode) pendingResources.get(pendingPlugin.getKey());
                            if (pendingValue.children != null && pendingValue.children.containsKey(pluginResourceName)) {
                                if (null != pendingSnapshot) {
                                    ((LeafNode) (RetryableRequest) ((GroupNode) pendingSnapshot.get(pendingData.getKey())).children.get(pluginResourceName)).setVisible(false);
                                }
                                // Dropping the child, and then the group once it has no children
                                // left, stops the batch from downloading this entry again.
                                pendingValue.children.remove(pluginResourceName);
                                if (pendingValue.children.isEmpty()) {
                                    pendingResources.remove(pendingData.getKey());
                                }
                            }
                        }
                        saveZipEntry(pendingPlugin, pluginResource, resData);
                    } else {
                        failedResources.add(pendingData);
                    }
                }
            } else if (pendingData instanceof LeafNode) {
                resData = downloadResource(downloader, pendingData);
                if (resData != null) {
                    // Hiding the leaf in the snapshot makes the batch loop skip it; it is counted
                    // here instead.
                    if (null != pendingSnapshot) {
                        RetryableRequest tmpResData = (RetryableRequest) (pendingSnapshot.get(pendingData.getKey()));
                        if (tmpResData != null) {
                            tmpResData.setVisible(false);
                        }
                    }
                    downloadedCount++;
                    pendingResources.remove(pendingData.getKey());
                    saveFileResource(resData, (LeafNode) pendingData);
                } else {
                    failedResources.add(pendingData);
                }
            }
        } catch (Exception e) {
            Utils.printException(e);
        } finally {
            if (downloader != null) {
                downloader.reset();
            }
        }

        return resData;
    }

    /**
     * Writes the file to offline-resources/<key> and records its revision, enabled flag and tag in
     * the single-file cache. Null input or a key resolving outside that directory is ignored.
     */
    protected void saveFileResource(byte[] resData, LeafNode pendingResource) {
        if (resData == null || pendingResource == null) {
            return;
        }
        String singleDir = FileManager.FILEROOT.concat(offlineResourceDir).concat(pendingResource.getKey());
        if (!isWithinDir(FileManager.FILEROOT.concat(offlineResourceDir), singleDir)) {
            Utils.printLog("Offline==", "invalid resource path: " + pendingResource.getKey());
            return;
        }
        FileManager.saveFile(singleDir, resData, pendingResource.isEnabled());
        resourceCache.saveSingleValue(pendingResource.getKey(), pendingResource.getData(),
                pendingResource.isEnabled(), pendingResource.getTag());
    }

    /**
     * Returns false if any zip entry is missing from the group's children or has a wrong SHA-1.
     * Entries saved before that point stay on disk, and the group's revision is recorded only on
     * success.
     */
    protected boolean unzipBundle(byte[] resData, GroupNode pendingPlugin) {
        ByteArrayInputStream byteStream = null;
        BufferedInputStream bufferStream = null;
        ZipInputStream zipStream = null;
        boolean isSuccess = true;
        try {
            byteStream = new ByteArrayInputStream(resData);
            bufferStream = new BufferedInputStream(byteStream);
            zipStream = new ZipInputStream(bufferStream);
            ZipEntry zipEntry = null;

            if (pendingPlugin.children != null) {
                // Each entry is read fully into memory in 1024-byte chunks before hashing, since
                // the hash must cover the whole entry.
                while ((zipEntry = zipStream.getNextEntry()) != null) {
                    ByteArrayOutputStream entryBaos = new ByteArrayOutputStream(1024);
                    byte[] b = new byte[1024];
                    int read;
                    while ((read = zipStream.read(b)) != -1) {
                        entryBaos.write(b, 0, read);
                    }
                    String entryKey = zipEntry.getName().trim();
                    byte[] entryData = entryBaos.toByteArray();
                    entryBaos.close();
                    // Directory entries end in "/" and carry no data, so they are skipped.
                    if (entryKey.endsWith("/") || entryData == null) {
                        continue;
                    }
                    String hashKey = HMacAdapter.getSHA1(entryData);
                    LeafNode pendingResource = (LeafNode) pendingPlugin.children.get(entryKey);
                    if (!(pendingResource != null && Utils.compare(hashKey, pendingResource.getData()) == true)) {
                        isSuccess = false;
                        break;
                    }
                    saveZipEntry(pendingPlugin, (LeafNode) pendingPlugin.children.get(entryKey), entryData);
                }
            } else {
                // A group with no child list only gets its directory created: "plug.zip" creates
                // plug-in-resources/plug/.
                String pluginDir = FileManager.FILEROOT.concat(pluginResourceDir);
                String pluginPath = pluginDir.concat(pendingPlugin.getKey().substring(0, pendingPlugin.getKey().indexOf(".zip")));
                if (isWithinDir(pluginDir, pluginPath)) {
                    FileManager.createPath(pluginPath + File.separator);
                }
            }

            if (isSuccess) {
                resourceCache.savePluginValue(pendingPlugin.getKey(), pendingPlugin.getData(),
                        pendingPlugin.isEnabled(), pendingPlugin.getTag());
            }
            // The hook runs for both outcomes but not when an exception is thrown above.
            onZipBundleDone(pendingPlugin, isSuccess);
        } catch (IOException e) {
            Utils.printException(e);
        } catch (Exception e) {
            Utils.printException(e);
        } finally {
            try {
                if (zipStream != null) {
                    zipStream.close();
                }
                if (bufferStream != null) {
                    bufferStream.close();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (IOException e) {
                Utils.printException(e);
            }
        }
        return isSuccess;
    }

    /**
     * Fetches one resource on demand and saves it, first forcing priority 2 on the caller's object
     * so it is treated as an option resource. It returns the downloaded bytes, or null.
     */
    public byte[] read(RetryableRequest resource) {
        if (resource == null || Utils.isEmpty(resource.getKey())) {
            return null;
        }
        if (resource.getPriority() != 2) {
            resource.setPriority(2);
        }
        OfflineFetcher fetcher = null;
        byte[] resourceBin = null;
        try {
            fetcher = OfflineFetcher.create(this, resourceVersion, resourceMode);
            if (fetcher == null) {
                return null;
            }
            resourceBin = downloadResource(fetcher, resource);

            if (resourceBin != null && resourceBin.length > 1) {
                if (resource instanceof GroupNode) {
                    unzipBundle(resourceBin, (GroupNode) resource);
                } else {
                    saveFileResource(resourceBin, (LeafNode) resource);
                }
            }
        } catch (Exception e) {
            Utils.printException(e);
        } finally {
            if (fetcher != null) {
                fetcher.reset();
                fetcher = null;
            }
        }
        return resourceBin;
    }

    /**
     * Reads a resource that is already stored, checking it against the cached revision. A key with
     * a slash is a plugin entry; otherwise it is a single file.
     */
    public Object[] readResourceData(RetryableRequest resource) {
        if (resource == null || Utils.isEmpty(resource.getKey())) {
            return null;
        }
        Object[] result = null;
        String resourceName = resource.getKey();
        if (resourceName.contains("/")) {
            GroupNode pluginRes = new GroupNode(resourceName);
            String cachePluginRev = resourceCache.getPluginRev(resourceName);
            result = readZipResource(pluginRes, cachePluginRev, true);
        } else {
            LeafNode singleRes = new LeafNode(resourceName);
            String cacheRev = resourceCache.getSingleRev(resourceName);
            result = readFileResource(singleRes, cacheRev, true);
        }
        return result;
    }

    /**
     * Returns {path, data}. The path is the plugin file path, or the asset or temp path when the
     * data came from the assets. With isLatest, a hash mismatch nulls the data and deletes the
     * stored entry. Empty key or revision returns null.
     */
    public Object[] readZipResource(GroupNode rzp, String revision, boolean isLatest) {
        if (rzp == null || Utils.isEmpty(rzp.getKey()) || Utils.isEmpty(revision)) {
            return null;
        }
        byte[] resData = null;
        String resName = rzp.getKey();
        String pluginDir = FileManager.FILEROOT.concat(pluginResourceDir);
        String resPath = pluginDir.concat(resName);
        // The plugin's cached enabled flag is passed to readFile, matching the flag used when the
        // entry was saved.
        resData = FileManager.readFile(resPath, resourceCache.isPluginEnabled(resName));
        if (resData == null) {
            Object[] result = readAssetResource(rzp);
            if (result != null) {
                if (result[1] != null) {
                    resPath = (String) result[0];
                    resData = (byte[]) result[1];
                }
            }
            result = null;
        }
        // When isLatest is false the data is returned even if its hash does not match the
        // revision.
        if (!Utils.compare(HMacAdapter.getSHA1(resData), revision) && isLatest) {
            resData = null;
            deleteResource(ResourceHelper.toZipName(resName), resName);
        }
        return new Object[]{resPath, resData};
    }

    /**
     * version 2 resolves an H5 path and version 1 a file path; any other version returns "". An
     * empty resKey is derived from resName with ResourceHelper.toZipName.
     */
    public String resolveResourcePath(String resKey, String resName, int version) {
        if (Utils.isEmpty(resName)) {
            return null;
        }
        resKey = Utils.isEmpty(resKey) ? ResourceHelper.toZipName(resName) : resKey;
        String result = "";
        if (version == 2) {
            result = resolveH5Path(resKey, resName);
        } else if (version == 1) {
            result = resolveFilePath(resKey, resName);
        }
        return result;
    }

    public String resolveH5Path(String resKey, String key) {
        return null;
    }

    public String resolveFilePath(String resKey, String key) {
        return null;
    }

    /**
     * True only when a stored or bundled copy exists and passes the checks below. A bare key
     * ending in ".zip" is never complete, because whole plugins are not read this way.
     */
    public boolean isComplete(RetryableRequest resource) {
        if (resource == null || Utils.isEmpty(resource.getKey())) {
            return false;
        }
        String resourceName = resource.getKey();
        Object[] result = null;
        boolean validate = true;
        if (resourceName.contains("/")) {
            GroupNode pluginRes = new GroupNode(resourceName);
            String cachePluginRev = "";
            String zipName = ResourceHelper.toZipName(resourceName);
            // For plugins listed in the option descriptor, the value from resolveH5Path is used as
            // the revision and hash checking is switched off. That value is null here, so
            // readZipResource returns null.
            if (offlineStore.hasOptionKey(zipName)) {
                cachePluginRev = resolveH5Path(zipName, resourceName);
                validate = false;
            } else {
                cachePluginRev = resourceCache.getPluginRev(resourceName);
            }
            result = readZipResource(pluginRes, cachePluginRev, validate);
        } else {
            if (resourceName.endsWith(".zip")) {
                return false;
            } else {
                LeafNode singleRes = new LeafNode(resourceName);
                String cacheRev = resourceCache.getSingleRev(resourceName);
                result = readFileResource(singleRes, cacheRev, true);
            }
        }
        if (result == null) {
            return false;
        }
        return result[1] != null ? true : false;
    }

    public boolean validate(RetryableRequest resource) {
        return false;
    }

    /**
     * Same lookup as readZipResource for single files under offline-resources/. A hash mismatch
     * with isLatest deletes the file and its descriptor entries through exists.
     */
    public Object[] readFileResource(LeafNode res, String revision, boolean isLatest) {
        if (res == null || Utils.isEmpty(res.getKey()) || Utils.isEmpty(revision)) {
            return null;
        }
        byte[] resData = null;
        String resPath = "";
        resPath = FileManager.FILEROOT.concat(offlineResourceDir).concat(res.getKey());
        resData = FileManager.readFile(resPath, resourceCache.isSingleEnabled(res.getKey()));
        if (resData == null) {
            Object[] result = readAssetResource(res);
            if (result != null) {
                if (result[1] != null) {
                    resPath = (String) result[0];
                    resData = (byte[]) result[1];
                }
            }
            result = null;
        }
        if (!Utils.compare(HMacAdapter.getSHA1(resData), revision) && isLatest) {
            resData = null;
            exists(res);
        }

        return new Object[]{resPath, resData};
    }

    /**
     * Removes the plugin entry's file and cache record. The return value is false whether or not
     * anything was deleted.
     */
    protected boolean deleteResource(String pluginName, String resName) {
        String pluginDir = FileManager.FILEROOT.concat(pluginResourceDir);
        String resPath = pluginDir.concat(resName);
        if (isWithinDir(pluginDir, resPath)) {
            FileManager.deleteFile(resPath);
        }
        resourceCache.removePlugin(resName);
        return false;
    }

    /**
     * Resolves both paths canonically, so ".." and symbolic links are followed before comparing.
     * For example, base /files/offline-resources rejects /files/offline-resources-old/x, because
     * the prefix must end at a separator. An IOException counts as outside.
     */
    private static boolean isWithinDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns resourceIndex, which stays at -1 unless something else assigns it.
     */
    public int getResultCode() {
        return resourceIndex;
    }

    public void setProgressListener(Callbacks.SizeCallback progressListener) {
        this.progressListener = progressListener;
    }

    public void setResultListener(Callbacks.ListCallback listener) {
        this.resultListener = listener;
    }

    public void load(String jsonStr) {
    }

    public boolean contains(NamedItem pendingData) {
        return false;
    }

    public boolean isStale(NamedItem pendingData) {
        return false;
    }

    /**
     * Reads a resource bundled in the assets and returns {path, data}, or null when the asset is
     * missing or empty. When keys are initialized the data is decrypted.
     */
    protected Object[] readAssetResource(RetryableRequest resource) {
        if (resource == null || Utils.isEmpty(resource.getKey())) {
            return null;
        }
        String resPath = "";
        if (resource instanceof NamedItem) {
            resPath = h5Dir + resource.getKey();
        } else {
            resPath = offlineDir + resource.getKey();
        }
        byte[] resData = null;
        try {
            resData = FileManager.readAssetFile(activity, resPath);
        } catch (Exception e) {

        }

        if (resData == null || resData.length <= 0) {
            return null;
        }
        if (CryptoKeys.isInitialized()) {
            try {
                resData = AESAdapter.decrypt(resData, CryptoKeys.aesKey, CryptoKeys.aesIv);
                if (resData != null && resData.length > 0) {
                    String resourceMimeType = FileManager.getMIMEType(resource.getKey());
                    // Audio, video and office or PDF types are also written decrypted to a temp
                    // file, and the returned path points there instead of at the asset.
                    if (resourceMimeType.equals("audio") ||
                            resourceMimeType.equals("video") ||
                            resourceMimeType.equals("pdf") ||
                            resourceMimeType.equals("ppt") ||
                            resourceMimeType.equals("doc") ||
                            resourceMimeType.equals("xls")) {

                        if (Utils.isEmpty(tempDir)) {
                            tempDir = activity.getFilesDir().getPath() + File.separator + "temp-resources/" + "offline" + File.separator;
                        }
                        resPath = tempDir + resource.getKey();
                        // Keys that resolve outside the temp directory are not written, but the
                        // temp path is still returned.
                        if (isWithinDir(tempDir, resPath)) {
                            FileManager.saveFile(resPath, resData);
                        }
                    }
                }
            } catch (Exception e) {
                Utils.printException(e);
            }
        }

        return new Object[]{resPath, resData};
    }

    public void startUpdate() {
        setParams(null);
    }

    /**
     * Queues the update on the render pool at priorityLimit. doRun calls onBeforeDownload, then
     * checks for a cancel, then deletes outdated resources, then downloads the pending ones.
     * onSuccess then runs onDownloadComplete.
     */
    public void setParams(final HashMap params) {

        render.runTask(new EMPThreadPool.Task(EMPThreadPool.priorityLimit) {
            @Override
            public void doRun() throws Exception {
                OfflinePerfTest.startTiming("downloadMust");
                OfflinePerfTest.writeInfo(OfflinePerfTest.tag, "----------开始下载-------------");
                onBeforeDownload();
                // A cancel requested before this point makes the run end here and re-arms the flag
                // for the next run.
                if (!updateEnabled) {
                    updateEnabled = true;
                    return;
                }

                Utils.printLog("Offline==", "%%%%%%%%%%开始更新离线资源%%%%%%%%%%");
                // clear if necessary
                removeOutdatedResources();
                // download any pending resources
                downloadPendingResources(params);
            }

            @Override
            public void onSuccess() {
                onDownloadComplete();
            }
        });
    }

    /**
     * Clears failedResources after the result listener has received it. The completion alert
     * appears only when performance testing is on.
     */
    protected void onDownloadComplete() {
        failedResources.clear();
        OfflinePerfTest.writeInfo(OfflinePerfTest.tag, "----------结束下载-------------");
        OfflinePerfTest.endTiming("downloadMust");
        if (EMPConfig.newInstance().isPerfTestOn()) {
            OfflinePerfTest.saveTimings();
            render.alert(null, EMPTips.getOfflinePromptUpdateFinish());
        }

        Utils.printLog("Offline==", "%%%%%%%%%%离线资源更新完成%%%%%%%%%%");
    }

    /**
     * promptType 0 asks before an optional update and 1 demands a mandatory one; with prompts
     * turned off in config, either starts the update at once. -1 means resources are current, and
     * other values, including the default -2, do nothing.
     */
    protected void showUpdatePrompt() {
        if (0 == promptType || 1 == promptType) {
            final String title = EMPTips.getDialogTitleTip();
            final String okButton = EMPTips.getDialogButtonOK();
            final String cancelButton = EMPTips.getDialogButtonCancel();
            if (config.isOfflinePromptOn()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title);
                String msg = "";
                if (0 == promptType) {
                    msg = EMPTips.getOfflinePromptOptionalStart();
                    // OK sits in the dialog's negative-button slot and Cancel in the positive
                    // slot; only OK starts the update.
                    builder.setNegativeButton(okButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startUpdate();
                        }
                    }).setPositiveButton(cancelButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                } else if (1 == promptType) {
                    msg = EMPTips.getOfflinePromptMustStart();
                    // A mandatory update cannot be dismissed and offers only the OK button.
                    builder.setCancelable(false);
                    builder.setNegativeButton(okButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startUpdate();
                        }
                    });
                }
                builder.setMessage(msg);
                // The dialog is built here but shown on the UI thread, and only if the activity is
                // not finishing.
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            builder.show();
                        }
                    });
                }
            } else {
                startUpdate();
            }
        } else if (promptType == -1) {
            if (EMPConfig.newInstance().isPerfTestOn()) {
                OfflinePerfTest.saveTimings();
                render.alert(null, EMPTips.getOfflinePromptLatest());
            }
            Utils.printLog("Offline==", "~~~离线资源已最新！！！");
        }
    }
}
