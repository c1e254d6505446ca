/*
 * Reports one page's load duration. record reads the current page id and its load start time from
 * the shared EMPTrackPage, then sends the id and the difference to the track tool, if one is
 * configured.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.track.EMPTrackPage;
import com.zalnolia.emp.track.EMPTrackTool;

/**
 * Records a finished page load, posted by PageRecordTask: hands the current page id and its load
 * time to the configured track tool.
 */
public class PageLoadTask {
	private Runnable owner;
	/**
	 * End time of the load, on the same clock as the page's start time, because record subtracts
	 * the two: a start of 1000 and a time of 1250 record 250.
	 */
	private long time;

	public PageLoadTask(Runnable owner, long time) {
		this.owner = owner;
		this.time = time;
	}

	public void record(EMPRender render) {
		// Nothing is recorded when no track tool is configured; the render argument is not used.
		EMPTrackTool tool = EMPConfig.newInstance().getEMPTrackTool();
		if (tool != null) {
			EMPTrackPage page = EMPTrackPage.getInstance();
			tool.recordPageID(page.getCurrentPageID());
			tool.recordTime(time - page.getCurrentPageLoadStartTime());
		}
	}
}
