/*
 * Collects offline-load timings in a static map shared across the process, and appends them, along
 * with free-form info lines, to text files under the SD card root. startTiming stores a start
 * timestamp for a label, and endTiming replaces it with the elapsed milliseconds through
 * PerfTestLogger, so calls for a label go in that order. saveTimings writes the three report keys
 * as one row.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class OfflinePerfTest {
	/**
	 * Fixed once at class load, so every report and info line from one process shares this header,
	 * and the timestamp separates one run from another.
	 */
	public static final  String tag = "offlinePerf-"+System.currentTimeMillis();
	public static HashMap perfTimeMap = new HashMap();
	
	private static String[] reportKeys = new String[] {
		 "clientHello",
		 "parserDesc",
		 "downloadMust"
		};
	public static boolean enabled = true;
	
	public static String saveFilePath = FileManager.getSDCardRoot().concat("perfTest/offlinePerfTest.txt");
	public static String infoFilePath = FileManager.getSDCardRoot().concat("perfTest/offlineInfo.txt");

	private static boolean isEnabled() {
		return EMPConfig.newInstance().isPerfTestOn() && perfTimeMap != null;
	}
	public static void startTiming(String info) {
		PerfTestLogger.recordStart(tag, info, perfTimeMap);
	}
	public static void endTiming(String info) {
		PerfTestLogger.recordDuration(tag, info, perfTimeMap);
	}
	public static void saveTimings() {
		if( enabled ){
			ArrayList reportList = new ArrayList();
			reportList.add(reportKeys);
			PerfTestLogger.writeReport(tag, perfTimeMap, saveFilePath, reportList);
		}
	}
	private static void logMessage(String info) {
		Utils.printLog("OfflineTestMagager", info);
	}
	public static void writeInfo(String info, String value) {
		if (isEnabled()) {
			logMessage("offlineInfo~~~~~~~tag:" + tag + "--filePath:" + infoFilePath + " info"
					+ value);
			try {
				File file = new File(infoFilePath);
				// Missing parent folders and the file are created first; each call then opens the
				// file in append mode, writes one "info : value" line and closes it.
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					file.createNewFile();
				}
				FileWriter fw = new FileWriter(infoFilePath, true);
				StringBuffer sb = new StringBuffer(info + " : ");
				sb.append(value).append("\n");
				fw.write(sb.toString());
				fw.close();
			} catch (IOException e) {
				Utils.printException(e);
			}
		}
	}
}
