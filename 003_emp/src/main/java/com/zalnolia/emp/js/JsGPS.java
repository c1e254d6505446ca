/*
 * Answers a page's location request from EMPGPS. getCurrentLocation creates one EMPGPS on first
 * use and reuses it. When it completes, latitude and longitude are stored in static fields, a
 * global Position object is defined in the page, and the callback is then called with (0,
 * Position).
 */
package com.zalnolia.emp.js;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalnolia.emp.CompletionCallback;
import com.zalnolia.emp.device.gps.EMPGPS;
import com.zalnolia.emp.tool.Utils;

public class JsGPS {	
	private WebView webView = null;
	private EMPGPS gps = null;

	public static double mLatitude; //纬度
	public static double mLongitude; //经度

	final String tagOne = "1";
	final String tagTwo = "2";
	final String tagThree = "3";
	final String tagFour = "4";

	public JsGPS(WebView webView){
		this.webView = webView;
	}
	
	/**
	 * @param callBack - JS回调
	 */
	@JavascriptInterface
	public void getCurrentLocation(final String callBack, double timeout) {
		if (gps == null)
			gps = new EMPGPS();
		gps.startLocation(webView.getContext(), new CompletionCallback() {
			@Override
			public void onComplete() {

				// The static fields keep the most recent fix after the callback has run.
				mLatitude = gps.getLatitude();
				mLongitude = gps.getLongitude();
				
				String strEvent = "javascript:" + "var Position = new Object();"
				+ " Position.latitude = " + String.valueOf(new Object[]{mLatitude}[0])
				+ ";" + " Position.longitude = " + String.valueOf(new Object[]{mLongitude}[0]) + ";";
				webView.loadUrl(strEvent);
				Utils.printLog(JsGPS.class.getSimpleName(), strEvent);
				
				String strGPS = "";
				strGPS = "javascript:" + callBack + "(0, Position)";
				webView.loadUrl(strGPS);
				
				Utils.printLog(JsGPS.class.getSimpleName(), strGPS);				
			}			
		});
	}
}
