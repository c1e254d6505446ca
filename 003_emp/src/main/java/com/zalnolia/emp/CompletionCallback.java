package com.zalnolia.emp;

/**
 * Callback signalled once the related work has finished.
 */
public interface CompletionCallback {
	/**
	 * Called when the work is complete.
	 */
	public void onComplete();
}
