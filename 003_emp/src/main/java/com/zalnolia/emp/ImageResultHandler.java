/*
 * Adapts HandleRes for image loads: a successful response is first cached under its request URL
 * and then passed to the subclass's onDataLoaded, while failures are ignored.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.gui.atom.atomrela.HandleRes;
import com.zalnolia.emp.tool.BitmapManager;

public abstract class ImageResultHandler implements HandleRes {

	public abstract void onDataLoaded(boolean isFinish, byte[] data);

	@Override
	public void handleResOnSuccess(boolean isFinish, String requstUrl,
			byte[] data) {
		BitmapManager.cacheImgData(requstUrl, data);
		
		onDataLoaded(isFinish,data);		
	}

	@Override
	public void handleResOnFail(boolean isFinish) {
		
	}

}
