/*
 * Opening step of a tracked page chain: it looks up a tracking page id from the SHA-1 of the page
 * string and, if one is found, resets history info and records the load start time. onFinished
 * then queues a GUI task that records the load time. The page string is returned unchanged.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.InstructTask;
import com.zalnolia.emp.security.adapter.HMacAdapter;
import com.zalnolia.emp.tool.Utils;
import com.zalnolia.emp.track.EMPTrackPage;

import java.util.Date;

public class PageRecordTask extends InstructTask {
	EMPRender render = null;
	private String pageId = null;

	public PageRecordTask(EMPRender render, String currentPage) {
		super(currentPage);
		this.render =  render;
	}

	public String registerPageLoad(String currentPage) {
		// Same key derivation as in SLTParserTask and ParserTask; a null page gives a null key.
		String key = currentPage == null ? null : new String(HMacAdapter.SHA1(currentPage.getBytes()));
		pageId = EMPTrackPage.getInstance().getPageID(key);
		
		if (pageId != null) {
			EMPTrackPage.getInstance().initHistoryInfo();
			

			long time = new Date().getTime();
			EMPTrackPage.getInstance().registerLoadStartTime(key,
					time);
			Utils.printLog("PageRecordTask-doRun", "Thread " + Thread.currentThread().getId()
					+ " : start load page on " + time);
		}

		return currentPage;
	}

	@Override
	public void onFinished() {
		if( pageId != null ){
		render.getGUIFactory().addGUITask(new Runnable() {
			@Override
			public void run() {
				long time = new Date().getTime();
				new PageLoadTask(this, time).record(render);
				}
			});
		}
	}

	@Override
	public Object execute(Object input) {
		return registerPageLoad((String) input);
	}
}
