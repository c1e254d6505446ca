package com.zalnolia.emp.lua;

import android.content.Context;

import com.zalnolia.emp.LuaCallbackIds;
import com.zalnolia.emp.PubSubSync;
import com.zalnolia.emp.PushClient;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;

public class LuaXMPP {

	/**
	 * 推送服务对象
	 */
	private static PushClient service = null;

	/**
	 * 开启推送
	 * 
	 * @param address
	 *            服务地址
	 * @param port
	 *            端口号
	 */
	public static void startService(String address, String port) {

		// Empty address or port leaves any existing service untouched.
		if (Utils.isEmpty(address) || Utils.isEmpty(port)) {
			return;
		}
		try {
			Context mContext = AndroidEMPBuilder.mContext;
			service = new PushClient(mContext);
			service.setIcon(Utils.getResourcesId(mContext, "icon", "drawable"));
			service.connect(address, port);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * 关闭推送服务
	 */
	public static boolean stopService() {
		boolean res = false;
		try {
			// The reference is dropped before stopping; stop is static and does not need it.
			service = null;
			res = PushClient.stop();
			// The pub-sub callback is released only when both the stored index and id are
			// positive.
			if (LuaCallbackIds.pubSubLuaIndex > 0
					&& LuaCallbackIds.pubSubCallbackId > 0) {
				EMPLua emplua = EMPLuaFactory
						.getEMPLua(LuaCallbackIds.pubSubLuaIndex);
				emplua.disposeCallback(LuaCallbackIds.pubSubCallbackId);
			}

		} catch (Exception e) {
			res = false;
			Utils.printException(e);
		}
		return res;
	}

	/**
	 * 订阅回调函数
	 * 
	 * @param luaIndex
	 *            渲染器索引
	 * @param callbackID
	 *            回调Id
	 */
	public static void setPubSubListener(int luaIndex, int callbackID) {

		// 先释放资源
		// The old callback is disposed through the stored luaIndex, before the index is overwritten.
		if (LuaCallbackIds.pubSubCallbackId > 0) {
			EMPLua emplua = EMPLuaFactory.getEMPLua(LuaCallbackIds.pubSubLuaIndex);
			if (emplua != null) {
				emplua.disposeCallback(LuaCallbackIds.pubSubCallbackId);
			}
		}
		// 再赋值
		LuaCallbackIds.pubSubLuaIndex = luaIndex;
		LuaCallbackIds.pubSubCallbackId = callbackID;

	}

	/**
	 * 更改订阅状态
	 * 
	 * @param entity
	 *            更改订阅状态信息
	 * @param subscribe
	 *            订阅状态
	 * @param rosterType
	 *            用户类型
	 */
	public static void setSubEnabled(CLEntity entity, int subscribe,
			int rosterType) {

		HashMap<String, String> map = entity.toHashMap();
		if (null != map) {
			// 改变在线订阅状态
			PubSubSync.applySubscriptions(map, subscribe, rosterType);
		}

	}

	/**
	 * 拉取更多信息
	 * 
	 * @param entry
	 *            订阅的 jid
	 * @param msgID
	 *            指定消息ID
	 * @param startIndex
	 *            起始索引
	 * @param maxSize
	 *            最多拉取消息条数
	 */
	public static void getMoreMsg(String entry, String msgID, int startIndex,
			int maxSize) {
		// A startIndex of -1 or a maxSize of 0 is treated as nothing to fetch.
		if (Utils.isEmpty(entry) || startIndex == -1 || maxSize == 0) {
			return;
		}
		PubSubSync.fetchItemsOfNode(entry, msgID, startIndex, maxSize);

	}

	/**
	 * 拉取最新信息
	 * 
	 * @param entry
	 *            话题id
	 */
	public static void getNewestMsg(String entry) {

		if (Utils.isEmpty(entry)) {
			return;
		}
		PubSubSync.syncItemsOfNode(entry);

	}

	/**
	 * 检查同步进行状态
	 * 
	 * @param rosterType
	 *            类型
	 * @param entry
	 *            话题id
	 * @return 同步进行状态
	 */
	public static boolean isFinished(int rosterType, String entry) {

		boolean finished = PubSubSync.isSyncIdle(rosterType, entry);

		Utils.printLog("LuaXMPP", "~~~~~method:isFinished()~~~type:"
				+ rosterType + "   finished:" + finished);

		return finished;

	}

	/**
	 * 清除旧消息
	 */
	public static boolean clearOldMsg(String type) {
		boolean b = false;
		// An empty type returns false without touching stored messages.
		if (!Utils.isEmpty(type)) {

			b = PubSubSync.pruneOldItems(type);
		}

		return b;
	}
}
