/*
 * Device-level helpers for Lua. openURL opens http, https, tel and mailto addresses through an
 * ACTION_VIEW intent and shows an alert when no app can handle it. getInfo maps a fixed set of
 * names to device details from Utils. isJailBroken reports the result of running a root command.
 */
package com.zalnolia.emp.lua;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.EMPTips;
import com.zalnolia.emp.tool.Utils;

public class LuaSystem {
	public static void openURL(int l, String urlString) {
		Context context = AndroidEMPBuilder.mContext;
		// A null address or any other scheme is dropped with no error or alert.
		if (urlString != null && (urlString.startsWith("http://") || urlString.startsWith("https://")
				|| urlString.startsWith("tel:") || urlString.startsWith("mailto:"))) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlString));
				// NEW_TASK is needed because the shared builder context may not be an Activity,
				// and Android then refuses to start an activity without this flag.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				EMPLua lua = EMPLuaFactory.getEMPLua(l);
				EMPRender render = lua.getEMPRender();
				// The alert goes through the render, so it is skipped when this Lua object has no
				// render.
				if (render != null) {
					render.alert(null, EMPTips.getSysFunctionUnsupported());
				}
			}
		}
	}

	public static String getInfo(String name) {
		// An unknown name returns null.
		String info = null;
		if("deviceID".equals(name)){
			info = Utils.getIMEI();  //返回现在自己的设备号
		}else if("name".equals(name)){
			info = Utils.getName();  //返回现在自己的名字
		}else if("model".equals(name)){
			info = Utils.getModel(); //返回手机的型号
		}else if("environment".equals(name))
		{
			// The answer is one of two fixed strings, chosen by comparing Utils.getIMEI with the
			// constant below, ignoring case.
			String result = "";
			if("000000000000000".equalsIgnoreCase(Utils.getIMEI()) ){
				result = "simulator";  //此时是模拟器
			}else{
				result = "device";     //此时是正式的设备号
			}
			info = result;
		}else if("platform".equals(name)){
			info = Utils.getPlatform();
		}else if("version".equals(name)){
			info = Utils.getVersion();
		}
		return info;
	}
	public static boolean isJailBroken(){
		return Utils.runRootCommand("echo test");  //获得手机是否ROOT
	}
}
