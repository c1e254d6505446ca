/*
 * Single-callback listener that VideoDialog calls once playback reports its end.
 */
package com.zalnolia.emp;

public interface OnFinishListener {
	public void onFinish();
}
