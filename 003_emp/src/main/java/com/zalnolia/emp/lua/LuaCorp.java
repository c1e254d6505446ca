/*
 * Downloads an APK for a Lua script, installs it, and reports progress back to the script; it can
 * also check for and launch installed packages. install resolves the URL, stores it and the
 * callback index in static fields, and registers a package receiver before starting a background
 * download. Progress goes through callBack with status 0; the download task hands the finished
 * file to Utils.installAPP. Final status 1 comes from the receiver when a package is added or
 * replaced, and 2 from a failed download. Because the state is static, only one download is
 * tracked at a time, and a new install replaces the previous one.
 */
package com.zalnolia.emp.lua;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.net.HttpManager;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载apk
 * 
 */
public class LuaCorp {

	public static final int Status_Success = 1;// 下载状态：完成
	public static int mCallBackIndex = 0;// 回调函数索引
	public static String mUrl = null;// url
	public static Activity mActivity = null;
	public static AppInstallReceiver mReceiver = null;

	/**
	 * 下载并安装apk
	 * 
	 * @param url
	 * @param index
	 */
	public static void install(String url, int index, int callBackIndex) {
		EMPLua lua = EMPLuaFactory.getEMPLua(index);
		// url 拼接
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			// Relative paths are joined to the configured server URI with a slash.
			url = EMPConfig.newInstance().getServerUri() + "/" + url;
		}
		if (HttpManager.EMP_COOKIE != null) {
			// The cookie is appended after an "&", so the URL is expected to already carry a query
			// string.
			url = url.trim() + "&" + HttpManager.EMP_COOKIE.trim();
		}
		// 存储回调索引和url
		mCallBackIndex = callBackIndex;
		mUrl = url;
		// 注册一个安装监听
		if (mReceiver != null) {
			// The old receiver is unregistered from the activity it was registered with, before
			// mActivity is reassigned below.
			mActivity.unregisterReceiver(mReceiver);
		}
		mReceiver = new AppInstallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		mActivity = ((AndroidEMPBuilder) lua.getEMPRender().getEMPBuilder()).mActivity;
		mActivity.registerReceiver(mReceiver, filter);
		// The receiver needs the script's EMPLua so it can report completion through callBack.
		mReceiver.setLua(lua);

		startDownload(lua);
	}

	/**
	 * 在该设备上查询是否安装
	 * 
	 * @param packageName
	 *            包名
	 * @return true：已安装
	 */
	public static boolean isInstalled(String packageName) {
		Context context = AndroidEMPBuilder.mContext;
		try {
			// A missing package is reported by NameNotFoundException, which becomes false.
			context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * 启动应用
	 * 
	 * @param packageName
	 */
	public static void launch(String packageName) {
		Context mContext = AndroidEMPBuilder.mContext;
		try {
			// A null launch intent, for a package without a launcher activity, leaves nothing to
			// start.
			Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent != null) {
				mContext.startActivity(intent);
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * 开启下载线程
	 * 
	 * @param lua
	 * 
	 */
	private static void startDownload(final EMPLua lua) {
		lua.getEMPRender().runTask(new EMPThreadPool.Task(0) {
			File apkFile = null;

			@Override
			public void doRun() throws Exception {
				Context mContext = AndroidEMPBuilder.mContext;
				InputStream in = null;
				OutputStream os = null;
				URL url = new URL(mUrl);
				URLConnection conn = url.openConnection();
				conn.connect();
				// getContentLength gives -1 when the size is unknown. Progress then comes out
				// negative, and callBack clamps it to 0.
				int filesize = conn.getContentLength();// 根据响应获取文件大小
				long currFileSize = 0;
				// 在后台将数据写到apkFile上
				apkFile = new File(mContext.getFilesDir(), "temp.apk");
				// 防止有文件信息，先清空
				if (apkFile.exists()) {
					// Deleting first means a file left by an earlier attempt never gets mixed into
					// the new download.
					apkFile.delete();
				}
				try {
					in = new BufferedInputStream(conn.getInputStream());
					// World-readable only below API 24, where the installer gets a file Uri; later
					// the mode throws and the installer reads the file through ApkProvider.
					os = mContext.openFileOutput(apkFile.getName(), Build.VERSION.SDK_INT < 24
							? Context.MODE_WORLD_READABLE : Context.MODE_PRIVATE);
					// Reads in 100 KB chunks.
					byte data[] = new byte[100 * 1024];// 每次的数据长度
					int count = 0;
					int progress = 0;
					while ((count = in.read(data)) != -1) {
						currFileSize += count;
						// Progress is the percentage of bytes received so far. For example, the
						// first 102400 bytes of a 1,000,000-byte file give 10.
						progress = (int) (currFileSize * 100 / filesize);
						callBack(lua, progress, 0);// 回调
						os.write(data, 0, count);
					}
					// 返回进度:100
					callBack(lua, 100, 0);
					os.flush();
				} catch (Exception e) {
					Utils.printException(e);
					// Rethrown after logging, so the failure leaves doRun instead of completing
					// normally.
					throw e;
				} finally {
					if (null != os) {
						os.close();
					}
					if (null != in) {
						in.close();
					}
				}
			}

			@Override
			public void onSuccess() {
				// Only hands the file to the installer. Success is reported later by
				// AppInstallReceiver.
				Utils.installAPP(apkFile);
			}

			@Override
			public void onFailure() {
				// 下载失败，回调状态:2
				callBack(lua, 100, 2);
			}
		});
	}

	/**
	 * 封装回调lua：URL、进度、status
	 * 
	 * 
	 * @param lua
	 * @param progress
	 *            ：0~100
	 */
	public static void callBack(EMPLua lua, int progress, int status) {
		// 如果回调索引为0，或URL为空，则不需要回调
		if (mCallBackIndex > 0 && !Utils.isEmpty(mUrl)) {

			CLEntity result = new CLEntity();
			result.put("url", mUrl);
			if (progress < 0) {
				progress = 0;
			} else if (progress > 100) {
				progress = 100;
			}
			result.put("progress", progress);
			result.put("status", status);
			lua.callback(mCallBackIndex, result);

			if (status == Status_Success || status == 2) {
				mUrl = null;
				lua.disposeCallback(mCallBackIndex);
				mCallBackIndex = 0;
			}
		}
		// The receiver is unregistered on any terminal status, even when no Lua callback was set.
		if ((status == Status_Success || status == 2) && mReceiver != null) {
			// 注销监听器
			mActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	static class AppInstallReceiver extends BroadcastReceiver {
		private EMPLua lua = null;

		public void setLua(EMPLua lua) {
			this.lua = lua;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			context.getPackageManager();
			// Any added or replaced package counts as success while a download URL is pending; the
			// package name is only logged.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				String packageName = intent.getData().getSchemeSpecificPart();
				Utils.printLog(AppInstallReceiver.class.getSimpleName(), "----app added:" + packageName);
				if (!Utils.isEmpty(LuaCorp.mUrl) && lua != null) {
					LuaCorp.callBack(lua, 100, Status_Success);// 完成
				}
			}
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				String packageName = intent.getData().getSchemeSpecificPart();
				Utils.printLog(AppInstallReceiver.class.getSimpleName(), "----app removed!" + packageName);
			}
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
				String packageName = intent.getData().getSchemeSpecificPart();
				Utils.printLog(AppInstallReceiver.class.getSimpleName(), "----app replaced!" + packageName);
				if (!Utils.isEmpty(LuaCorp.mUrl) && lua != null) {
					LuaCorp.callBack(lua, 100, Status_Success);// 完成
				}
			}
		}
	}

}
