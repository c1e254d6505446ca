/*
 * Keeps screen measurements in public static fields shared by the whole process; requestHeight
 * sets only mHeight, from the default display's height in pixels, and leaves the other fields as
 * they are.
 */
package com.zalnolia.emp.dom;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Screen {
	
	public static String mFlag = "flag";
	
	
	public static int mWidth = 0;
	
	
	public static int mHeight = 0;
	
	
	public static int mDpi = 0;
	
	
	public static int mStatusBarHeight = 0;
	
	
	public static int mAppBodyHeight = 0;
	

	public static void requestHeight(Activity context){
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Screen.mHeight = dm.heightPixels;
	}

}
