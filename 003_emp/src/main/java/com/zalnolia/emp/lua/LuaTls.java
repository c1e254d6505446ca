/*
 * Runs the TLS handshake that a Lua script asks for, then hands the outcome back to the script.
 * connect builds a ClientHello on the render's thread pool from the entity's text. When the task
 * succeeds, it either shows the app-upgrading alert, or returns the handshake text and the offline
 * version to the Lua callback and then registers for push when the config asks for it. When the
 * task fails, it shows an error alert whose click listener receives the Lua object index.
 */
package com.zalnolia.emp.lua;

import android.app.Activity;

import com.zalnolia.emp.CloseWindowClickListener;
import com.zalnolia.emp.CloseWindowListener;
import com.zalnolia.emp.OfflinePerfTest;
import com.zalnolia.emp.PushRegistrar;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.net.ClientHello;
import com.zalnolia.emp.net.HttpManager;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.EMPTips;
import com.zalnolia.emp.tool.Utils;

public class LuaTls {
	/**
	 * 通过TLS上传信息
	 *
	 * @param entity 上传信息
	 * @param index  lua回调index
	 * @param l      lua对象索引
	 */

	public static void connect(final CLEntity entity, final int index, final int l) {
		final EMPLua lua = EMPLuaFactory.getEMPLua(l);
		final EMPRender render = lua.getEMPRender();
		// The activity is resolved on the calling thread, before the task is queued, and is then
		// used inside the background task.
		final Activity activity = AndroidEMPBuilder.getActivity(render);
		render.runTask(new EMPThreadPool.Task(0) {

			@Override
			public void doRun() throws Exception {
				// A null entity is sent as an empty string.
				String param = entity == null ? "" : entity.toString();
				new ClientHello(activity, param, true);  //进行TLS连接
			}

			@Override
			public void onSuccess() {
				//先判断应用是否正在升级
				if (HttpManager.mIsAppUpgrading) {
					// On this path the Lua callback is neither called nor disposed; the alert's
					// listener gets the Lua object index.
					render.alert(new CloseWindowListener(l), EMPTips.getHttpAppUpgrading());
				} else {
					Utils.appStartupTimes(); //记录APP启动
					String text = ClientHello.getText();
					int i = -1;
					try {
						// i stays -1 if the version cannot be parsed, and that -1 is sent to Lua
						// as "update".
						i = AndroidResources.Offline.getVersion();
						if (EMPConfig.newInstance().isPerfTestOn()) {
							// With performance testing on, a version of 0 saves the timings and
							// shows the already-latest alert before the callback runs.
							if (i == 0) {
								OfflinePerfTest.saveTimings();
								render.alert(null, EMPTips.getOfflinePromptLatest());
							}
						}
					} catch (NumberFormatException e) {
					}

					//相关的返回内容
					CLEntity result = new CLEntity();
					result.put("content", text == null ? "" : text);
					result.put("update", i);
					// The callback index is disposed here, so it is used once.
					lua.callbackAndDispose(index, result);
					// Push registration runs only after Lua has its result, and only if the config
					// turns it on.
					if (EMPConfig.newInstance().isUsePush())
						PushRegistrar.register(render); //注册推送
				}
			}

			@Override
			public void onFailure() {
				// On failure Lua's callback is not called; only the alert is shown.
				render.alert(new CloseWindowClickListener(l), getErrorMessage());
			}
		});

	}
}
