package com.zalnolia.emp;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.zalnolia.emp.gui.atom.atomrela.GUIWebView$1;

/**
 * OK button of a JavaScript confirm dialog; confirming makes confirm() return true in the page.
 */
public class JsConfirmOkListener implements DialogInterface.OnClickListener {

	final GUIWebView$1 owner;
	final JsResult result;

	public JsConfirmOkListener(GUIWebView$1 owner, JsResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		result.confirm();
	}

}
