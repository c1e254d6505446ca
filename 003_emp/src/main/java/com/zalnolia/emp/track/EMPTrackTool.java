package com.zalnolia.emp.track;

/**
 * Receives page IDs and measured times for recording.
 */
public abstract class EMPTrackTool {
	/**
	 * record page id
	 * 
	 * @param pageid
	 */
	public abstract void recordPageID(String pageid);

	/**
	 * record use time
	 * 
	 * @param time
	 */
	public abstract void recordTime(long time);
}
