package com.zalnolia.emp.lua;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalnolia.emp.LuaCallbackTask;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

/**
 * Window, dialog and key-listener operations exposed to Lua.
 */
public class LuaWindow {

	/**
	 * 提示对话框
	 * 
	 * @param items
	 *            参数
	 * @param luaIndex
	 *            传递lua环境的索引
	 * 
	 * @param callbackId
	 *            返回点击结果的索引
	 */
	public static void alert(final Object[] items, final int luaIndex,
			final int callbackId) {
		final EMPLua empLua = EMPLuaFactory.getEMPLua(luaIndex);
		final EMPRender empRender = empLua.getEMPRender();

		// Null items become empty strings so the dialog never receives null labels.
		String[] strItems = new String[items.length];
		for (int index = 0; index < items.length; ++index) {
			if (items[index] != null) {
				strItems[index] = items[index].toString();
			} else {
				strItems[index] = "";
			}
		}
		empRender.alert(new GUIFactory.GUIEventListener() {

			@Override
			public void onClick(Object object, int which) {
				// 校正返回索引
				if (callbackId != 0) {
					// 返回给lua回调的参数列表
					Object[] parameters = { Math.abs(which) - 1 };

					empRender.addLuaQueueTask(new LuaCallbackTask(empLua, callbackId, null,
							parameters));
				}
			}
		}, strItems);
	}

	/**
	 * 关闭渲染器
	 * 
	 * @param luaIndex
	 *            传递lua环境的索引
	 */
	public static void close(int luaIndex) {
		final EMPRender render = EMPRender.get(luaIndex);
		render.destroy();
	}

	/**
	 * 打开一个url
	 * 
	 * @param luaIndex
	 *            渲染器索引
	 * @param url
	 *            地址
	 */
	public static void open(int luaIndex, String url) {
		final EMPRender render = EMPRender.get(luaIndex);
		final Activity activity = AndroidEMPBuilder.getActivity(render);

		// Lua中空值判断
		if (null == url || url.equals("")) {
			return;
		}

		if (url.startsWith("http") || url.startsWith("https")) {

			openInBrowser(activity, url);
		} else if (url.startsWith("file://")) {

		}
	}

	private static void openInBrowser(Activity activity, String url) {
		try {
			Uri uri = Uri.parse(url);

			// 跳到新的远程浏览器
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK lets the browser start as its own task from the given activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * 显示内容in Window
	 * 
	 * @param luaIndex
	 *            渲染器索引
	 * @param content
	 *            内容
	 * @param x
	 *            横坐标
	 * @param y
	 *            纵坐标
	 * @param mode
	 *            显示方式
	 */
	public static void showContent(int luaIndex, String content, int x, int y,
			int mode) {
		EMPRender.get(luaIndex).popupWindow(content, x, y, true, mode);
	}

	/**
	 * 指定内容在指定位置打开一个window
	 * 
	 * @param luaIndex
	 *            渲染器索引
	 * @param content
	 *            内容
	 * @param x
	 *            横坐标
	 * @param y
	 *            纵坐标
	 */
	public static void showContent(int luaIndex, String content, int x, int y) {
		// 传递0显示方式
		showContent(luaIndex, content, x, y, 0);
	}

	/**
	 * 渲染器展示一个区域
	 * 
	 * @param luaIndex
	 *            渲染器索引
	 * @param metatable
	 *            showControl全局元素
	 * @param x
	 *            横坐标
	 * @param y
	 *            纵坐标
	 * @param touch
	 *            触屏事件
	 */
	public static void showControl(int luaIndex, LuaMetatable metatable, int x,
			int y, String touch) {
		Element element = metatable.getElement();
		boolean bTouch = true;
		// Touch stays enabled unless the string is "false" in any case; null counts as enabled.
		if (touch != null && touch.equalsIgnoreCase("false")) {
			bTouch = false;
		}
		EMPRender.get(luaIndex).popupWindow(element, x, y, bTouch);
	}

	/**
	 * 隐藏内容
	 * 
	 * @param luaIndex
	 *            渲染器索引
	 *            
	 * @param x
	 *            横坐标
	 *            
	 * @param y
	 *            纵坐标
	 */
	public static void hide(int luaIndex, int x, int y) {
		final EMPRender render = EMPRender.get(luaIndex);
		render.hide(x, y);
	}

	/**
	 * Android物理键监听
	 * 
	 * @param area
	 *            areaid
	 * @param luaIndex
	 *            传递lua环境的索引
	 * @param callbackId
	 *            lua中声明的回调函数序号
	 */
	public static void setPhysicalkeyListener(String area, int luaIndex,
			final int callbackId) {
		final EMPLua empLua = EMPLuaFactory.getEMPLua(luaIndex);
		final AndroidEMPBuilder empBuilder = (AndroidEMPBuilder) empLua
				.getEMPRender().getEMPBuilder();

		// An id of 0 registers a null listener, which clears the handler for that area.
		if (callbackId != 0) {
			empBuilder.addPhysicalkey(area, new GUIFactory.GUIEventListener() {

				@Override
				public void onClick(Object object, int which) {
					empLua.callback(callbackId);
				}
			});
		} else {
			empBuilder.addPhysicalkey(area, null);
		}
	}

	/**
	 * 添加物理按键监听器
	 * 
	 * @param luaIndex
	 *            传递lua环境的索引
	 * @param callbackId
	 *            lua中声明的回调函数序号
	 */
	public static void setOnPhysKeyListener(int luaIndex, final int callbackId) {
		final EMPLua empLua = EMPLuaFactory.getEMPLua(luaIndex);
		final AndroidEMPBuilder empBuilder = (AndroidEMPBuilder) empLua
				.getEMPRender().getEMPBuilder();

		// Passing 0 removes the key listener; otherwise the key event object is forwarded to Lua.
		if (callbackId != 0) {
			empBuilder.setOnPhysKeyListener(new GUIFactory.GUIEventListener() {

				@Override
				public void onClick(Object object, int which) {
					empLua.callback(callbackId, object);
				}
			});
		} else {
			empBuilder.setOnPhysKeyListener(null);
		}

	}

	/**
	 * 关闭键盘
	 * 
	 * @param luaIndex
	 *            渲染器索引
	 */
	public static void closeKeyboard(int luaIndex) {
		final EMPRender render = EMPRender.get(luaIndex);
		render.closeKeyboard();
	}

}
