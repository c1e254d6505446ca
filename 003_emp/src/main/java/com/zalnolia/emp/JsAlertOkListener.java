package com.zalnolia.emp;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.zalnolia.emp.gui.atom.atomrela.GUIWebView$1;

/**
 * OK button of a JavaScript alert dialog; confirming the result resumes the page script.
 */
public class JsAlertOkListener implements DialogInterface.OnClickListener {

	final GUIWebView$1 owner;
	final JsResult result;

	public JsAlertOkListener(GUIWebView$1 owner, JsResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		result.confirm();
	}

}
