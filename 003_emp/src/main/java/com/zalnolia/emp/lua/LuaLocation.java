package com.zalnolia.emp.lua;

import android.text.TextUtils;

import com.zalnolia.emp.data.AndroidPreferenceDB;
import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.Locale;

public class LuaLocation {

	/**
	 * 重新加载当前页面
	 * @param l lua对象索引
	 * @param flag 为1时以true调用reload，否则以false调用
	 */
	
	public static void reload(int l , int flag) {
		EMPLua lua = EMPLuaFactory.getEMPLua(l);
		EMPRender render = lua.getEMPRender();
		render.reload(flag == 1);
	}
	
	/**
	 * 加载一个xml文档，以"local:"开头的地址按本地文件加载
	 *
	 * @param l       lua对象索引
	 * @param url     新网址，可以是一个文件名或者网络地址
	 * @param method  跳转方式
	 * @param href    是否将此任务加入HISTORY列表
	 * @param reload  强制性重新装载
	 * @param isAsync 是否同步调用
	 */

	public static void replace(int l, String url, int method, int href, int reload, int isAsync) {
		EMPLua lua = EMPLuaFactory.getEMPLua(l);
		EMPRender render = lua.getEMPRender();
		// Addresses beginning with "local:" go to the local file loader; every other string,
		// including file names without the prefix, goes through the network load path.
		if (url.startsWith("local:")) {
			render.loadLocalFile(url, false, method,href,reload,isAsync);
		} else {
			render.load(url,method,href,reload,isAsync);
		}
		return;
	}

	/**
	 * 加载一个xml文档，参数中没有是否同步调用，默认为0
	 *
	 * @param l      lua对象索引
	 * @param url    新网址，可以是一个文件名或者网络地址
	 * @param method 跳转方式
	 * @param href   是否将此任务加入HISTORY列表
	 * @param reload 强制性重新装载
	 */

	public static void replace(int l, String url, int method, int href, int reload) {
		// Fills in 0 for isAsync, so this form always calls the six-argument replace with that
		// flag as 0.
		replace(l, url, method, href, reload, 0);
	}

	/**
	 * 初始化EMPConfig
	 *
	 * @param l             lua对象索引
	 * @param isUnitTest    是否单元测试
	 * @param name          应用名
	 * @param TLSVersion    TLS版本
	 * @param isHTTPOn      是否使用离线功能
	 * @param isDebug       未使用
	 * @param isEncrypted   是否开发模式
	 * @param isAlertPrompt 是否进行弹框提示
	 * @param isCacheOn     是否使用开发缓存
	 * @param isSpeedTestOn 是否进行性能测试
	 * @param index         服务器地址
	 */
	public static void init(int l, String isUnitTest, String name, String TLSVersion, String isHTTPOn, String isDebug,
			String isEncrypted, String isAlertPrompt, String isCacheOn, String isSpeedTestOn, String index) {
		EMPConfig control = EMPConfig.newInstance();
		// The whole configuration is skipped unless index is non-empty and contains a colon;
		// without one, nothing is set and main.xml is not loaded.
		if (!TextUtils.isEmpty(index) && index.indexOf(":") != -1) //没有服务器端口号则不执行
		{
			if (!Utils.isEmpty(name))
				control.setAppName(name.toLowerCase().trim());
			// Every flag is set true only for the exact string "1"; any other value sets it false,
			// and a null flag throws before later settings are applied.
			if (isUnitTest.equals("1"))
				control.setUnitTest(true);
			else
				control.setUnitTest(false);
			// A TLSVersion that does not parse as a float falls back to 1.4 instead of aborting
			// initialization.
			try {
				control.setTlsVersion(Float.valueOf(TLSVersion));
			} catch (NumberFormatException e) {
				control.setTlsVersion(1.4f);
				Utils.printException(e);
			}
			if (isHTTPOn.equals("1"))
				control.setOfflineVersion(1);
			else
				control.setOfflineVersion(0);
			if (isEncrypted.equals("1"))
				control.setDevelopmentMode(true);
			else
				control.setDevelopmentMode(false);
			if (isCacheOn.equals("1"))
				control.setCacheForDevelopment(true);
			else
				control.setCacheForDevelopment(false);
			if (isAlertPrompt.equals("1"))
				control.setAlertPrompt(true);
			else
				control.setAlertPrompt(false);
			if (isSpeedTestOn.equals("1"))
				control.setPerfTestOn(true);
			else
				control.setPerfTestOn(false);
			if (!index.startsWith("http://")) {
				index = index.toLowerCase(Locale.ENGLISH).trim();
				index = "http://" + index;
			}
			String lastServer = AndroidPreferenceDB.ANDROIDDB.getString("LastServer");
			if (!TextUtils.isEmpty(lastServer) && !lastServer.equals(index)) {//当前地址与上次记录地址不一致
				FileManager.deleteFile(FileManager.FILEROOT.concat("cer_file"));
				FileManager.deleteFile(FileManager.FILEROOT.concat("rns2_file"));
				FileManager.deleteFile(FileManager.FILEROOT.concat(index.substring(7)));
			}
			// The new address is stored after the comparison, so the next call compares against
			// this server.
			AndroidPreferenceDB.ANDROIDDB.putString("LastServer", index);//将要记录的值记录在磁盘中
			control.setServerUri(index);
			control.setServerUriNoPort(index.substring(0, index.lastIndexOf(":")));
			// Loading main.xml is the last step, so the page starts only after every server
			// setting is in place.
			EMPLuaFactory.getEMPLua(l).getEMPRender().loadLocalFile("assets:main.xml");
		}
	}

	/**
	 * 获得上一次记录的服务器地址，如果获取不到，返回null
	 */

	public static String getLastURL() {
		String lastServer = AndroidPreferenceDB.ANDROIDDB.getString("LastServer");
		// An empty stored value is turned into null, so callers only need to check for null.
		if (TextUtils.isEmpty(lastServer)) {
			lastServer = null;
		}
		return lastServer;
	}

}
