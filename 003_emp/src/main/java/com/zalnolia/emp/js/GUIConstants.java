package com.zalnolia.emp.js;

/**
 * Codes and texts the JS bridge hands to a page's callbacks. The codes follow the bridge's rule
 * for callbacks: 0 for success, 1 for failure.
 */
public class GUIConstants {
	/** Message of a database call that worked. */
	public static final String DATABASE_SUCCEEDED = "succeeded";

	/** Message of a database that could not be opened. */
	public static final String DATABASE_FAILED = "failed";

	/** Code of a call that worked. */
	public static final int buttonOk = 0;

	/** Code of a call that failed. */
	public static final int buttonCancel = 1;
}
