/*
 * Defines the keys for app-wide preference entries and holds one shared PreferenceDB store, which
 * stays null until initialize is called with a Context.
 */
package com.zalnolia.emp.data;

import android.content.Context;

/**
 * 全局的偏好参数持久
 */
public class AndroidPreferenceDB {

	public static PreferenceDB ANDROIDDB = null;
	
	public static final String ISFIRST_DB = "ISFIRST_DB"; //存放是否第一次进入程序
	
	public static final String BANKUSERCODE_DB = "BankUserCode_DB";
	
	public static final String TMSUSERCODE_DB = "TmsUserCode_DB";

	public static final String ANDROID_DB = "ANDROID_DB";

	public static final String CLIENT_LASTVERSION = "client_lastversion";

	/**
	 * 初始化
	 * @param context
	 */
	public static void initialize(Context context) {
		// Each call replaces the shared store with a new one opened under the ANDROID_DB name.
		AndroidPreferenceDB.ANDROIDDB = new PreferenceDB(context, ANDROID_DB);
	}
}
