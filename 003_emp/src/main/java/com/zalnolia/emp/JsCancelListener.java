/*
 * Dialog button handler that cancels the pending JavaScript dialog result it was given.
 */
package com.zalnolia.emp;

import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

public class JsCancelListener implements DialogInterface.OnClickListener {

	final WebChromeClient owner;
	final JsResult result;

	public JsCancelListener(WebChromeClient owner, JsResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancelling tells the page the dialog was dismissed; a JavaScript confirm call then
		// returns false.
		result.cancel();
	}

}
