/*
 * Ties one activity's rendering pieces together. The constructor asks the builder for the GUI
 * factory, resources and device manager, creates the document and a Lua state, and then creates a
 * PageLoader. That loader queues the page, script and callback work. Most public methods forward
 * to the loader, the GUI factory or the device manager. The Lua slot found during construction
 * lets get map a slot back to this render; onDestroy shuts down the loader, then releases the Lua
 * state and that slot.
 */
package com.zalnolia.emp.render;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalnolia.emp.EMPBuilder;
import com.zalnolia.emp.PageLoader;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.device.DeviceManager;
import com.zalnolia.emp.device.audio.EMPAudio;
import com.zalnolia.emp.dom.EMPDocument;
import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.gui.video.GUIVideo;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.lua.EMPLuaFactory;
import com.zalnolia.emp.lua.LuaMetatable;
import com.zalnolia.emp.net.NetRequest;
import com.zalnolia.emp.render.compose.Compose;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.Stack;

import org.w3c.dom.Element;

/**
 * The renderer of one activity: holds the parts its builder makes, the document, the Lua state and
 * the page history, and hands page work to its PageLoader.
 */
public class EMPRender {

	/**
	 * Page history: the contents of the pages loaded into it.
	 */
	public Stack<String> mCache = null;

	private EMPBuilder builder = null;
	private GUIFactory guiFactory = null;
	private Resources resources = null;
	private DeviceManager deviceManager = null;
	private EMPDocument document = null;
	private EMPLua lua = null;
	/**
	 * The slot of this render's EMPLua in EMPLuaFactory; get maps a slot number back to the render
	 * that owns it.
	 */
	private int luaIndex = 0;
	private PageLoader loader = null;

	/**
	 * Must be called on the UI thread: the GUI factory's handler binds to the calling looper.
	 */
	public EMPRender(EMPBuilder builder) {
		this.builder = builder;
		// The builder is given this render before any build call runs.
		builder.setEMPRender(this);
		guiFactory = builder.buildGUIFactory();
		resources = builder.buildResources();
		builder.buildEMPJsFactory();
		builder.buildAttachment();
		deviceManager = builder.buildDeviceManager();
		builder.buildKeyBoardManager();
		document = new EMPDocument(this, resources);
		lua = EMPLuaFactory.newEMPLua(this);
		// newEMPLua does not return a slot, so the factory is scanned from 0 until the slot
		// holding this very instance is found.
		while (EMPLuaFactory.getEMPLua(luaIndex) != lua) {
			luaIndex++;
		}
		loader = new PageLoader();
		loader.init(this);
		mCache = new Stack<String>();
		AndroidResources.initOffline(AndroidEMPBuilder.getActivity(this), this);
	}

	/**
	 * The render of the Lua state with the given index.
	 */
	public static EMPRender get(int luaIndex) {
		EMPLua empLua = EMPLuaFactory.getEMPLua(luaIndex);
		// An empty or unknown slot gives null.
		return empLua == null ? null : empLua.getEMPRender();
	}

	public EMPLua getEMPLua() {
		return lua;
	}

	public GUIFactory getGUIFactory() {
		return guiFactory;
	}

	public EMPDocument getEMPDocument() {
		return document;
	}

	public Resources getResources() {
		return resources;
	}

	public EMPBuilder getEMPBuilder() {
		return builder;
	}

	public Context getContext() {
		return AndroidEMPBuilder.getActivity(this);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		AndroidEMPBuilder.getActivity(this).startActivityForResult(intent, requestCode);
	}

	/**
	 * Queues a task on the Lua queue, the single worker that runs page chains and scripts.
	 */
	public void addLuaQueueTask(InstructTask task) {
		loader.submit(task);
	}

	/**
	 * Runs a task on the render's task pool.
	 */
	public void runTask(EMPThreadPool.Task task) {
		loader.post(task);
	}

	/**
	 * Runs Lua source on the Lua queue.
	 */
	public void doLua(String script) {
		loader.submitString(script);
	}

	/**
	 * Runs Lua source, then calls and disposes the callback with the object id when it is not 0.
	 */
	public void doLua(String script, int callback, int object) {
		loader.submitTableCallback(script, callback, object);
	}

	/**
	 * Calls the Lua listeners of the element for the event.
	 */
	public void doEventListLua(Element element, String event) {
		loader.submitCallback(element, event);
	}

	/**
	 * Shows a page from its content.
	 */
	public void load(String content) {
		// Queued with transition 0 and no listener.
		loader.submitPage(content, 0, null, 0);
	}

	public void load(String content, Compose.OnPageListener listener) {
		loader.submitPage(content, 0, listener, 0);
	}

	/**
	 * Fetches the page at the url from the server, then shows it with the given transition; with
	 * href 1 it also goes into the history.
	 */
	public void load(final String url, final int method, final int href, int reload, int isAsync) {
		// The request runs on the task pool; on success the page is queued on the loader, and on
		// failure the error is alerted.
		runTask(new EMPThreadPool.Task(0) {
			private NetRequest request = null;

			@Override
			public void doRun() throws Exception {
				request = new NetRequest();
				// The request is kept in a field so that onSuccess can read the fetched content
				// from it.
				NetRequest.post(request, url, null, null, this);
			}

			@Override
			public void onSuccess() {
				if (href == 1) {
					// The history holds page content, not urls.
					mCache.add(request.mContent);
				}
				loader.submitPage(request.mContent, method, null, 0);
			}

			@Override
			public void onFailure() {
				errorAlert(getErrorMessage());
			}
		});
	}

	public void loadLocalFile(String path) {
		loadLocalFile(path, false);
	}

	/**
	 * Shows a local page ("local:" or "assets:" path); with cache its content goes into the history.
	 */
	public void loadLocalFile(String path, boolean cache) {
		// By default the page is not put into the history, and it uses transition 0 with no
		// listener.
		loader.loadLocalPage(path, cache, 0, null, 0);
	}

	public void loadLocalFile(String path, boolean cache, int method, int href, int reload, int isAsync) {
		// href 1 puts the page into the history, the same as cache does.
		loader.loadLocalPage(path, cache || href == 1, method, null, 0);
	}

	public void reload(boolean useOriginalSLP) {
		loader.refresh(useOriginalSLP);
	}

	public void refreshElement(Element element) {
		refreshElement(element, true);
	}

	public void refreshElement(Element element, boolean useDefaultSpace) {
		loader.renderElement(element, useDefaultSpace);
	}

	public void setInnerHTML(String content, LuaMetatable target, boolean keepChildren) {
		loader.loadMetatablePage(content, target, keepChildren);
	}

	public void popupWindow(String content, int windowId, int animation, boolean withShade) {
		popupWindow(content, windowId, animation, withShade, 0);
	}

	/**
	 * Shows the page content in the window with the given id.
	 */
	public void popupWindow(String content, int windowId, int animation, boolean withShade, int sltMode) {
		loader.loadLayoutPage(content, windowId, animation, withShade, sltMode);
	}

	public void popupWindow(Element element, int windowId, int animation, boolean withShade) {
		loader.layoutElement(element, windowId, animation, withShade);
	}

	public void hide(int windowId, int animation) {
		// Goes straight to the GUI factory rather than through the loader's queue.
		guiFactory.onHideGUIWindow(windowId, animation);
	}

	/**
	 * Shows a dialog: the first message is its text, the others its buttons.
	 */
	public void alert(GUIFactory.GUIEventListener listener, String... messages) {
		guiFactory.onShowDialog(listener, messages);
	}

	/**
	 * Reports an error to the user, unless alert prompts are turned off; it is always logged.
	 */
	public void errorAlert(String... messages) {
		// With no first message there is nothing to log or show.
		if (messages == null || messages.length == 0) {
			return;
		}
		// The first message is always logged, whatever the alert setting is.
		Utils.printLog("EMPRender", messages[0]);
		if (EMPConfig.newInstance().isAlertPrompt()) {
			// The dialog shows every message and has no listener, so closing it triggers nothing
			// here.
			guiFactory.onShowDialog(null, messages);
		}
	}

	public EMPAudio loadAudio(String src) {
		return deviceManager.createAudio(resources, src);
	}

	public GUIVideo loadVideo(String src) {
		return deviceManager.createVideo(resources, src);
	}

	public void closeKeyboard() {
		builder.closeKeyboard();
	}

	public void destroy() {
		builder.destroy();
	}

	/**
	 * Back without a back listener is not consumed.
	 */
	public boolean onBack() {
		// Always false, so the back key is left to the activity.
		return false;
	}

	/**
	 * Stops the loader, releases the devices and frees the Lua state's slot.
	 */
	public void onDestroy() {
		// The loader is shut down before the devices, the Lua state and its slot are released.
		loader.shutdown();
		deviceManager.releaseAudio();
		deviceManager.releaseVideo();
		lua.onDestroy();
		EMPLuaFactory.removeEMPLua(luaIndex);
	}
}
