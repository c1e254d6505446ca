/*
 * Dialog button handler that confirms a pending JavaScript confirm dialog when its OK button is
 * clicked.
 */
package com.zalnolia.emp;

import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

public class JsConfirmOkListener implements DialogInterface.OnClickListener {

	final WebChromeClient owner;
	final JsResult result;

	public JsConfirmOkListener(WebChromeClient owner, JsResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Confirming makes the page's JavaScript confirm call return true.
		result.confirm();
	}

}
