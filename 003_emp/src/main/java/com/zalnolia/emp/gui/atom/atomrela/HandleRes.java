/*
 * Callbacks for a downloaded resource: its path and bytes on success, or a failure, each tagged
 * with bgOrSelectedBg.
 */
package com.zalnolia.emp.gui.atom.atomrela;

/** @description 处理下载结果的接口 */
public interface HandleRes {
	void handleResOnSuccess(boolean bgOrSelectedBg, String filepath, byte[] resData);

	void handleResOnFail(boolean bgOrSelectedBg);
	
}
