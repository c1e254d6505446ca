/*
 * Base activity that assembles the Android builder and the rendering engine in a fixed order and
 * leaves empty hook methods for subclasses to fill. onCreate lets a subclass adjust EMPConfig
 * first, then creates the map view if maps are enabled. It then builds the builder and renderer
 * and calls the control, GUI and Lua hooks and onInit. Finally it queues the Lua script init task
 * and calls onLoadStartPage. Later lifecycle, focus, key and activity-result callbacks are
 * forwarded to the builder, renderer, map view and camera helper.
 */
package com.zalnolia.emp.android;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.amap.api.maps2d.MapView;
import com.zalnolia.emp.LuaScriptInitTask;
import com.zalnolia.emp.StyleSheetRepository;
import com.zalnolia.emp.js.JsCamera;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.EMPConfig;

public class EMPActivity extends ActivityGroup {

	protected EMPRender mEMPRender = null;

	protected AndroidEMPBuilder mAndroidEMPBuilder = null;
	/**
	 * Created only if isEmpMap is true during onCreate; the lifecycle methods check the flag
	 * again, so it must not switch on after onCreate or they would call a null map view.
	 */
	private MapView mapView = null;

	/**
	 * 在onCreate开始时初始化
	 */
	public void onInitActivity() {

	}

	/**
	 * 初始化完成后时机
	 */
	public void onInit() {
		// Subclasses that override onInit should call super to keep the style cache cleared.
		StyleSheetRepository.getInstance().clearStyles();
	}

	/**
	 * 创建android幕后的组装器
	 */
	public AndroidEMPBuilder onCreateAndroidEMPBuilder() {
		// Override to supply a subclass of AndroidEMPBuilder; it is created after
		// onAdjustEMPConfig and before the renderer.
		return new AndroidEMPBuilder(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onInitActivity();// 初始化时机

		// 配置emp
		EMPConfig config = EMPConfig.newInstance();
		// Runs before the map check and builder creation, so config flags set here, such as
		// isEmpMap, take effect.
		onAdjustEMPConfig(config);
		if (config.isEmpMap()) {
			mapView = new MapView(this);
			mapView.onCreate(savedInstanceState);
		}
		
		mAndroidEMPBuilder = onCreateAndroidEMPBuilder();
		mEMPRender = new EMPRender(mAndroidEMPBuilder);

		// 控制层配置
		onAdjustControlConfig();

		// gui层事件监听初始化
		onAddGUIView();

		EMPLua lua = mEMPRender.getEMPLua();
		// lua事件监听初始化
		onAddLua(lua);

		onInit(); // 调用onInit

		// Queued only after onAddLua and onInit, so listeners registered in those hooks exist when
		// the task is queued; the start page hook is called after queuing.
		mEMPRender.addLuaQueueTask(new LuaScriptInitTask(lua, null));

		// 加载引导页
		onLoadStartPage(mEMPRender);

	}

	/**
	 * 添加gui层事件监听
	 */
	public void onAddGUIView() {

	}

	/**
	 * 添加lua层事件监听
	 * 
	 * @param lua
	 */
	public void onAddLua(EMPLua lua) {

	}

	/**
	 * 加载引导页
	 * 
	 * @param empRender
	 */
	public void onLoadStartPage(EMPRender empRender) {

	}

	/**
	 * 控制层配置
	 */
	public void onAdjustControlConfig() {

	}

	/**
	 * 修改EMPConfig
	 * 
	 * @param config
	 */
	public void onAdjustEMPConfig(EMPConfig config) {

	}

	/**
	 * 窗口焦点变化时交给组装器处理
	 * 
	 * @param hasFocus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mAndroidEMPBuilder != null)
			mAndroidEMPBuilder.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The builder returns true only when it consumed the key; otherwise the platform default
		// runs.
		if (mAndroidEMPBuilder != null
				&& mAndroidEMPBuilder.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public MapView getMapView() {
		return this.mapView;
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (EMPConfig.newInstance().isEmpMap()) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (EMPConfig.newInstance().isEmpMap()) {
			mapView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (EMPConfig.newInstance().isEmpMap()) {
			mapView.onPause();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Engine teardown runs after the platform onDestroy, then the map view is destroyed if
		// maps are enabled.
		mEMPRender.onDestroy();
		if (EMPConfig.newInstance().isEmpMap()) {
			mapView.onDestroy();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera results are handed to JsCamera before the platform handler, whatever the request
		// code.
		JsCamera.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
