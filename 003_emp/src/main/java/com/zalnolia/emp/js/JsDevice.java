/*
 * Gives page scripts one call, time, which runs Utils.getDeviceTestTime.
 */
package com.zalnolia.emp.js;

import android.webkit.JavascriptInterface;

import com.zalnolia.emp.tool.Utils;

public class JsDevice extends Object {
	@JavascriptInterface
	public void time(){
		Utils.getDeviceTestTime();
	}
}
