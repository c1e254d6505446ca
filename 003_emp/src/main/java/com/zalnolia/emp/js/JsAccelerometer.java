/*
 * Feeds accelerometer readings to a web page at a fixed period. startAccelerometer converts the
 * interval, looks up the sensor and schedules a Timer task. onSensorChanged stores each reading,
 * remapped to the screen orientation, in static fields. Every tick copies those fields into a
 * global JavaScript Acceleration object and calls the page's callback with (0, Acceleration). The
 * static needsRegister flag limits sensor registration to the first tick after a start, and
 * stopAccelerometer cancels the timer, unregisters the listener and sets the flag again.
 */
package com.zalnolia.emp.js;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.tool.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class JsAccelerometer implements SensorEventListener{
	private Timer timer;
	private int intervalMs;
	private SensorManager sensorManager;
	private Sensor sensor;
	private WebView webView = null;
	/**
	 * Static, so all instances share it: the first tick clears it and only stopAccelerometer sets
	 * it again.
	 */
	private static boolean needsRegister = true;	// 是否需要注册加速度传感器
	public static float mAccelerometerX; // x轴加速度
	public static float mAccelerometerY; // y轴加速度
	public static float mAccelerometerZ; // z轴加速度

	final String tagOne = "1";
	final String tagTwo = "2";
	final String tagThree = "3";
	
	public JsAccelerometer(WebView webView) {
		this.webView = webView;
	}

	@JavascriptInterface
	public void startAccelerometer(String callback, float interval) {
		// 设置刷新频率
		setAccelerometerInterval(interval);
		// 获取系统服务（SENSOR_SERVICE）返回一个SensorManager 对象
		sensorManager = (SensorManager)webView.getContext().getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			// 获取加速度传感器
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}	
		// 开始监听
		startUpdates(callback);
	}
	
	public void setAccelerometerInterval(float interval) {
		// The interval is in seconds: 0.5 gives 500 ms, while 0, negatives or 0.0004 (which
		// truncates to 0) fall back to 1000 ms.
		intervalMs = (int) (interval* 1000.0f);
		if(intervalMs<=0){
			intervalMs = 1000;
		}
	}
	
	private void startUpdates(final String callback) {
		// 获取系统服务（SENSOR_SERVICE）返回一个SensorManager 对象
		if (null==sensorManager) {
			sensorManager = (SensorManager)webView.getContext().getSystemService(Context.SENSOR_SERVICE);
		}
		
    	// The timer is kept between starts, so starting twice without a stop schedules a second
    	// task on it; the cancel in stopAccelerometer ends all of them.
    	if(timer==null){
    		timer = new Timer();
    	}
    	// Runs on the timer's own thread, first at once and then every intervalMs with fixed
    	// delay.
    	timer.schedule(new TimerTask(){
			@Override
			public void run() {
				try {
					if (!JsAccelerometer.isNeedsRegister()) {
					} else {
						JsAccelerometer.setNeedsRegister(false);
						synchronized (this) {
							if (null == sensor) {
								sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
							} else {
								if (sensor != null){
									sensorManager.registerListener(JsAccelerometer.this, sensor,
											SensorManager.SENSOR_DELAY_GAME);
								}
							} 
							// Readings restart from zero, so the first callbacks report 0 rather
							// than values kept from an earlier session.
							mAccelerometerX = 0;
							mAccelerometerY = 0;
							mAccelerometerZ = 0;
						}
					}
					// Acceleration is defined as a page global in its own loadUrl, posted before
					// the callback so the callback can use it.
					String strEvent = "javascript:" + "var Acceleration = new Object();"
							+ " Acceleration.x = " + String.valueOf(new Object[]{mAccelerometerX}[0]) +";"+ " Acceleration.y = "
							+ String.valueOf(new Object[]{mAccelerometerY}[0]) +";"+" Acceleration.z = " + String.valueOf(new Object[]{mAccelerometerZ}[0])
							+ ";";
					loadUrl(strEvent);
					Utils.printLog(JsAccelerometer.class.getSimpleName(), strEvent);
					
					String strAccelerometer = "";
					
					strAccelerometer = "javascript:" + callback + "(0,Acceleration)";
					
					loadUrl(strAccelerometer);
					Utils.printLog(JsAccelerometer.class.getSimpleName(), strAccelerometer);
				} 
				catch (Exception e){
					// An exception still answers the page, with (0, null), and the timer keeps
					// running.
					loadUrl("javascript:" + callback + "(0,null)");
					Utils.printException(e);
				}
			}
    	},0,intervalMs);
	}
	
	@JavascriptInterface
	public void stopAccelerometer(String callback) {
		if(null!=timer){
    		timer.cancel();
    	}
    	timer = null;
		// 注销传感管理器  
		if(null!=sensorManager){
			sensorManager.unregisterListener(this);
		}
		sensorManager = null;
		sensor = null;
		needsRegister = true;
		
		loadUrl("javascript:" + callback + "(" + String.valueOf(tagOne) + ");");
	}
	
	public void setCallback(String callback) {
		String strEvent = "javascript:" + callback + "()";
		loadUrl(strEvent);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {  
   			// Portrait (width below height) negates x and y, and landscape swaps them. Values [1,
   			// 2, 9.8] give x -1, y -2 in portrait and x 2, y -1 in landscape, while z is always
   			// passed through.
   			if(Screen.mWidth < Screen.mHeight){
   				mAccelerometerX = -event.values[0];		// x轴加速度
   				mAccelerometerY = -event.values[1];		// y轴加速度
   			}else{
   				mAccelerometerX = event.values[1];		// x轴加速度
   				mAccelerometerY = -event.values[0];		// y轴加速度
   			}
   			mAccelerometerZ = event.values[2];		// z轴加速度
		}
	}

	public static boolean isNeedsRegister() {
		return JsAccelerometer.needsRegister;
	}

	public static boolean setNeedsRegister(boolean needsRegister) {
		JsAccelerometer.needsRegister = needsRegister;
		return needsRegister;
	}

	/**
	 * Loads the javascript: URL on the WebView's thread; scripts call this object on another one
	 * and a WebView may only be used on its own thread.
	 */
	private void loadUrl(final String url) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}
}
