/*
 * Runs SLT source through the Lua engine's SLT parser in the given mode. It keeps the result and a
 * tracking page id for later readers, such as the Compose that PageLoader hands this task to
 * through setPageInfo.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.InstructTask;
import com.zalnolia.emp.security.adapter.HMacAdapter;
import com.zalnolia.emp.tool.Utils;
import com.zalnolia.emp.track.EMPTrackPage;

public class SLTParserTask extends InstructTask {
	private EMPRender render = null;
	private String parsedResult = null;
	private int sltMode = 0;
	private String pageId = null;

	public String getParsedResult() {
		return parsedResult;
	}

	public String getPageId() {
		return pageId;
	}

	public SLTParserTask(EMPRender render, String pageUrl, int sltMode) {
		super(pageUrl);
		this.render = render;
		this.sltMode = sltMode;
	}

	public String parseSlt(String retContent) {

		String key = (retContent == null) ? null : new String(HMacAdapter.SHA1(retContent
				.getBytes()));
		// pageId is looked up even for empty input; null or empty content is returned as is and
		// leaves parsedResult unset.
		pageId = EMPTrackPage.getInstance().getPageID(key);
		if (Utils.isEmpty(retContent)) {
			return retContent;
		}

		Utils.printLog("SLTParserTask-doRun", "zzzzzz SLTParser thread id: " + Thread.currentThread().getId()
				+ '\n' + "~~~~~~~~~~~~~~~~~~~~~~~content:begin~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" + '\n'
				+ retContent + '\n' + "~~~~~~~~~~~~~~~~~~~~~~~content:end~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");

		parsedResult = render.getEMPLua().doSLTParser(retContent, sltMode);

		return parsedResult;
	}

	@Override
	public Object execute(Object input) {
		return parseSlt((String) input);
	}

}
