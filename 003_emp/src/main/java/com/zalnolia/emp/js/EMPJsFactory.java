/*
 * Wraps EMPJs creation: newEMPJs is static and builds a fresh bridge on every call, while
 * getInstance returns a new factory that keeps nothing.
 */
package com.zalnolia.emp.js;

import android.webkit.WebView;

import com.zalnolia.emp.render.EMPRender;

public class EMPJsFactory {
	
	private EMPJsFactory( EMPRender render ){};
	
	public static EMPJsFactory getInstance( EMPRender render ){
		EMPJsFactory factory = new EMPJsFactory( render );
		return factory;
	}
	
	public static EMPJs newEMPJs( WebView webView , EMPRender render ){	
		return new EMPJs( webView , render );
	}

}
