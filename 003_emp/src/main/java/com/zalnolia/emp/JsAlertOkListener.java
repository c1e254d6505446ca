/*
 * Dialog button handler that confirms a pending JavaScript alert when its button is clicked.
 */
package com.zalnolia.emp;

import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

public class JsAlertOkListener implements DialogInterface.OnClickListener {

	final WebChromeClient owner;
	final JsResult result;

	public JsAlertOkListener(WebChromeClient owner, JsResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The WebView keeps the page's script waiting until confirm or cancel is called on this
		// result.
		result.confirm();
	}

}
