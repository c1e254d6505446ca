/*
 * Handles each start intent. If it carries both nodeId and itemId extras and a pub-sub Lua
 * callback id is set, both values go to that callback. It then brings up the app's main activity
 * in a new task and stops itself.
 */
package com.zalnolia.emp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.lua.EMPLuaFactory;
import com.zalnolia.emp.tool.Utils;

public class LaunchService extends Service{

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		try{
			String notificationId = intent.getStringExtra("nodeId");
			String itemId = intent.getStringExtra("itemId");
			if(!Utils.isEmpty(notificationId)&&!Utils.isEmpty(itemId)){
				if(LuaCallbackIds.pubSubCallbackId!=0){
					EMPLua lua = EMPLuaFactory.getEMPLua(LuaCallbackIds.pubSubLuaIndex);
					lua.callback(LuaCallbackIds.pubSubCallbackId, notificationId, itemId);
				}
			}
			Intent it = new Intent(Intent.ACTION_MAIN);
			it.setClassName(getPackageName(), Utils.getClassName(this));
			// NEW_TASK is needed to start an activity from a Service context.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		}catch(Exception e){
			
		}finally{
			// Runs even after an exception, which the empty catch swallows, so the service stops
			// after every start.
			this.stopSelf();
			this.onDestroy();
		}
	}
}
