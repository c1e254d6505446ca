/*
 * Starts a QR scanning activity for a Lua script and passes the scanned text back to that script's
 * callback. open stores the Lua and callback indexes in static fields, and onActivityResult reads
 * them later, so only one scan can be pending at a time. onActivityResult must be given the host
 * activity's results.
 */
package com.zalnolia.emp.qrcode.lua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.lua.EMPLuaFactory;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.qrcode.zxing.activity.CaptureActivity;

public class LuaQRCode {
	/**
	 * Static, so a second open before a result arrives overwrites the first caller's indexes.
	 */
	private static int mLuaIndex;
	private static int mCallIndex;
	public static int REQUEST_CODE_QRCode = 1002;



	public static void open(int luaIndex, int callIndex) {
		mLuaIndex = luaIndex;
		mCallIndex = callIndex;

		EMPLua empLua = EMPLuaFactory.getEMPLua(luaIndex);
		EMPRender empRender = empLua.getEMPRender();
		Activity activity = AndroidEMPBuilder.getActivity(empRender);
		
        Context context = AndroidEMPBuilder.mContext;
        Intent openCameraIntent = new Intent(context,CaptureActivity.class);
        activity.startActivityForResult(openCameraIntent, REQUEST_CODE_QRCode);
	}

	public static void onActivityResult(int requestCode,int resultCode,Intent data) {
		if (REQUEST_CODE_QRCode == requestCode) {
			// Stays empty when the scan returns any code other than RESULT_OK, so the callback
			// still runs.
			String result = "";
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				result = bundle.getString("result");
			}
			EMPLua empLua = EMPLuaFactory.getEMPLua(mLuaIndex);
			empLua.callbackAndDispose(mCallIndex, new Object[]{result});
		}
	}


}
