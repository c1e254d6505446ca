package com.zalnolia.emp.data.offline;

import android.app.Activity;
import android.content.res.AssetManager;

import com.zalnolia.emp.Callbacks;
import com.zalnolia.emp.GroupNode;
import com.zalnolia.emp.LeafNode;
import com.zalnolia.emp.NamedItem;
import com.zalnolia.emp.OfflineResourceManager;
import com.zalnolia.emp.OfflineResourceManager2;
import com.zalnolia.emp.AppOfflineSession;
import com.zalnolia.emp.OfflineConfigLoader;
import com.zalnolia.emp.H5OfflineLoader;
import com.zalnolia.emp.OfflineUpdater;
import com.zalnolia.emp.OfflineStore;
import com.zalnolia.emp.OfflineStore2;
import com.zalnolia.emp.RetryableRequest;
import com.zalnolia.emp.data.AndroidPreferenceDB;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.lua.EMPLuaFactory;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one OfflineStore per application name and sends calls to it. An empty or null app name
 * always means the configured default app.
 */
public class OfflineController {

    private Activity activity = null;

    /**
     * Offline flows keyed by application name.
     */
    private Map flowMap = null;

    private EMPConfig config = null;
    /**
     * appName
     */
    private String appName = null;

    private EMPRender render;

    /**
     * Constructor of <code>OfflineController</code>.
     *
     * @param activity
     * @param render
     */
    public OfflineController(Activity activity, EMPRender render) {
        this.activity = activity;
        this.render = render;

        this.config = EMPConfig.newInstance();
        this.appName = this.config.getAppName();

        this.flowMap = new HashMap();

        // The default app's flow exists from construction onward, so getDefaultFlow does not
        // return null unless the key is changed by setAppName.
        createDefaultFlow();
    }

    private OfflineStore createDefaultFlow() {
        return createFlow((String) null);
    }

    /**
     * Creates the flow matching the configured offline version and registers it
     * under the given application name.
     */
    private OfflineStore createFlow(String appName) {

        if (Utils.isEmpty(appName)) {
            appName = this.appName;
        }

        OfflineResourceManager manager = null;

        if (this.config.getOfflineVersion() == 0.0f) {
            manager = new OfflineUpdater(this.activity, this.render);
        } else if (this.config.getOfflineVersion() == 1.0f) {
            manager = new OfflineResourceManager2(this.activity, this.render);
        } else if (this.config.getOfflineVersion() == 2.0f) {
            manager = new OfflineConfigLoader(this.activity, this.render);
        } else if (this.config.getOfflineVersion() == 2.1f) {
        	manager = new H5OfflineLoader(this.activity, this.render);
        } else if (this.config.getOfflineVersion() >= 3.0f) {
            manager = new AppOfflineSession(this.activity, this.render, appName);

            // Add appname to preferences
            String appNames = AndroidPreferenceDB.ANDROIDDB.getString("offline_AppNames");
            // "offline_AppNames" is a ';'-separated list. The contains check is a substring test,
            // so a name contained in an existing one is not appended again.
            if (Utils.isEmpty(appNames)) {
                appNames = appName;
            } else if (!appNames.contains(appName)) {
                appNames =appNames+ ";"+ appName;
            }
            AndroidPreferenceDB.ANDROIDDB.putString("offline_AppNames", appNames);
        }

        // Replaces any flow already registered for this name.
        this.flowMap.put(appName, manager);

        Utils.printLog("Offline==", this.config.getOfflineVersion()
                + " === new FlowManager ===" + " " + manager);

        return manager;
    }

    /**
     * @param appName
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }


    /**
     * Returns an instance of <code>OfflineStore</code>,
     * given an application name.
     *
     * @param appName The application name.
     * @param needCreate Whether a missing flow is created.
     * @return An instance of <code>OfflineStore</code>.
     */
    private OfflineStore getFlow(String appName, boolean needCreate) {
        OfflineStore retVal = null;
        if (Utils.isEmpty(appName)) {
            appName = this.appName;
        }
        if (flowMap.containsKey(appName)) {
            retVal = (OfflineStore) flowMap.get(appName);
        } else if (needCreate) {
            retVal = createFlow(appName);
        }
        return retVal;
    }


    /**
     * Lookup only; it never creates a flow.
     */
    private OfflineStore getFlowByName(String appName) {
        return getFlow(appName, false);
    }



    private String getAppName(CLEntity params) {
        String appName = null;
        if (params != null && params.containsKey("appname")) {
            appName = (String) params.get("appname");
        }
        return appName;
    }

    private OfflineStore getDefaultFlow() {
        return getFlowByName((String) null);
    }

    /**
     * Checks the offline flows again unless the client version is unchanged.
     */
    public void restoreOfflineFlows() {
        if (AndroidPreferenceDB.ANDROIDDB != null) {
            String lastVersion = AndroidPreferenceDB.ANDROIDDB
                    .getString("client_lastversion");
            String currentVersion = Utils.getVersionName(this.activity);
            if (!Utils.isEmpty(lastVersion)
                    && (Utils.isEmpty(lastVersion) || currentVersion.equals(lastVersion))) {

                AndroidPreferenceDB.ANDROIDDB.putString("client_lastversion",
                        currentVersion);

            } else {
                try {
                    if (this.config.getOfflineVersion() >= 3.0f) {
                        List newApps = null;
                        String newAppNames = AndroidPreferenceDB.ANDROIDDB.getString("offline_AppNames");
                        if(!Utils.isEmpty(newAppNames)){
                            String[] newAppArray = newAppNames.split(";");
                            newApps =new ArrayList();
                            for(String newApp : newAppArray){
                                newApps.add(newApp);
                            }
                        }
                        // Strips the trailing slash, giving "offline" for AssetManager.list.
                        String defPath = "offline/".substring(0,
                                "offline/".length() - 1);

                        AssetManager am = this.activity.getAssets();

                        String files[] = am.list(defPath);
                        OfflineStore manager = null;
                        for (int i = 0; i < files.length; i++) {
                            String[] appResFile = am.list("offline/" + files[i]);
                            if (appResFile.length > 0) {
                                // Removes apps already handled from assets so the second loop
                                // checks only names that exist just in preferences.
                                if (newApps != null && newApps.contains(files[i])) {
                                    newApps.remove(files[i]);
                                }
                                manager = this.getFlow(files[i], true);
                                if (manager != null) {
                                    manager.isAvailable();
                                }
                            }
                        }
                        if(newApps != null && newApps.size() > 0){
                            for(Object newApp : newApps){
                                manager = this.getFlow((String) newApp, true);
                                if (manager != null) {
                                    manager.isAvailable();
                                }
                            }
                        }
                    } else {
                        OfflineStore manager = this.getDefaultFlow();
                        if (manager != null) {
                            manager.isAvailable();
                        }
                    }

                } catch (IOException e) {
                    Utils.printException(e);
                }
            }

        }

    }

    public void onResume() {
        OfflineStore manager = getFlowByName(this.config.getAppName());
        if (manager != null) {
            manager.clear();
        }
    }

    /**
     * Runs synchronously on the caller's thread and creates the flow if needed. Returns -1 when no
     * manager exists.
     */
    public int executeAction(CLEntity params) {
        int prompType = -1;

        // sync task for compatibility
        OfflineStore manager = this.getFlow(this.getAppName(params), true);
        if (manager != null) {
            prompType = manager.count(params != null ? params.toHashMap() : null);
        }

        return prompType;
    }

    /**
     * Runs executeAction on the render pool. The callback fires from finally, so Lua always gets a
     * result, -1 on exception; a callbackID of 0 means no callback.
     */
    public void executeAsync(int render, final int callbackID, final CLEntity params) {
        final EMPLua lua = EMPLuaFactory.getEMPLua(render);
        lua.getEMPRender().runTask(new EMPThreadPool.Task(EMPThreadPool.priorityLimit) {
            public void doRun() {
                int type = -1;
                try {
                    type = executeAction(params);
                } catch (Exception e) {
                    Utils.printException(e);
                } finally {
                    if (callbackID != 0) {
                        Object[] returns = new Object[1];
                        returns[0] = type;
                        lua.callbackAndDispose(callbackID, returns);
                    }
                }
            }
        });
    }

    /**
     * @param params
     * @return
     */
    public String executeForResult(CLEntity params) {
        String ticket = "-2";
        OfflineStore manager = this.getFlow(this.getAppName(params), true);
        if (manager != null) {
            String result = manager.buildKey(params != null ? params.toHashMap() : null);
            ticket = Utils.isEmpty(result) ? "-2" : result;
        }
        return ticket;
    }

    /**
     * @param render
     * @param callbackID
     * @param params
     */
    public void executeAsyncForResult(int render, final int callbackID, final CLEntity params) {
        final EMPLua lua = EMPLuaFactory.getEMPLua(render);
        lua.getEMPRender().runTask(new EMPThreadPool.Task(EMPThreadPool.priorityLimit) {
            @Override
            public void doRun() {
                // -2 is kept when the flow yields no key. Otherwise the key is passed to
                // setUserData and the flow's promptType is reported.
                int type = -2;
                String appName = getAppName(params);
                String ticket = executeForResult(params);
                if(!Utils.isEmpty(ticket) && !"-2".equals(ticket)){
                    setUserData(ticket, appName);
                    type = getStatus(appName);
                }
                if (callbackID != 0) {
                    Object[] returns = new Object[1];
                    returns[0] = type;
                    lua.callbackAndDispose(callbackID, returns);
                }
            }
        });
    }

    /**
     * Passes the entity's parameters to the flow of its application.
     *
     * @param params
     */

    public void setEntityData(CLEntity params) {
        OfflineStore manager = this.getFlowByName(this.getAppName(params));
        if (manager != null) {
            manager.setParams(params != null ? params.toHashMap() : null);
        }
    }

    /**
     * @param render
     * @param progressChangedListener
     * @param otherListener
     * @param params
     */
    public void setCallbacks(int render, final int progressChangedListener,
                             final int otherListener, CLEntity params) {
        OfflineStore manager = this.getFlowByName(this.getAppName(params));
        if(manager ==null){
            return;
        }
        final EMPLua lua = EMPLuaFactory.getEMPLua(render);

        if (progressChangedListener != 0) {
            ((OfflineResourceManager)manager).setProgressListener(new Callbacks.SizeCallback() {
                public void onSizeChanged(final int downloadedSize, final int totalSize) {
                    if (progressChangedListener != 0) {
                        lua.callback(progressChangedListener, downloadedSize, totalSize);
                    }
                }
            });
        }

        if (otherListener != 0) {
            ((OfflineResourceManager)manager).setResultListener(new Callbacks.ListCallback() {
                public void onListLoaded(List result) {
                    if (otherListener != 0) {
                        CLEntity ret = new CLEntity();
                        if (result != null) {
                            for (int i = 0; i < result.size(); i++) {
                                RetryableRequest resource = (RetryableRequest) result.get(i);
                                // Lua tables are 1-based, so the first entry gets key 1.
                                ret.put(i + 1, resource.getUrl() + "/" + resource.getKey());
                            }
                        }
                        // callbackAndDispose frees the Lua callback, so the result listener
                        // reports only once.
                        lua.callbackAndDispose(otherListener, ret);
                    }
                }
            });
        }

        setEntityData(params);
    }

    /**
     * Hands the given value to the flow of the given application.
     *
     * @param name The value handed to the flow.
     */

    public void setUserData(String name ,String appName) {
        OfflineStore manager = this.getFlowByName(appName);
        if (manager != null) {
            manager.remove(name);
        }
    }

    /**
     * Returns the resource download latest state
     *
     * @return The resource download state.
     */

    public int getStatus(String appName) {
        int retVal = -2;

        OfflineStore manager = this.getFlowByName(appName);
        if (manager != null) {
            retVal = ((OfflineResourceManager)manager).promptType;
        }

        return retVal;
    }

    public boolean addItem(String url,String appName) {
        if (!Utils.isEmpty(url)) {
            OfflineStore manager = this.getFlowByName(appName);
            if (manager != null) {
                return manager.isComplete(new RetryableRequest(url));
            }
        }
        return false;

    }

    public boolean removeItem(String fileName,String appName) {
        if (!Utils.isEmpty(fileName)) {
            OfflineStore manager = this.getFlowByName(appName);
            if (manager != null) {
                return manager.contains(new NamedItem(fileName));
            }
        }
        return false;

    }

    public boolean addFile(String url,String appName) {
        if (!Utils.isEmpty(url)) {
            OfflineStore manager = this.getFlowByName(appName);
            if (manager != null) {
                return manager.validate(new RetryableRequest(url));
            }
        }
        return false;

    }

    public boolean removeFile(String fileName,String appName) {
        if (!Utils.isEmpty(fileName)) {
            OfflineStore manager = this.getFlowByName(appName);
            if (manager != null) {

                return manager.isStale(new NamedItem(fileName));
            }
        }
        return false;

    }

    /**
     * A path containing "/" is requested as an entry of the zip bundle named by
     * its first segment; a name without extension is taken as a zip bundle.
     *
     * @param filePath
     * @param priority
     * @param appName
     */

    public boolean downloadItem(String filePath, int priority,String appName) {
        RetryableRequest res = null;
        if (filePath.contains("/")) {
            String pl = filePath.substring(0, filePath.indexOf("/")) + ".zip";
            res = new GroupNode(pl);
            ((GroupNode) res).children = new HashMap();
            ((GroupNode) res).children.put(filePath, new LeafNode(filePath));
        } else {
            if (!filePath.contains(".")) {
                filePath = filePath + ".zip";
            }
            res = new RetryableRequest(filePath);
        }

        // Priority is set before the lookup, so the request is built even when no flow exists.
        res.setPriority(priority);
        
        OfflineStore manager = this.getFlowByName(appName);
        if (manager == null) {
            return false;
        }
        return manager.exists(res);
    }

    /**
     * Returns a copy of the offline JSON of the default flow.
     */

    public JSONObject getAppInfo() {
        try {
            OfflineStore manager = this.getDefaultFlow();
            if (manager == null) {
                return null;
            }
            JSONObject obj = ((OfflineResourceManager)manager).offlineJson;
            if (obj == null) {
                return null;
            }
            return new JSONObject(obj.toString());
        } catch (JSONException e) {
            Utils.printException(e);
        }
        return null;
    }

    /**
     * Returns a copy of the manifest JSON of the given application: its local option desc, the
     * optional resources it holds.
     */

    public JSONObject getManifest(String appName) {
        try {
            OfflineStore manager = this.getFlowByName(appName);
            if (manager == null) {
                return null;
            }
            JSONObject obj = ((OfflineResourceManager)manager).offlineStore.optionDesc;
            if (obj == null) {
                return null;
            }
            return new JSONObject(obj.toString());
        } catch (JSONException e) {
            Utils.printException(e);
        }
        return null;
    }

    /**
     * Returns a copy of the config JSON of the given application: the option desc the server
     * sent, with its download host "h" and mode "t".
     */

    public JSONObject getConfig(String appName) {
        try {
            OfflineStore manager = this.getFlowByName(appName);
            if (manager == null) {
                return null;
            }

            JSONObject obj = ((OfflineResourceManager)manager).offlineStore.optionServerDesc;
            if (obj == null) {
                return null;
            }
            return new JSONObject(obj.toString());
        } catch (JSONException e) {
            Utils.printException(e);
        }
        return null;
    }

    /**
     * Returns the local path of a zip bundle or a file.
     *
     * @param path pure name of the zip or file.
     * @return path in storage.
     */

    public String getFilePath(String path, String appName) {
        OfflineStore manager = this.getFlowByName(appName);
        if (manager == null) {
            return null;
        }
        if (path.endsWith(".zip")) {
            return ((OfflineResourceManager)manager).resourceCache.getBundlePath(path);
        } else {
            return ((OfflineResourceManager)manager).resourceCache.getPath(path);
        }
    }

    /**
     * Returns the resource's absolute path of the given.
     *
     * @param path pure name of a zip bundle or a resource.
     * @return resource local path.
     */

    public String getItemPath(String path) {
        if (Utils.isEmpty(path)) {
            return null;
        }
        OfflineStore manager = this.getDefaultFlow();
        if (manager == null) {
            return null;
        }
        OfflineResourceManager store = (OfflineResourceManager)manager;
        return store.resourceCache.resolvePath(
                path, store.resourceCache.baseDir);
    }

    /**
     * Downloads optional resource in the background and then callback.
     *
     * @param name       The resource name to download.
     * @param subPath    The sub path of the resource.
     * @param render     The id of the Lua instance.
     * @param callbackID The callback index of Lua value.
     * @param params     Parameters passed to the resource.
     */

    public void downloadOptional(String name, String subPath, final int render,
                                 final int callbackID, final CLEntity params) {
        final EMPLua lua = EMPLuaFactory.getEMPLua(render);
        lua.getEMPRender().runTask(new EMPThreadPool.Task(EMPThreadPool.priorityLimit) {
            boolean result = false;

            @Override
            public void doRun() throws Exception {
                Utils.printLog("Offline==", "%%%%%%%%%%下载可选资源%%%%%%%%%%");
                String appName = getAppName(params);
                // Priority 2 marks the optional download; getItem uses 1 and getOptionalItem 3.
                RetryableRequest res = queryItem(name, subPath, 2,appName);
                OfflineStore manager = getFlowByName(appName);

                if (manager == null || res == null) {
                    throw new Exception("可选资源下载失败!");
                }

                res.setParams(params == null ? null : params.toHashMap());
                Object data = manager.read(res);
                if (data != null) {
                    this.result = true;
                }
            }

            @Override
            public void onSuccess() {
                lua.callbackAndDispose(callbackID, this.result);
                if (this.result) {
                    Utils.printLog("Offline==", "%%%%%%%%%%可选资源下载成功%%%%%%%%%%"
                            + " = " + subPath + '/' + name);
                } else {
                    Utils.printLog("Offline==", "%%%%%%%%%%可选资源下载失败%%%%%%%%%%"
                            + " = " + subPath + '/' + name);
                }
            }

            @Override
            public void onFailure() {
                lua.callbackAndDispose(callbackID, false);
                Utils.printLog("Offline==", "%%%%%%%%%%可选资源下载出现异常!!!%%%%%%%%%%");
            }
        });
    }

    /**
     * Reads the data of a resource.
     *
     * @param path The path of the resource.
     * @return the data read, or null
     */

    public Object[] getItemData(String path) {
        return queryData(new RetryableRequest(path));
    }

    /**
     * Reads the data of a named file.
     *
     * @param fileName
     * @return the data read, or null
     */

    public Object[] getFileData(String fileName) {
        return queryData(new NamedItem(fileName));
    }

    /**
     * A request without a key returns null before any flow is touched.
     */
    private Object[] queryData(RetryableRequest res) {
        if (res == null || Utils.isEmpty(res.getKey())) {
            return null;
        }
        OfflineStore manager = this.getDefaultFlow();
        if (manager != null) {
            return ((OfflineResourceManager)manager).readResourceData(res);
        }
        return null;
    }

    private RetryableRequest queryItem(String url, String subPath, int priority, String appName) {
        RetryableRequest res = null;
        if (!Utils.isEmpty(url)) {
            OfflineStore manager = this.getFlowByName(appName);
            if (manager != null) {
                res = ((OfflineResourceManager)manager).findResource(url, subPath, priority);
            }
        }
        return res;
    }

    public RetryableRequest getItem(String url) {
        return queryItem(url, null, 1, null);
    }

    public NamedItem getOptionalItem(String url){
        RetryableRequest res = queryItem(url, null, 3, null);
        if(res instanceof NamedItem){
            return (NamedItem) res;
        }
        return null;
    }

    public byte[] readBytes(RetryableRequest resource) {
        OfflineStore manager = this.getDefaultFlow();
        if (manager != null) {
            return manager.readEncrypted(resource);
        }
        return null;
    }

    /**
     * Returns the MIME type stored with an h5 resource of the default flow; without one, the
     * type is guessed from the file name, and null when that fails too.
     *
     * @param fileName The key of the h5 resource.
     */
    public String getMimeType(String fileName) {
        OfflineStore manager = this.getDefaultFlow();
        String mime = null;
        if (manager != null) {
            OfflineStore2 cache = ((OfflineResourceManager)manager).resourceCache;
            mime = cache.readMime(fileName, cache.h5Store);
        }
        if (Utils.isEmpty(mime)) {
            mime = URLConnection.guessContentTypeFromName(fileName);
        }
        return mime;
    }

    /**
     * Returns the comment ("n") stored with a resource of the given application, or null.
     *
     * @param key The resource name.
     * @param appName The application name.
     */
    public String getFileComment(String key, String appName) {
        OfflineStore manager = this.getFlowByName(appName);
        if (manager == null || Utils.isEmpty(key)) {
            return null;
        }
        OfflineStore2 cache = ((OfflineResourceManager)manager).resourceCache;
        String comment = cache.getSingleName(key);
        if (Utils.isEmpty(comment)) {
            comment = cache.getPluginName(key);
        }
        return comment;
    }

    /**
     * Returns the hash result of the current application's flow.
     *
     * @return hash result, or -1.
     */

    public int getVersion() {
        try
        {
            OfflineStore manager = this.getFlowByName(this.config.getAppName());

            if (manager == null)
            {
                return -1;
            }

            return ((OfflineResourceManager2)manager).getHashResult();

        } catch (Exception ex){
            Utils.printException(ex);
        }
        return -1;
    }

    /**
     * Returns offline version of appname: the hash "s" of its client desc, "" when none.
     *
     * @return offline version.
     */

    public String getAppVersion() {

        return ((OfflineResourceManager)this.getFlowByName(this.config.getAppName())).offlineStore
                .getClientSession();
    }

    /**
     * Returns the hash "s" of the option desc the server sent to appname, "" when none.
     */
    public String getAppDesc() {
        return ((OfflineResourceManager)this.getFlowByName(this.config.getAppName())).offlineStore
                .getOptionServerSession();
    }

    /**
     * Hands the server's answer to the hash check to the flow of appname.
     */

    public void setAppDesc(String desc) {
        this.getFlowByName(this.config.getAppName()).load(desc);
    }

    /**
     * Flushes all offline flows.
     */
    public void releaseAll() {

        if(flowMap != null) {
            for (Object name : flowMap
                    .keySet()) {
                OfflineStore manager = (OfflineStore) flowMap.get(name);
                if (manager != null) {
                    manager.flush();
                }
            }
        }

    }

    public void refresh() {
        OfflineStore manager = this.getDefaultFlow();
        if (manager != null) {
            ((OfflineResourceManager)manager).cancelUpdate();
        }
    }
}
