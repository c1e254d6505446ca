/*
 * Static helpers that time labelled steps in a map the caller supplies and append them as a text
 * report; each does nothing unless perf testing is on in EMPConfig. A label holds a start
 * timestamp after recordStart and the elapsed milliseconds after recordDuration.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PerfTestLogger {
	private static boolean isEnabled() {
		return EMPConfig.newInstance().isPerfTestOn();
	}

	
	public static void recordStart(String tag, String info, HashMap perfTimeMap) {
		if (!isEnabled()) {
			return;
		}
		long time = System.currentTimeMillis();
		
		log("printStart~~~~~~~~~~~~~~tag:" + tag + " ,info " + info + "  ,time:" + time
				+ " ms ~~~~");
		perfTimeMap.put(info, time);
	}

	public static void recordDuration(String tag, String info, HashMap perfTimeMap) {
		if (!isEnabled()) {
			return;
		}
		
		long time = System.currentTimeMillis();
		// Without a prior recordStart the duration is -1; a second recordDuration would treat the
		// stored duration as a start time, so each one needs its own recordStart.
		if (perfTimeMap.containsKey(info)) {
			time = time - ((Long) perfTimeMap.get(info)).longValue();
		} else {
			time = -1l;
		}
		log("printDuration~~~~~~~~~~~~~tag:" + tag
				+ " ,info: " + info+"  time:" + time + " ms ~~~~");
		perfTimeMap.put(info, time);
	}
	
	/**
	 * Writes one line per key found in the map, in array order, and skips absent keys. Each key is
	 * padded to 30 characters, so "clientHello" (11) gets 19 spaces.
	 */
	private static StringBuffer formatTimings(HashMap perfTimeMap, String[] keyList) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keyList.length; i++) {
			if (perfTimeMap.containsKey(keyList[i])) {
				sb.append("  ").append(keyList[i]);
				int ktlen = keyList[i].length();
				for (int j = 0; j < 30 - ktlen; j++) {
					sb.append(" ");
				}
				sb.append("  :        ");
				String ts = ((Long) perfTimeMap.get(keyList[i])).toString();
				// This pad also uses the key length, so keys of six or more characters add no
				// spaces here.
				for (int j = 0; j < 6 - ktlen; j++) {
					sb.append(" ");
				}
				sb.append(ts).append("           ;").append(" \n");
			}
		}
		return sb;
	}

	public static void writeReport(String tag, HashMap perfTimeMap, String filePath, ArrayList timingList) {
		if (!isEnabled()) {
			return;
		}
		try {
			log("saveFile~~~~~~~tag:" + tag + "--filePath:" + filePath);
			File file = new File(filePath);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			// Append mode, so each call adds a tag-delimited block after the earlier ones.
			FileWriter fw = new FileWriter(filePath, true);
			
			StringBuffer sb = new StringBuffer("------" + tag + "------" + "\n");
			for (int r = 0; r < timingList.size(); r++) {
				String[] keyList = (String[]) timingList.get(r);
				sb.append(formatTimings(perfTimeMap, keyList)).append(" \n");
			}
			sb.append("\n").append("------end:" + tag + "------").append("\n");
			sb.append("\n");
			
			fw.write(sb.toString());
			fw.close();
		} catch (IOException e) {
			Utils.printException(e);
		}
	}
	public static void log(String msg) {
		if (isEnabled()) {
			Utils.printLog("PerfTest",msg);
		}
	}

}
