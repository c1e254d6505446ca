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

	/**
	 * record the time the app exited on a crash
	 * 
	 * @param exitTime
	 */
	public abstract void trackAppExit(long exitTime);

	/**
	 * record the push token the device registered with
	 * 
	 * @param token
	 */
	public abstract void setPushToken(String token);
}
