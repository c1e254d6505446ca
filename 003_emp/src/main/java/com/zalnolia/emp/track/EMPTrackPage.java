package com.zalnolia.emp.track;

import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps tracking state for two pages, current and last, each as {id key, load start millis, load
 * completed millis}, plus a map from id key to page ID.
 */
public class EMPTrackPage {

	private static EMPTrackPage getInstance = null;

	private Map pageIds;

	private String[] currentPageInfo;

	private String[] lastPageInfo;

	private EMPTrackPage() {
		pageIds = new HashMap();
		currentPageInfo = new String[3];
		lastPageInfo = new String[3];
	}

	/**
	 * get instance
	 * 
	 * @return
	 */
	public static EMPTrackPage getInstance() {
		// Lazy creation with no locking, so calls from more than one thread can build separate
		// instances.
		if (getInstance == null) {
			getInstance = new EMPTrackPage();
		}
		return getInstance;
	}

	/**
	 * put pageid to map
	 * 
	 * @param key
	 * @param id
	 */
	public void putPageID(String key, String id) {
		pageIds.put(key, id);
	}

	/**
	 * get pagid by key
	 * 
	 * @param key
	 * @return
	 */
	public String getPageID(String key) {
		return (String) pageIds.get(key);
	}

	/**
	 * remove pageid by key
	 * 
	 * @param key
	 */
	public void removePageID(String key) {
		pageIds.remove(key);
	}

	/**
	 * clean all the pageid
	 */
	public void removeAllPageID() {
		pageIds.clear();
	}

	/**
	 * 备份当前页面的信息到上一个历史信息区域
	 */
	public void initHistoryInfo() {
		// Must run before the next registerLoadStartTime, or the previous page's times are
		// overwritten instead of kept as "last".
		lastPageInfo[0] = currentPageInfo[0];
		lastPageInfo[1] = currentPageInfo[1];
		lastPageInfo[2] = currentPageInfo[2];
	    //清理当前页面信息区
		currentPageInfo[0] = null;
		currentPageInfo[1] = null;
		currentPageInfo[2] = null;
	}

	/**
	 * 设定加载起始时间，同时设定当前页面的ID<br/>
	 * 对于某些环境下，多语言等要区分业务统计，同样的页面加载的时候可能属于多个业务页面的统计<br/>
	 * 因此需要具体的业务传入不用的ID作为区分区分<br/>
	 * 
	 * @param id
	 * @param startTime
	 */
	public void registerLoadStartTime(String id, long startTime) {
		// The id is a key into pageIds, not the page ID itself, so the same page can be counted
		// under different keys.
		currentPageInfo[0] = id;
		currentPageInfo[1] = String.valueOf(startTime);
	}

	/**
	 * 注册页面加载结束的时间
	 */
	public void registerLoadCompletedTime(long completedTime) {
		currentPageInfo[2] = String.valueOf(completedTime);
	}

	/**
	 * set current pageid
	 * 
	 * @param pageId
	 */
	public void setCurrentPageID(String pageId) {
		// Uses the key set by registerLoadStartTime; if none was set, the key is null and HashMap
		// stores the page ID under null.
		String id = currentPageInfo[0];
		pageIds.put(id, pageId);
	}

	/**
	 * get current pageid
	 */
	public String getCurrentPageID() {
		String id = currentPageInfo[0];
		return (String) pageIds.get(id);
	}

	/**
	 * get current page start load time
	 * 
	 * @return
	 */
	public long getCurrentPageLoadStartTime() {
		String currentTime = currentPageInfo[1];
		// An unset time reads as 0, so a difference against it is not a real duration.
		return Utils.isEmpty(currentTime) ? 0 : Long.parseLong(currentTime);
	}

	/**
	 * get current page load complete time
	 * 
	 * @return
	 */
	public long getCurrentPageLoadCompletedTime() {
		String currentTime = currentPageInfo[2];
		return Utils.isEmpty(currentTime) ? 0 : Long.parseLong(currentTime);
	}

	/**
	 * get last page id
	 * 
	 * @return
	 */
	public String getLastPageID() {
		String id = lastPageInfo[0];
		return (String) pageIds.get(id);
	}

	/**
	 * get last page start load time
	 * 
	 * @return
	 */
	public long getLastPageLoadStartTime() {
		String lastTime = lastPageInfo[1];
		return Utils.isEmpty(lastTime) ? 0 : Long.parseLong(lastTime);
	}

	/**
	 * 获取上一个页面的加载的结束时间
	 * 
	 * @return
	 */
	public long getLastPageLoadCompletedTime() {
		String lastTime = lastPageInfo[2];
		return Utils.isEmpty(lastTime) ? 0 : Long.parseLong(lastTime);
	}

}
