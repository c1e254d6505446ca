/*
 * Drives offline resource updates from the server's version JSON on top of OfflineResourceManager.
 * clear requests version info on the thread pool; remove then reads mustupdate, host and the
 * "server" descriptors, which become serverDesc. onBeforeDownload turns "download" into GroupNode
 * or LeafNode tasks and "deleted" into removal requests. Callbacks after each saved file or
 * finished zip copy that resource's serverDesc entry into the client or option descriptor of
 * offlineStore and save it. Because serverDesc is read by onBeforeDownload, saveFileResource,
 * onZipBundleDone, findResource and resolveH5Path, remove must have stored it first.
 */
package com.zalnolia.emp;

import android.app.Activity;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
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
 * 离线包更新管理器。
 * 扩展 OfflineResourceManager，处理服务器返回的增量更新 JSON：
 * 解析 host/download/deleted/server 字段，下载新版本资源并更新 ClientDesc。
 */
public class OfflineUpdater extends OfflineResourceManager {
	public JSONObject serverDesc;// 服务器返回的client可下载的所有资源
	
	/**
	 * 构造方法。
	 * 
	 * @param activity EMP Activity 上下文。
	 * @param empRender 渲染引擎实例。
	 */
	public OfflineUpdater(Activity activity, EMPRender empRender) {
		super(activity, empRender);
		// The descriptor store is built over resourceCache, the same cache that
		// saveRequiredResources fills with rev records.
		offlineStore = new ResourceDescriptor(activity, resourceCache);
	}

	// ------------------------------------------------------------------------------------------------------
	// 重写OfflineResourceManager解析response逻辑
	@Override
	protected void onOfflineJsonLoaded(float status, float response, JSONObject json) {
		// Only status 0 goes on to process the JSON.
		if (status != 0.0F) {
			return;
		}
		
		// The skipped-response handling runs first, and then the preset descriptors are saved. A
		// missing "resources" object is logged.
		onOfflineJsonSkipped(status, response, json);
		
		// 保存预置资源的desc
		try {
			JSONObject resources = json.getJSONObject("resources");
			saveRequiredResources(resources);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	// 保存预置资源的desc
	private void saveRequiredResources(JSONObject resources) {
		// 必须资源列表
		Map<String, String> newSingles = new HashMap<String, String>();
		// 插件列表
		Map<String, String> newPlugin = new HashMap<String, String>();

		JSONObject clientDesc = null;
		
		try {
			// clientDesc starts as a full copy of resources. Entries with download_type 1 are
			// removed from it and produce no rev records, so they are left out of client.desc.
			clientDesc = new JSONObject(resources.toString());
			Iterator<String> iterator = resources.keys();

			StringBuffer sb = new StringBuffer();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject val = resources.getJSONObject(key);
				
				if(val.has("download_type") && val.getInt("download_type") == 1) {
					clientDesc.remove(key);
					continue;
				}
				
				// 重置缓存
				sb.setLength(0);
				
				// 创建资源, 开始拼接desc
				sb.append("{\"rev\":\"").append(val.getString("rev")).append("\"");

				// 资源是否有描述
				if (val.has("comment")) {
					// An example: a rev of "3" with a comment of "home" builds
					// {"rev":"3","n":"home"}.
					sb.append(",\"n\":\"").append(val.getString("comment")).append("\"");
				}

				// 结束desc
				sb.append("}");

				// A zip gets a record in newPlugin, and so does each of its sub-files. For
				// example, "a.zip":{"rev":"2","desc":{"a/x.html":"7"}} adds a.zip→{"rev":"2"} and
				// a/x.html→{"rev":"7"}. The key variable is reused for the sub-file names.
				if (key.endsWith(".zip")) {
					// 资源是zip类型
					newPlugin.put(key, sb.toString());

					if (val.has("desc")) {
						JSONObject desc = val.getJSONObject("desc");
						Iterator<String> it2 = desc.keys();
						while (it2.hasNext()) {
							key = it2.next();
							sb.setLength(0);
							sb.append("{\"rev\":\"").append(val.getJSONObject("desc").getString(key)).append("\"}");
							newPlugin.put(key, sb.toString());
						}
					}
				} else {
					// 资源是普通的html或js,css等文件
					newSingles.put(key, sb.toString());
				}
			}
		} catch (JSONException e) {
			// 转换json异常
			Utils.printException(e);
		} finally {
			// 持久化
			resourceCache.putAll(newSingles, resourceCache.singleStore);
			// This runs in finally, so records collected before a JSONException are still stored:
			// plain files go to singleStore, and zips with their sub-files go to pluginStore.
			// After that the filtered copy replaces client.desc and is saved.
			resourceCache.putAll(newPlugin, resourceCache.pluginStore);

			newSingles.clear();
			newPlugin.clear();
			
			// 保存预置资源的desc
			offlineStore.setClientDescAndSave(clientDesc);
			Utils.printLog("Offline==", "预置必选资源client.desc" + clientDesc.toString());
		}
	}

	/**
	 * 在线程池中请求版本信息，解析响应后进行更新提示。
	 */
	@Override
	public void clear() {
		// The task runs at priorityLimit. An empty response skips both parsing and the update
		// prompt.
		render.runTask(new EMPThreadPool.Task(EMPThreadPool.priorityLimit) {
			@Override
			public void doRun() throws Exception {
				String response = requestVersionInfo();
				if(!Utils.isEmpty(response)) {
					remove(response);
					showUpdatePrompt();
				}
			}
		});
	}
	
	// ------------------------------------------------------------------------------------------------------
	// Override OfflineResourceManager请求相关方法
	@Override
	public StringBuffer buildVersionRequestBody(HashMap localInfo) {
		// The body is form-encoded, and desc is the escaped snapshot from getDescSnapshot. The
		// version is cast to int, so 2.0 is sent as "2".
		StringBuffer request = new StringBuffer();
		request.append("desc=").append(Utils.escapeURIComponent(offlineStore.getDescSnapshot()));
		request.append("&platform=").append(Utils.getPlatform().toLowerCase());
		request.append("&resolution=").append(Utils.getScreenResolution(activity));
		request.append("&version=").append((int)config.getOfflineVersion());
		request.append("&client-version=").append(Utils.getVersionName(activity));
		return request;
	}
	
	// ------------------------------------------------------------------------------------------------------
	// Override OfflineResourceManager解析response逻辑
	@Override
	public void remove(String response) {
		// super.remove runs first, and the fields below are read only if offlineJson is non-null
		// after it.
		super.remove(response);
		// 解析资源信息
		try {
			if (null != offlineJson) {
				// 更新类型
				if (offlineJson.has("mustupdate")) {
					// mustupdate is read as a string and parsed to an int to set promptType.
					promptType = Integer.parseInt(offlineJson.getString("mustupdate"));
				}
				
				// 服务器地址,如果没有使用客户端地址发起请求
				if (offlineJson.has("host")) {
					resourceVersion = offlineJson.getString("host");
				}
				
				// A trailing slash is added so paths can be appended directly; for example "res"
				// becomes "res/".
				if(!Utils.isEmpty(resourceVersion) && !(resourceVersion.endsWith("/"))) {
					resourceVersion = resourceVersion + "/";
				}
				
				// 需要下载zip资源的描述,就是服务器所有的desc
				if (offlineJson.has("server")) {
					// Without a "server" field, serverDesc keeps its earlier value.
					serverDesc = offlineJson.getJSONObject("server");
				}
			}
		} catch (JSONException e) {
			// 转换json异常
			Utils.printException(e);
		}
	}
	
	@Override
	protected void onBeforeDownload() {
		// The counters and the pending table are reset only when "download" is present. Each
		// download key must also exist in serverDesc, or the JSONException ends the loop, leaving
		// the rest unqueued and skipping "deleted".
		try {
			// 需要从服务器下载的资源
			if (offlineJson.has("download")) {
				// 需要下载的数量
				this.totalCount = 0;	// 下载总数
				this.downloadedCount = 0;
				pendingResources = new Hashtable<String, RetryableRequest>();	// 等待下载资源列表
				JSONObject downloads = offlineJson.getJSONObject("download");	// 可以下载的资源列表
				Iterator<String> iterator = downloads.keys();
				String key = "";
				while (iterator.hasNext()) {
					key = iterator.next().toString();
					JSONObject res = serverDesc.getJSONObject(key);
					// 资源是否是一个zip包
					RetryableRequest node = null;
					// The node's URL comes from the download map, and its data is the server rev.
					if (key.endsWith(".zip")) {
						node = new GroupNode();
					} else {
						node = new LeafNode();
					}
					
					// 资源名字, url, 服务器上已经保存的版本
					node.setKey(key);
					node.setUrl(downloads.getString(key));
					if (res.has("rev")) {
						node.setData(res.getString("rev"));
					}
					
					// zip包节点, 可能含有子资源
					if (node instanceof GroupNode) {
						GroupNode group = (GroupNode) node;
						
						// 如果加密的话肯定整个zip包都是加密的
						// 如果zip包不加密, 则看encrypt列表
						List<String> encryptedList = null;
						if (res.has("encrypt")) {
							Object encrypted = res.get("encrypt");

							// An encrypt value of "1" or the integer 1 marks the whole zip. A
							// JSONArray marks only the listed sub-files; for example ["a/x.html"]
							// marks just that child. Any other value is ignored.
							if ((encrypted instanceof String && ((String) encrypted).equals("1")) ||
									(encrypted instanceof Integer && (Integer) encrypted == 1)) {
								// zip包是加密zip包
								group.setEnabled(true);
							} else if (encrypted instanceof JSONArray) {
								// zip包不加密，但zip包中有些资源加密
								JSONArray enclist = (JSONArray) encrypted;
								encryptedList = new ArrayList<String>();
								for (int i = 0; i < enclist.length(); i++) {
									encryptedList.add(enclist.getString(i));
								}
							}
						}

						if (res.has("desc")) {
							// 说明zip中有子资源
							group.children = new HashMap<String, LeafNode>();
							JSONObject desc = res.getJSONObject("desc");
							Iterator<String> descIterator = desc.keys();
							String descKey = null;

							while (descIterator.hasNext()) {
								LeafNode child = new LeafNode();
								descKey = descIterator.next();
								child.setKey(descKey);
								child.setUrl(group.getUrl());
								child.setData(desc.getString(child.getKey()));

								if (group.isEnabled() ||
										(encryptedList != null && encryptedList.contains(child.getKey()))) {
									// zip包加密或者zip包中的资源加密
									child.setEnabled(true);
								}
								group.children.put(child.getKey(), child);
							}
						}

					} else if (node instanceof LeafNode) {
						LeafNode leaf = (LeafNode) node;
						if (res.has("encrypt")) {
							Object encrypted = res.get("encrypt");

							// For plain files only "1" or 1 counts; an array has no effect here.
							if ((encrypted instanceof String && ((String) encrypted).equals("1")) ||
									(encrypted instanceof Integer && (Integer) encrypted == 1)) {
								leaf.setEnabled(true);
							}
						}
					}
					// totalCount counts top-level nodes only, not zip children.
					this.totalCount++;
					pendingResources.put(key, node);
				}
			}
			
			// handle deleted
			if(offlineJson.has("deleted")) {
				// resourceList is replaced with one request for each deleted name.
				resourceList = new ArrayList<RetryableRequest>();
				JSONArray removed = offlineJson.getJSONArray("deleted");
				for(int j = 0 ; j < removed.length(); j++) {
					RetryableRequest node = new RetryableRequest(removed.getString(j));
					resourceList.add(node);
				}
			}
		} catch (JSONException e) {
			Utils.printException(e);
		}
	}
	
	@Override
	protected void saveFileResource(byte[] resourceData, LeafNode node) {
		super.saveFileResource(resourceData, node);
		try {
			// Once the super class has saved the bytes, priority 1 records the server entry in the
			// client descriptor and priority 2 in the option descriptor. Any other priority
			// records nothing.
			if(node.getPriority() == 1) {
				offlineStore.putClientObject(node.getKey(), serverDesc.getJSONObject(node.getKey()));
				offlineStore.saveClientDesc();
			} else if(node.getPriority() == 2) {
				offlineStore.putOptionObject(node.getKey(), serverDesc.getJSONObject(node.getKey()));
				offlineStore.saveOptionDesc();
			}
		} catch (JSONException e) {
			Utils.printException(e);
		}
	}
	
	@Override
	public byte[] read(RetryableRequest node) {
		byte[] result = null;
		try {
			// With no host from the response, the server URI without its port is used. Any
			// exception returns null.
			if(Utils.isEmpty(resourceVersion)) {
				resourceVersion = config.getServerUriNoPort();
			}
			if(!resourceVersion.endsWith("/")) {
				resourceVersion += "/";
			}
			result = super.read(node);
		} catch (Exception e) {
			Utils.printException(e);
			return null;
		}
		return result;
	}
	
	@Override
	protected void onZipBundleDone(GroupNode zipNode, boolean allDone) {
		try {
			// If the zip did not fully finish, the entry is still recorded but with a blank rev,
			// so it no longer matches the server's revision.
			if(zipNode.getPriority() == 1) {
				if(allDone) {
					offlineStore.putClientObject(zipNode.getKey(), serverDesc.getJSONObject(zipNode.getKey()));
				} else {
					JSONObject temp = new JSONObject(serverDesc.getJSONObject(zipNode.getKey()).toString());
					temp.put("rev", "");
					offlineStore.putClientObject(zipNode.getKey(), temp);
				}
				offlineStore.saveClientDesc();
			} else if(zipNode.getPriority() == 2) {
				if(allDone) {
					offlineStore.putOptionObject(zipNode.getKey(), serverDesc.getJSONObject(zipNode.getKey()));
				} else {
					JSONObject temp = new JSONObject(serverDesc.getJSONObject(zipNode.getKey()).toString());
					temp.put("rev", "");
					offlineStore.putOptionObject(zipNode.getKey(), temp);
				}
				offlineStore.saveOptionDesc();
			}
		} catch (JSONException e) {
			Utils.printException(e);
		}
	}
	
	@Override
	public boolean isComplete(RetryableRequest node) {
		// For zips, the local priority is 0 when the key is in the client descriptor and 1 when it
		// is in the option descriptor; this differs from node priorities 1 and 2. Every sub-file
		// in desc must be readable through readZipResource with a non-null second element. An
		// option sub-file's rev comes from serverDesc, and a client sub-file's from the plugin
		// store. A zip with no desc counts as done. A zip in neither descriptor keeps the super
		// class's result.
		boolean done = super.isComplete(node);
		if(node.getKey().endsWith(".zip")) {
			try {
				// 0: 必选资源(client.desc), 1: 可选资源(option.desc)
				int priority = 0;
				JSONObject desc = null;
				if(offlineStore.hasClientKey(node.getKey())) {
					desc = offlineStore.clientDesc;
				} else if(offlineStore.hasOptionKey(node.getKey())) {
					desc = offlineStore.optionDesc;
					priority++;
				}
				
				if(desc != null) {
					JSONObject remote = desc.getJSONObject(node.getKey());
					if(remote.has("desc")) {
						boolean allFound = true;
						JSONObject subFiles = remote.getJSONObject("desc");
						Iterator<String> iterator = subFiles.keys();
						while(iterator.hasNext()) {
							String key = iterator.next();
							String rev = "";
							if(priority != 0) {
								rev = resolveH5Path(node.getKey(), key);
							} else {
								rev = resourceCache.getPluginRev(key);
							}
							Object[] resource = readZipResource(new GroupNode(key), rev, priority == 0);
							if(resource == null || resource[1] == null) {
								allFound = false;
								break;
							}
						}
						return allFound;
					}
					done = true;
				}
			} catch (JSONException e) {
				Utils.printException(e);
			}
		}
		return done;
	}
	
	@Override
	protected boolean deleteResource(String zipName, String hFile) {
		// If hFile is listed in the zip's desc in the client descriptor, or failing that the
		// option descriptor, the entry is removed and the method returns true. Otherwise the super
		// class's result stands.
		boolean bl = super.deleteResource(zipName, hFile);
		try {
			if(offlineStore.clientDesc.has(zipName) 
					&& offlineStore.clientDesc.getJSONObject(zipName).has("desc") 
					&& offlineStore.clientDesc.getJSONObject(zipName).getJSONObject("desc").has(hFile)) {
				// This sets clientDesc[zipName]["rev"] to "" and then removes hFile from
				// clientDesc[zipName]["desc"], so the zip is seen as changed.
				offlineStore.putClientValueIn(zipName, "rev", "");
				offlineStore.removeClientEntry(zipName, "desc", hFile);
				offlineStore.saveClientDesc();
				bl = true;
            } else if(offlineStore.optionDesc.has(zipName)
                	&& offlineStore.optionDesc.getJSONObject(zipName).has("desc")
                	&& offlineStore.optionDesc.getJSONObject(zipName).getJSONObject("desc").has(hFile)) {
				offlineStore.putOptionValueIn(zipName, "rev", "");
                offlineStore.removeOptionEntry(zipName, "desc", hFile);
                offlineStore.saveOptionDesc();
				bl = true;
            }
		} catch (JSONException e) {
			Utils.printException(e);
		}
		return bl;
	}
	
	@Override
	public RetryableRequest findResource(String key, String url, int path) {
		RetryableRequest node = super.findResource(key, url, path);
		// Only zips with path 2 are rebuilt from serverDesc, using the same encryption and child
		// rules as onBeforeDownload; the super class's node is dropped. Everything else returns
		// the super class's node.
		if(key.endsWith(".zip") && path == 2) {
			node = new GroupNode();
			node.setKey(key);
			node.setUrl(url);
			try {
				JSONObject remote = serverDesc.getJSONObject(key);
				node.setData(remote.getString("rev"));
				
				// 如果加密的话肯定整个zip包都是加密的
				// 如果zip包不加密, 则看encrypt列表
				List<String> encryptedList = null;
				if (remote.has("encrypt")) {
					Object encrypted = remote.get("encrypt");

					if ((encrypted instanceof String && ((String) encrypted).equals("1")) ||
							(encrypted instanceof Integer && (Integer) encrypted == 1)) {
						// zip包是加密zip包
						node.setEnabled(true);
					} else if (encrypted instanceof JSONArray) {
						// zip包不加密，但zip包中有些资源加密
						JSONArray enclist = (JSONArray) encrypted;
						encryptedList = new ArrayList<String>();
						for (int i = 0; i < enclist.length(); i++) {
							encryptedList.add(enclist.getString(i));
						}
					}
				}
				
				if(remote.has("desc")) {
					JSONObject desc = remote.getJSONObject("desc");
					Iterator<String> iterator = desc.keys();
					String hFileName = "";
					((GroupNode)node).children = new HashMap<String, LeafNode>();
					while(iterator.hasNext()) {
						hFileName = iterator.next();
						LeafNode file = new LeafNode(hFileName);
						file.setUrl(node.getUrl());
						file.setData(desc.getString(file.getKey()));
						if (node.isEnabled() ||
								(encryptedList != null && encryptedList.contains(file.getKey()))) {
							// zip包加密或者zip包中的资源加密
							file.setEnabled(true);
						}
						((GroupNode)node).children.put(hFileName, file);
					}
				}
			} catch (JSONException e) {
				Utils.printException(e);
			}
		}
		return node;
	}
	
	@Override
	public String resolveH5Path(String zipName, String H5Path) {
		try {
			// A path with no "/" returns null. The zip name is derived from the path when it is
			// not given. The result is serverDesc[zip]["desc"][path], and any missing level or
			// exception, such as a null serverDesc, returns null.
			if (Utils.isEmpty(H5Path) || !H5Path.contains("/")) {
				return null;
			}
			
			if(Utils.isEmpty(zipName)) {
				zipName = ResourceHelper.toZipName(H5Path);// 资源前级名
			}
			if(!serverDesc.has(zipName)) {
				return null;
			}
			JSONObject node = serverDesc.getJSONObject(zipName);
			if(!node.has("desc")) {
				return null;
			}
			return node.getJSONObject("desc").getString(H5Path);
		} catch (JSONException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
}
