/*
 * Keeps two local JSON descs in a CompactDescStore, client.desc for required resources and
 * option.desc for optional ones, and updates them from the server's offline protocol while it runs
 * the parent manager's download hooks. clear() starts a background check. hashResult comes from
 * the 102 reply (buildHashParams, count, load), and values 1, 2 or 3 lead to the 100 request
 * (requestVersionInfo, buildVersionRequestBody), whose reply remove() reads into resourceVersion,
 * resourceMode and the stored server option desc. Before downloading, the "l" node becomes
 * pendingResources and the "d" node becomes resourceList. Each saved file, zip entry or finished
 * bundle then writes its version back into the matching desc and saves it at once.
 */
package com.zalnolia.emp;

import android.app.Activity;

import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.net.CryptoHttpManager;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.EMPTips;
import com.zalnolia.emp.tool.Utils;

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
 * 离线资源管理：维护client.desc/option.desc的差分模型，并处理102、100协议
 */
public class OfflineResourceManager2 extends OfflineResourceManager{

    /**
     * Runs no init and builds no store, so activity, render and offlineStore are not set by this
     * constructor.
     */
    public OfflineResourceManager2() {}

    /**
     * @param activity
     * @param render
     */
    public OfflineResourceManager2(Activity activity, EMPRender render) {
        // init runs first and the store is built after it over resourceCache, the same cache that
        // normalizeDesc later fills.
        init(activity, render);
        offlineStore = new CompactDescStore(activity, resourceCache);
    }

    /**
     * -1 means no answer yet, and count also returns -1 when the request fails; clear() starts the
     * update flow only for 1, 2 or 3.
     */
    protected int hashResult = -1; // 102协议返回的hash_res值；本地无hash时为3

    /**
     * 重写父类方法
     * flag为0时同步差分模型
     */
    @Override
    protected void onOfflineJsonMissing(float flag){
        // The parent hook runs first; only flag 0 then marks the descs through
        // applyDescFlag(true).
        super.onOfflineJsonMissing(flag);

        if(flag == 0){
            offlineStore.applyDescFlag(true);
        }
    }


    /**
     * 重写父类方法
     * 处理离线协议中的l、o、p节点，并保存client.desc、option.desc
     */
    @Override
    protected   void onOfflineJsonLoaded(float flag,float online,JSONObject json){
        // Only a flag of exactly 1 handles the bundled JSON; any other flag returns without even
        // calling onOfflineJsonSkipped.
        if(flag != 1){
            return;
        }
        // The skipped hook is called as well, so the online == 0 sync also happens on this path.
        this.onOfflineJsonSkipped(flag, online, json);

        try {

            JSONObject serverClientDesc, serverOptionDesc;

            //必选资源
            if(json.has("l")){
                // Reparsing from the string gives a separate object, so the in-place edits made by
                // normalizeDesc do not reach the caller's json.
                serverClientDesc = new JSONObject(json.getJSONObject("l").toString());
                // With withChecksum false, each non-zip entry is reduced to its "r" string and zip
                // blocks stay inside the returned desc instead of going into optionDesc.
                serverClientDesc = this.normalizeDesc(serverClientDesc,false);
                offlineStore.setClientDesc(serverClientDesc);
                Utils.printLog("Offline==", "预置必选资源client.desc"+serverClientDesc.toString());
            }

            //服务器可选资源
            if (json.has("o")) {
                // The "o" node is copied and stored as the server option desc, which findResource,
                // resolveH5Path and read later search.
                serverOptionDesc = new JSONObject(json.getJSONObject("o").toString());
                offlineStore.setOptionServerDescAndSave(serverOptionDesc);
            }

            //可选资源，结果已在normalizeDesc中写入
            if (json.has("p")) {
                // "p" is not copied; normalizeDesc edits it in place and puts its zip blocks into
                // optionDesc through putOptionObject, so its return value is not needed.
                JSONObject jsonOption = json.getJSONObject("p");
                this.normalizeDesc(jsonOption,true);
                Utils.printLog("Offline==", "预置可选资源option.desc" + offlineStore.optionDesc.toString());
            }
            // Both descs are saved even when "l" or "p" was absent, so the saved files reflect
            // whatever the store held.
            offlineStore.saveClientDesc();
            offlineStore.saveOptionDesc();
            return;
        } catch (JSONException e) {
            Utils.printException(e);
        }
    }


    /**
     * 重写父类方法
     * online为0时同步差分模型
     */
    @Override
    protected  void onOfflineJsonSkipped(float flag,float online,JSONObject json){
        super.onOfflineJsonSkipped(flag, online, json);
        if(online == 0){
            offlineStore.applyDescFlag(true);
        }
    }


    /**
     * 规整desc：非zip节点替换为其"r"值，各节点的rev/n写入缓存
     *
     * @param desc
     * @param withChecksum  true 表示可选资源
     * @return 规整后的desc
     */
    private JSONObject normalizeDesc(JSONObject desc, boolean withChecksum) {

        //非zip节点
        final Map<String,String> mapOptionNormalized = new HashMap<>();
        //zip节点及其子节点
        final Map<String,String> mapClientNormalized = new HashMap<>();
        // Example: key "a.js" with {"r":"5","n":"x"} becomes desc "a.js":"5" and single-store text
        // {"rev":"5","n":"x"}; key "b.zip" with {"r":"3","c":{"b/c.js":"2"},"e":1} puts
        // "b.zip"→{"rev":"3"} and "b/c.js"→{"rev":"2"} into the plugin store and loses "e".
        try {
            StringBuffer stringBuffer=new StringBuffer();

            Iterator iterator = desc.keys();
            while (iterator.hasNext()) {
                String key     = (String)iterator.next();

                // The one buffer is reused for every key and child, so it is emptied before each
                // new entry is built.
                stringBuffer.setLength(0);
                // Entries whose value is not an object, such as a plain string, are left unchanged
                // and add nothing to the cache.
                if (! (desc.get(key) instanceof JSONObject)) {
                    continue;
                }

                // block is the live object inside desc, so the later removals of "e" and "n"
                // change desc itself.
                final JSONObject block = desc.getJSONObject(key);

                //已存在的可选包：清除缓存和本地文件
                if(withChecksum && offlineStore.hasOptionKey(key) && key.indexOf(".zip") >= 0){
                    // Only keys containing ".zip" name a package; the pack name is the part
                    // before it.
                    String packName = key.substring(0,key.indexOf(".zip"));
                    // When an optional package is already known, its cached plugin entry and its
                    // folder under FILEROOT plus pluginResourceDir are removed; for key "x.zip"
                    // the pack name is "x".
                    resourceCache.removePluginEntry(packName);
                    FileManager.deleteFile(FileManager.FILEROOT.concat(pluginResourceDir).concat(packName));
                }

                // The cache value is JSON text of the form {"rev":"<r>"} with an optional "n", and
                // a missing "r" throws, which ends the loop.
                stringBuffer.append("{\"rev\":\"").append(block.getString("r")).append("\"");
                if(block.has("n")){
                    stringBuffer.append(",\"n\":\"").append(block.getString("n")).append("\"");
                }
                stringBuffer.append("}");

                if(key.endsWith(".zip")){

                    // Zip keys go to the plugin map under their full key, and each child of "c"
                    // gets its own entry.
                    mapClientNormalized.put(key,stringBuffer.toString());
                    //zip包的子节点
                    if(block.has("c")){
                        Iterator iterator2 = block.getJSONObject("c").keys();
                        while (iterator2.hasNext()) {
                            String key2     = (String)iterator2.next();
                            stringBuffer.setLength(0);
                            // Here each child value in "c" is read as a plain version string, not
                            // as an object.
                            stringBuffer.append("{\"rev\":\"").append(block.getJSONObject("c").getString(key2)).append("\"}");
                            mapClientNormalized.put(key2, stringBuffer.toString());
                        }
                    }

                    //删除zip节点的e、n字段
                    block.remove("e");
                    // "n" was already copied into the buffer above, so dropping it here only trims
                    // the stored block.
                    block.remove("n");
                    if(withChecksum){
                        // Only optional zip blocks are moved into optionDesc; required ones stay
                        // in the desc returned to the caller.
                        offlineStore.putOptionObject(key,block);
                    }
                }else {
                    // The object value is replaced by its version string under the same key, so
                    // the desc keeps one flat string per file.
                    desc.put(key,block.getString("r"));
                    mapOptionNormalized.put(key,stringBuffer.toString());
                }
            }
        }catch (Exception e){
            Utils.printException(e);
        }finally {
            // This runs in finally, so entries gathered before a failing key are still written to
            // the cache even after an exception.
            resourceCache.putAll(mapOptionNormalized, resourceCache.singleStore);
            resourceCache.putAll(mapClientNormalized, resourceCache.pluginStore);
            mapOptionNormalized.clear();
            mapClientNormalized.clear();
        }
        return desc;
    }

    /**
     * 后台检查资源版本：hash_res为1、2、3时请求版本信息并进入下载流程
     */
    @Override
    public void clear() {
        // The check runs as a pool task at priorityLimit, so network calls stay off the calling
        // thread.
        this.render.runTask(new EMPThreadPool.Task(EMPThreadPool.priorityLimit) {
            @Override
            public void doRun() throws Exception {
                // 获取当前的资源版本号
                getLocalVersion();
                // 3 is also set locally when no hashes are stored or the 102 reply was empty, so a
                // first run always asks for versions.
                if (1 == hashResult || 2 == hashResult || 3 == hashResult) {
                    // An empty reply ends the task quietly, with no prompt and no download.
                    String reply = requestVersionInfo();
                    if (!Utils.isEmpty(reply)) {
                        // 核对版本号以后的下载流程
                        remove(reply);
                        showUpdatePrompt();
                    }
                } else {
                    // Every other result, including -1 from a failed request, is treated as up to
                    // date; under perf testing, timings are saved and a prompt is shown.
                    if (EMPConfig.newInstance().isPerfTestOn()) {
                        OfflinePerfTest.saveTimings();
                        render.alert(null, EMPTips.getOfflinePromptLatest());
                    }
                    Utils.printLog("Offline==", "~~~离线资源已最新！！！");
                }
            }
        });
    }

    /*
	 * 组装102协议参数
	 */
    public StringBuffer buildHashParams(HashMap headers) {
        // Both stored session hashes are read; when both are empty hashResult becomes 3, and
        // otherwise it keeps its earlier value until load replaces it.
        String hashNew = this.offlineStore.getClientSession();
        String hashOption = this.offlineStore.getOptionServerSession();
        if (Utils.isEmpty(hashNew) && Utils.isEmpty(hashOption)) {
            hashResult = 3;
        }

        StringBuffer body = new StringBuffer();
        // A null hash is sent as an empty value, e.g. "hash=&option_hash=..." on a device with
        // nothing stored.
        body.append("hash=").append((hashNew == null ? "" : hashNew));
        body.append("&option_hash=").append((hashOption == null ? "" : hashOption));
        body.append("&platform=").append(Utils.getPlatform().toLowerCase());
        body.append("&resolution=").append(Utils.getScreenResolution(activity));
        return body;
    }


    /*
	 * 核对当前的资源版本号（102协议）
	 */
    @Override
    public int count(HashMap headers) {
        String reply = null;
        try {
            // The body is posted as form text to the server URI plus "/ota/resource_hash?", and
            // the reply is unescaped before it is checked.
            StringBuffer body = this.buildHashParams(headers);
            Utils.printLog("Offline==", "/ota/resource_hash? body:\n" + body.toString());
            CryptoHttpManager httpManager = new CryptoHttpManager(activity);
            reply = (String) httpManager.sendPostRequest(config.getServerUri().concat("/ota/resource_hash?"), body.toString(), true, "application/json", null);
            Utils.printLog("Offline==", "/ota/resource_hash? reply:\n" + reply);
            if (!Utils.isEmpty(reply)) {
                reply = Utils.unescapeHTML(reply);
                reply = Utils.insteadOfSpecillCharacter(reply, true);
            }
        } catch (Exception e) {
            Utils.printException(e);
        } finally {
            // The check sits in finally, so a reply that arrived before an exception is still
            // handled.
            if (!Utils.isEmpty(reply)) {
                // A reply starting with {"message": is a server error; it returns -1 and, under
                // perf testing, saves timings and alerts.
                if (reply.trim().startsWith("{\"message\":")) {
                    Utils.printLog("Offline==", "/ota/resource_hash?~~~ 服务器返回错误信息：" + reply);
                    if (EMPConfig.newInstance().isPerfTestOn()) {
                        OfflinePerfTest.saveTimings();
                        render.alert(null, EMPTips.getOfflinePromptServerError());
                    }
                } else {
                    // Any other non-empty reply is parsed by load, and the returned value is the
                    // hashResult that follows from it.
                    this.load(reply);
                    return hashResult;
                }
            }
        }
        // Reached for an empty or null reply or an error message.
        return -1;
    }


    /*
	 * 解析102协议返回的hash_res
	 */
    @Override
    public void load(String resultValue) {
        try {
            if (Utils.isEmpty(resultValue)) {
                // An empty reply counts as 3. A number such as "2" becomes 2, while text that is
                // not an integer is logged and leaves hashResult unchanged, for example still 3
                // from buildHashParams.
                this.hashResult = 3;
            } else {
                this.hashResult = Integer.parseInt(resultValue);
            }
        } catch (NumberFormatException n) {
            Utils.printException(n);
        }
    }


    /*
	 * 获取资源包的版本号以及包的下载路径（100协议）
	 */
    @Override
    public StringBuffer buildVersionRequestBody(HashMap headers) {
        // 提交的模式为form	param
        StringBuffer body = new StringBuffer();
        // The full desc snapshot is URI-escaped so it can travel as one form field, and hash_res
        // echoes the 102 result back to the server.
        body.append("desc=").append(Utils.escapeURIComponent(this.offlineStore.getDescSnapshot()));
        body.append("&platform=").append(Utils.getPlatform().toLowerCase());
        body.append("&resolution=").append(Utils.getScreenResolution(activity));
        body.append("&hash_res=").append(String.valueOf(hashResult));
        // The offline version is sent through an int cast.
        body.append("&version=").append((int)config.getOfflineVersion());
        return body;
    }

    /**
     * 请求前重新加载本地desc
     */
    @Override
    public String requestVersionInfo(){
        // Descs are reloaded from storage only when client resources exist, so the snapshot sent
        // next includes versions saved by earlier downloads.
        if(offlineStore.hasClientResources()){
            offlineStore.reloadClientDesc();
            offlineStore.reloadOptionDesc();
        }
        return super.requestVersionInfo();
    }


    /**
     * 解析离线协议中的m、h、t、o、l节点
     */
    @Override
    public void remove(String reply){

        // After the parent handles the reply, offlineJson is read here, and nothing happens when
        // it is null.
        super.remove(reply);

        try {
            if (offlineJson != null) {
                // "m" is required: if it is missing, getInt throws and every later field is
                // skipped.
                promptType = offlineJson.getInt("m");
                if (offlineJson.has("h")) {
                    resourceVersion = offlineJson.getString("h");
                }
                // A trailing slash is added so that paths can be appended directly, e.g. "res/v2"
                // becomes "res/v2/".
                if (!Utils.isEmpty(resourceVersion) && !resourceVersion.endsWith("/")) {
                    resourceVersion = resourceVersion + "/";
                }
                if (offlineJson.has("t")) {
                    resourceMode = offlineJson.getInt("t");
                }
                if (offlineJson.has("o")) {
                    // A copy of "o" is stored with "h" and "t" added, so read() can restore the
                    // base address and mode from the store later.
                    JSONObject options = new JSONObject(offlineJson.getJSONObject("o").toString());
                    options.put("h", resourceVersion);
                    options.put("t", resourceMode);
                    offlineStore.setOptionServerDescAndSave(options);
                }
                // Only when "m" is -1 is the "s" value of "l" stored and saved into the client
                // desc here.
                if (promptType == -1) {
                    if (offlineJson.has("l")) {
                        JSONObject tmp = offlineJson.getJSONObject("l");
                        if (tmp.has("s")) {
                            offlineStore.putClientValue("s", tmp.getString("s"));
                            offlineStore.saveClientDesc();
                        }
                    }
                }
            } else {
                return;
            }
        }catch (JSONException e){
            Utils.printException(e);
        }
    }

    /**
     * 下载前处理
     * 1.由l节点生成待下载资源表
     * 2.解析d节点
     */
    @Override
    protected void onBeforeDownload(){
        try {
            // Both counters are reset before parsing because parseResourceGroup adds to
            // totalCount.
            this.totalCount = 0;
            this.downloadedCount = 0;
            if (offlineJson.has("l")) {
                pendingResources = new Hashtable<>();
                // The placeholder table is replaced by the parsed one, which is null if "l" could
                // not be parsed.
                this.pendingResources = this.parseResourceTable(offlineJson.getJSONObject("l"));
            }

            // "d" is parsed whether or not "l" was present.
            this.parseDownloadList();
        } catch (JSONException e) {
            Utils.printException(e);
        }
    }

    /**
     * @param desc2 离线协议中的资源节点
     * @return key为资源名的资源表
     */
    private Hashtable parseResourceTable(JSONObject desc2) {
        // Each key of "l" is passed on as the base URL of its group, and the groups are merged
        // into one table keyed by resource name; if the same name appears under two URLs, the
        // later one wins.
        if (desc2 == null) {
            return null;
        }
        try {
            final Hashtable<String, RetryableRequest> table = new Hashtable<>();
            Iterator iterator = desc2.keys();
            String key;
            while (iterator.hasNext()) {
                key = (String)iterator.next();
                if (!(desc2.get(key) instanceof JSONObject)) {
                    continue;
                }
                table.putAll(this.parseResourceGroup(key, desc2.getJSONObject(key)));
            }
            return table;
        }catch (JSONException e){
            Utils.printException(e);
        }
        return null;
    }

    /**
     * Builds one node for each object entry of a group: ".zip" keys become GroupNodes with
     * children from "c", and other keys become LeafNodes. The group key is stored as the node's
     * URL, and the download total is added up along the way.
     */
    @SuppressWarnings("unchecked")
    private Hashtable parseResourceGroup(String url, JSONObject block) {
        if (block == null) {
            return null;
        }
        RetryableRequest resource;
        Hashtable<String,RetryableRequest> table = new Hashtable<>();
        try {
            Iterator iterator = block.keys();
            JSONObject sum = null;
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                if(block.get(key) instanceof JSONObject){
                    sum = block.getJSONObject(key);
                }else{
                    continue;
                }
                if (key.endsWith(".zip")) {
                    resource = new GroupNode();
                } else {
                    resource = new LeafNode();
                }
                if (!Utils.isEmpty(url)) {
                    resource.setUrl(url);
                }
                resource.setKey(key);
                // "r" becomes the node data, which is its version, and "n" becomes its tag.
                if (sum.has("r")) {
                    resource.setData(sum.getString("r"));
                }
                if (sum.has("n")) {
                    resource.setTag(sum.getString("n"));
                }
                if (resource instanceof GroupNode) {
                    List<String> array = null;
                    GroupNode gnode = (GroupNode) resource;
                    //e为1时全部子节点选中，为数组时只选中其中的子节点
                    if (sum.has("e")) {
                        // "e" as the integer 1 enables the whole package, while an array lists the
                        // child keys to select, e.g. ["p/a.js"] selects just that child.
                        Object object = sum.get("e");
                        if (object instanceof Integer) {
                            if (sum.getInt("e") == 1) {
                                gnode.setEnabled(true);
                            }
                        } else if (object instanceof JSONArray) {
                            array = new ArrayList<>();
                            JSONArray ja = (JSONArray)sum.getJSONArray("e");
                            for (int i = 0; i < ja.length(); i++) {
                                array.add(ja.getString(i));
                            }
                        }
                    }
                    // "a" equal to 0 turns off the node's second enabled flag.
                    if (sum.has("a") && sum.getInt("a")==0) {
                        gnode.setEnabled2(false);
                    }
                    if (sum.has("c")) {
                        gnode.children = new HashMap<>();
                        if(sum.has("c")){
                            Iterator iterator2 = sum.getJSONObject("c").keys();
                            String _key2;
                            JSONObject sum2 = null;
                            while (iterator2.hasNext()) {
                                LeafNode node2 = new LeafNode();
                                _key2 = (String)iterator2.next();
                                node2.setKey(_key2);
                                // A child URL is the package URL plus "/" plus the key without
                                // ".zip", e.g. URL "res" with key "p.zip" gives "res/p".
                                String url2 = resource.getUrl() + "/" + resource.getKey().substring(0, resource.getKey().length() - 4);
                                node2.setUrl(url2);
                                // In the protocol, each child in "c" is an object carrying "r" and
                                // an optional "u".
                                sum2 = sum.getJSONObject("c").getJSONObject(node2.getKey());
                                node2.setData(sum2.getString("r"));
                                if (sum2.has("u") && sum2.getInt("u") == 1) {
                                    node2.setEnabled3(true);
                                }
                                // A child is enabled when the package is enabled or when "e"
                                // listed its key.
                                if (gnode.isEnabled()
                                        || (array != null && !array.isEmpty() && array.contains(node2.getKey()))) {
                                    node2.setEnabled(true);
                                }
                                gnode.children.put(node2.getKey(), node2);
                            }
                        }
                    }
                    // A package whose getEnabled() is true counts as one download; otherwise each
                    // child counts once, so 3 children add 3.
                    if (gnode.getEnabled()) {
                        this.totalCount += 1;
                    } else {
                        this.totalCount += gnode.children.size();
                    }
                } else if (resource instanceof LeafNode) {
                    LeafNode lnode = (LeafNode) resource;
                    // A leaf with "u" 1 gets its third flag and a leaf with "e" 1 is enabled; each
                    // leaf adds one to the total.
                    if (sum.has("u") && sum.getInt("u") == 1) {
                        lnode.setEnabled3(true);
                    }
                    if (sum.has("e") && sum.getInt("e") == 1) {
                        lnode.setEnabled(true);
                    }
                    this.totalCount++;
                }
                // A key seen again replaces the earlier node.
                table.put(resource.getKey(), resource);
            }
        }catch (JSONException e){
            // On a JSON error, the nodes parsed up to that point are still returned.
            Utils.printException(e);
        }
        return table;
    }

    /**
     * 解析d节点
     */
    protected void parseDownloadList()  {
        try {
            // Without "d", any earlier resourceList is kept as it was.
            if (this.offlineJson == null || !this.offlineJson.has("d")) {
                return;
            }

            this.resourceList = new ArrayList<>();
            JSONArray dlist = this.offlineJson.getJSONArray("d");
            GroupNode gnode = null;
            JSONObject json = null;
            String item;
            // Example: ["a.js", {"p.zip":["p/x.js","p/y.js"]}] gives a RetryableRequest for "a.js"
            // and a GroupNode "p.zip" with two LeafNodes. Elements of any other type are ignored.
            for (int i = 0; i < dlist.length(); i++) {
                Object obj = dlist.get(i);
                if (obj instanceof JSONObject) {
                    gnode = new GroupNode();
                    json = (JSONObject) obj;
                    // Only the first key of an object element is used as the package name; no URL
                    // or version is set on these nodes.
                    gnode.setKey((String) json.keys().next());
                    gnode.children = new HashMap<>();
                    JSONArray childrenKeys = json.getJSONArray(gnode.getKey());
                    LeafNode child;
                    for (int j = 0; j < childrenKeys.length(); j++) {
                        item = childrenKeys.getString(j);
                        child = new LeafNode(item);
                        gnode.children.put(item, child);
                    }
                    this.resourceList.add(gnode);
                } else if (obj instanceof String) {
                    this.resourceList.add(new RetryableRequest((String) obj));
                }
            }
        }catch (JSONException e){
            // On a JSON error, the entries added so far stay in resourceList.
            Utils.printException(e);
            return;
        }
    }


    /**
     * For priority 1, every child of a GroupNode is deleted through deleteResource and "s" is
     * dropped from the saved client desc; the returned value is then the result of the last child
     * deletion, not the parent's.
     */
    @Override
    public boolean exists(RetryableRequest res) {
        boolean success = super.exists(res);
        if(res.getPriority() == 1){
            if(res instanceof GroupNode){
                GroupNode gn = (GroupNode) res;

                if(gn.children != null && !gn.children.isEmpty()){
                    Iterator iterator = gn.children.keySet().iterator();
                    while (iterator.hasNext()) {
                        //删除子节点
                        success = this.deleteResource(gn.getKey(), (String)iterator.next());
                    }
                }
            }
            offlineStore.removeClientKey("s");
            offlineStore.saveClientDesc();
        }
        return success;
    }


    /**
     * 没有下载失败的资源时，记录l节点的s值
     */
    @Override
    protected void onDownloadComplete(){
        // "s" from "l" is recorded only when no resource failed, and a missing "l" or "s" is
        // silently ignored. The parent's completion runs after this in every case.
        if (this.failedResources.isEmpty()) {
            try {
                offlineStore.putClientValue("s", this.offlineJson.getJSONObject("l").getString("s"));
                offlineStore.saveClientDesc();
            } catch (JSONException e) {}
        }
        super.onDownloadComplete();
    }

    /**
     * 保存文件资源后更新对应的desc
     */
    @Override
    protected void saveFileResource(byte[] data, LeafNode leaf) {
        // After the parent saves the file, its version is stored under its key, e.g. "a.js"→"7":
        // priority 1 goes to client.desc, priority 2 to option.desc, and other priorities record
        // nothing.
        super.saveFileResource(data, leaf);
        if (leaf.getPriority() == 1) {
            offlineStore.putClientValue(leaf.getKey(), leaf.getData());
            offlineStore.saveClientDesc();
        } else if (leaf.getPriority() == 2) {
            offlineStore.putOptionValue(leaf.getKey(), leaf.getData());
            offlineStore.saveOptionDesc();
        }
    }


    /**
     * 下载zip包处理
     *
     * @param gnode
     */
    @Override
    protected boolean downloadZipBundle(GroupNode gnode,OfflineFetcher resourceFetcher) {
        boolean isBundleOK = true;
        // A package with no children counts as complete at once, and onZipBundleDone is not
        // called.
        if (gnode.children == null || gnode.children.isEmpty()) {
            return isBundleOK;
        }
        try {
            LeafNode child;
            Map<String, LeafNode> childValues;
            byte[] buffer;
            // A copy is iterated because the loop removes children from the pending group, which
            // may be this same gnode.
            childValues = new Hashtable<>(gnode.children);
            Iterator<String> iterator = childValues.keySet().iterator();
            while(iterator != null && iterator.hasNext()){
                child = childValues.get(iterator.next());
                // Children that are not visible are not downloaded, but they are still counted and
                // removed from the pending group.
                if(child.isVisible()){
                    buffer = this.downloadResource(resourceFetcher,child);
                    if (buffer != null) {
                        this.saveZipEntry(gnode, child, buffer);
                        OfflinePerfTest.writeInfo("下载成功", child.getUrl() + "/" + child.getKey());
                    } else {
                        // One failed child marks the whole bundle as failed, but the remaining
                        // children are still tried.
                        isBundleOK = false;
                        OfflinePerfTest.writeInfo("下载失败", child.getUrl() + "/" + child.getKey());
                    }
                }
                downloadedCount++;

                //下载任务移除
                ((GroupNode) this.pendingResources.get(gnode.getKey())).children.remove(child.getKey());
            }

            childValues.clear();
            // onZipBundleDone runs only if the loop finished; after an exception it is skipped and
            // the current flag is returned.
            this.onZipBundleDone(gnode, isBundleOK);
        }catch (Exception e) {
            Utils.printException(e);
        }
        return isBundleOK;
    }

    /**
     * 读取资源前补全资源地址和t值
     */
    @Override
    public byte[] read(RetryableRequest resource) {
        // Before the parent reads, the base address is filled in when empty, from the stored "h"
        // or else from the server URI without a port, and it is given a trailing slash. The mode
        // is taken from "t" only while it is still 0. Any exception is logged and null is
        // returned.
        Exception exception2 = null;
        try {
            if (Utils.isEmpty(this.resourceVersion)) {
                if (offlineStore.optionServerDesc.has("h")) {
                    this.resourceVersion = offlineStore.optionServerDesc.getString("h");
                } else {
                    //未配置h时使用服务器地址
                    this.resourceVersion = config.getServerUriNoPort();
                }
            }
            if (!this.resourceVersion.endsWith("/")) {
                this.resourceVersion =  this.resourceVersion + "/";
            }
            if(this.resourceMode == 0 && offlineStore.optionServerDesc.has("t")) {
                this.resourceMode = offlineStore.optionServerDesc.getInt("t");
            }
            return super.read(resource);
        }catch (Exception e){
            exception2 = e;
        }finally {
            if(exception2 != null){
                Utils.printException(exception2);
            }
        }
        return null;
    }

    /**
     * 保存zip包中的子资源后，把子资源的版本写入对应desc的c节点
     */
    @Override
    protected void saveZipEntry(GroupNode zipResource, LeafNode resource, byte[] reply) {

        // The parent stores the data first; this override then records the child version.
        super.saveZipEntry(zipResource, resource, reply);

        try {
            // Example: child "p/x.js" with version "4" gives {"c":{"p/x.js":"4"}}, which is
            // inserted whole when the package is new. Otherwise only that child's value inside the
            // existing "c" is set.
            JSONObject desc = new JSONObject().put("c",new JSONObject().put(resource.getKey(), resource.getData()));

            if (zipResource.getPriority() == 1) {
                if (!offlineStore.hasClientKey(zipResource.getKey())) {
                    offlineStore.putClientObject(zipResource.getKey(), desc);
                } else {
                    offlineStore.putClientValueAt(zipResource.getKey(), "c", resource.getKey(), resource.getData());
                }

                offlineStore.saveClientDesc();
            } else if (zipResource.getPriority() == 2) {

                if (!offlineStore.hasOptionKey(zipResource.getKey())) {
                    offlineStore.putOptionObject(zipResource.getKey(), desc);
                } else {
                    offlineStore.putOptionValueAt(zipResource.getKey(), "c", resource.getKey(), resource.getData());
                }
                offlineStore.saveOptionDesc();
            }
        } catch (JSONException e) {
            Utils.printException(e);
        }

    }

    /**
     * zip包全部下载成功后，把包的版本写入对应desc的r字段
     */
    @Override
    protected void onZipBundleDone(GroupNode zipResource, boolean bundleOK) {
        // Only a fully downloaded bundle gets its package version written as "r", so a failed
        // bundle keeps its old "r" and the child versions saved so far.
        try {
            if (bundleOK) {
                JSONObject desc = new JSONObject().put("r", zipResource.getData());

                if (zipResource.getPriority() == 1) {

                    if (!offlineStore.hasClientKey(zipResource.getKey())) {
                        offlineStore.putClientObject(zipResource.getKey(), desc);
                    } else {
                        offlineStore.putClientValueIn(zipResource.getKey(), "r", zipResource.getData());
                    }

                    offlineStore.saveClientDesc();

                } else if (zipResource.getPriority() == 2) {
                    if (!offlineStore.hasOptionKey(zipResource.getKey())) {
                        offlineStore.putOptionObject(zipResource.getKey(), desc);
                    } else {
                        offlineStore.putOptionValueIn(zipResource.getKey(), "r", zipResource.getData());
                    }

                    offlineStore.saveOptionDesc();
                }

            }

        } catch (Exception e) {
            Utils.printException(e);
        }
    }

    /**
     * Lets other code set or read the value that clear() checks.
     */
    public void setHashResult(int result){
    	this.hashResult = result;
    }
    
    public int getHashResult(){
    	return this.hashResult;
    }

    /**
     * zip包：desc中有c节点时，所有子资源都能读到才算完整
     */
    @Override
    public boolean isComplete(RetryableRequest resource) {
        // Non-zip keys keep the parent's answer, and so does a package found in neither desc. The
        // client desc is checked first (prio 0) and the option desc second (prio 1).
        boolean result = super.isComplete(resource);
        if (!resource.getKey().endsWith(".zip")) {
            return result;
        }

        try {
            JSONObject jo = null;
            int prio = 0;
            if(offlineStore.hasClientKey(resource.getKey())){
                jo = offlineStore.clientDesc;
            }else if(offlineStore.hasOptionKey(resource.getKey())){
                jo = offlineStore.optionDesc;
                prio = 1;
            }
            if(jo != null){
                JSONObject sum = jo.getJSONObject(resource.getKey());
                if(sum.has("c")){
                    Iterator iterator = sum.getJSONObject("c").keys();
                    boolean alldown = true;
                    while (iterator.hasNext()) {
                        String key = (String)iterator.next();
                        String path;
                        // An optional child's path comes from the server option desc through
                        // resolveH5Path, while a required child's path is its plugin revision from
                        // the cache that normalizeDesc fills.
                        if(prio != 0){
                            path = this.resolveH5Path(resource.getKey(), key);
                        }else{
                            path = resourceCache.getPluginRev(key);
                        }
                        Object[] data = readZipResource(new GroupNode(key), path, prio == 0);
                        // The first child that cannot be read, or whose second result slot is
                        // null, makes the package incomplete and stops the scan.
                        if(data == null || data[1]==null){
                            alldown = false;
                            break;
                        }
                    }
                    result = alldown;
                }else{
                    // A package entry with no "c" counts as complete.
                    result = true;
                }
            }
        } catch (JSONException e) {
            Utils.printException(e);
        }

        return result;
    }


    /**
     * 删除desc中zip包的子资源，并清空包的版本
     *
     * @param packageName
     *            --- zip包的key
     * @param subKey
     *            --- 子资源的key
     */
    @Override
    protected boolean deleteResource(String packageName, String subKey) {

        // The client desc is checked first, so a package found in both descs is changed only
        // there. Its "r" is cleared to "", the child is removed and "s" is dropped. In the option
        // desc, "s" is not touched; if neither desc holds the child, the parent's result stands.
        boolean result = super.deleteResource(packageName, subKey);

        try {
                if(offlineStore.clientDesc.has(packageName)
                        &&  offlineStore.clientDesc.getJSONObject(packageName).has("c")
                        &&  offlineStore.clientDesc.getJSONObject(packageName).getJSONObject("c").has(subKey)){
                    offlineStore.putClientValueIn(packageName,"r","");
                    offlineStore.removeClientEntry(packageName,"c",subKey);
                    offlineStore.removeClientKey("s");
                    offlineStore.saveClientDesc();
                    result = true;
                }else if (offlineStore.optionDesc.has(packageName)
                        &&  offlineStore.optionDesc.getJSONObject(packageName).has("c")
                        &&  offlineStore.optionDesc.getJSONObject(packageName).getJSONObject("c").has(subKey)){
                    offlineStore.putOptionValueIn(packageName,"r","");
                    offlineStore.removeOptionEntry(packageName,"c",subKey);
                    offlineStore.saveOptionDesc();
                    result = true;
                }

        } catch (JSONException e) {
            Utils.printException(e);
        }
        return result;
    }

    /**
     * 可选zip包：根据服务器可选desc构建GroupNode及其子节点
     *
     * @param key
     *            --- zip包的key
     * @param extra
     *            --- 默认的url
     * @param prio
     *            --- 资源优先级
     * @return --- 资源节点
     */
    @Override
    public RetryableRequest findResource(String key, String extra,int prio) {
        // Non-zip keys and priorities other than 2 get the parent's node; otherwise the parent's
        // result is dropped and a GroupNode is built from the server option desc.
        RetryableRequest resource = super.findResource(key, extra, prio);
        if(!key.endsWith(".zip") || prio != 2){
            return resource;
        }
        GroupNode gn = new GroupNode();
        gn.setKey(key);
        gn.setUrl(extra);
        try {
            // Each object entry of the server option desc is a URL group, and the first one
            // holding the key becomes the package URL; if none holds it, extra is kept.
            Iterator iterator = offlineStore.optionServerDesc.keys();
            while (iterator.hasNext()) {
                String key2     = (String)iterator.next();
                if(! (offlineStore.optionServerDesc.get(key2) instanceof JSONObject)) {
                    continue;
                }
                if(offlineStore.optionServerDesc.getJSONObject(key2).has(key)){
                    gn.setUrl(key2);
                    break;
                }
            }

            // If the chosen URL has no such package, this throws and the node is returned with
            // only its key and URL.
            JSONObject block = offlineStore.optionServerDesc.getJSONObject(gn.getUrl()).getJSONObject(gn.getKey());

            gn.setData(block.getString("r"));
            if(block.has("n")){
                gn.setTag(block.getString("n"));
            }

            List<String> array = null;
            if(block.has("e")){
                Object object = block.get("e");
                if (object instanceof Integer) {
                    // Only an integer "e" of 1 enables the package; an array lists the selected
                    // child keys instead.
                    if ((Integer)block.get("e")== 1) {
                        gn.setEnabled(true);
                    }
                } else if (object instanceof JSONArray) {
                    JSONArray ja = block.getJSONArray("e");
                    array = new ArrayList<String>();
                    for (int i = 0; i < ja.length(); i++) {
                        array.add(ja.getString(i));
                    }
                }
            }
            // 子资源
            if(block.has("c")){
                JSONObject subDic = block.getJSONObject("c");
                Iterator iterator2 = subDic.keys();
                ((GroupNode)gn).children = new HashMap<>();
                while (iterator2.hasNext()) {
                    LeafNode node2 = new LeafNode((String)iterator2.next());

                    // The child URL is built the same way as in parseResourceGroup, e.g. "res/p"
                    // for URL "res" and key "p.zip".
                    String url2 = gn.getUrl() + "/" + gn.getKey().substring(0, gn.getKey().length() - 4);
                    node2.setUrl(url2);
                    node2.setData(subDic.getJSONObject(node2.getKey()).getString("r"));


                    if(subDic.getJSONObject(node2.getKey()).has("u")
                            && subDic.getJSONObject(node2.getKey()).getInt("u") == 1){
                        node2.setEnabled3(true);
                    }
                    if(gn.isEnabled() || (array != null && !array.isEmpty() && array.contains(node2.getKey()))){
                        node2.setEnabled(true);
                    }
                    ((GroupNode)gn).children.put(node2.getKey(), node2);
                }
            }
            return gn;
        } catch (JSONException e) {
            Utils.printException(e);
        }
        return gn;
    }

    /**
     * 从服务器可选desc中取子资源的版本
     * file不含"/"时返回空串；path为空时由file推出zip包名
     */
    @Override
    public String resolveH5Path(String path, String file) {

        // Returns "" when file is empty or has no "/". When path is empty, it is derived from file
        // through ResourceHelper.toZipName. The version is the "r" under "c" for that file in the
        // matching server option entry, and a missing link in that chain also returns "".
        String sum       = "";
        JSONObject json = null;
        if(Utils.isEmpty(file) || ( !file.contains("/"))){
            return sum;
        }
        if(Utils.isEmpty(path)){
            path = ResourceHelper.toZipName(file);
        }
        json = ResourceHelper.findNestedJson(offlineStore.optionServerDesc,path);
        if(json != null){
            try {
                sum = json.getJSONObject("c").getJSONObject(file).getString("r");
            } catch (JSONException e) {}
        }
        return sum;
    }
}
