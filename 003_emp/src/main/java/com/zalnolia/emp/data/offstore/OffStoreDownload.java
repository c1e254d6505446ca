/*
 * Bridges Lua requests for offline resource updates to AndroidResources.Offline. startOfflineUpate
 * runs the check on a thread-pool task and passes a hash string back to a Lua callback. The other
 * methods call Offline directly on the caller's thread, and getHashRes reports Offline's version
 * as a string.
 */
package com.zalnolia.emp.data.offstore;

import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.lua.EMPLuaFactory;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

public class OffStoreDownload {

	private EMPRender render;
	
	public OffStoreDownload(EMPRender render) {
		this.render = render;
	}

	/**
	 * 开启离线更新
	 */
	public void startOfflineUpate(final int luaId ,final int callbackId) {
		// With callbackId 0 there is no callback to answer, so only the entity data is cleared and
		// no task is queued.
		if (0 == callbackId) {
			AndroidResources.Offline.setEntityData(null);
			return;
		}
		render.runTask(new EMPThreadPool.Task(EMPThreadPool.priorityLimit) {
			EMPConfig config = EMPConfig.newInstance();
			@Override
			public void doRun() throws Exception {
				String hash = null;
				// Version 0 reads the result at once. Version 1 or higher first runs the action
				// and reads the result only for codes 1, 2 or 3. Any other code, or a negative
				// version, leaves hash null.
				if (config.getOfflineVersion() == 0) {
					hash = AndroidResources.Offline.executeForResult(null);
				} else if (config.getOfflineVersion() >= 1) {
					int id = AndroidResources.Offline.executeAction(null);
					if (1 == id || 2 == id || 3 == id) {
						hash = AndroidResources.Offline.executeForResult(null);
					}
				}
				// A null or empty hash becomes "", so the Lua callback always receives a string
				// argument.
				if (Utils.isEmpty(hash)) {
					hash = "";
				}
				EMPLua empLua = EMPLuaFactory.getEMPLua(luaId);
				empLua.callbackAndDispose(callbackId, new Object[] { hash });
			}
		});
	}

	/**
	 * 获取Hash验证版本
	 */
	public void requestResourceHash(String url, String username, int startVer, int downloadNum) {
		// None of the arguments is passed on: the hash check runs for the default app, and its
		// result is read back through getHashRes.
		AndroidResources.Offline.executeAction(null);
	}
	
	/**
	 * 触发下载
	 */
	public void requestResourceUpdate(int startVer, int downloadNum) {
		// The result read from Offline is stored as its user data, with null as the second
		// argument.
		AndroidResources.Offline.setUserData(AndroidResources.Offline.executeForResult(null), null);
	}

	/**
	 * 下载必要资源
	 */
	public void downloadMustResource() {
		AndroidResources.Offline.setEntityData(null);
	}
	
	public String getHashRes() {
		return String.valueOf(AndroidResources.Offline.getVersion());
	}
}
