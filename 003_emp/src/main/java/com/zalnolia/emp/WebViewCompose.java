/*
 * Adds a webview div for the URL from setUrl under the document's current element, placed at left
 * 0 and top 0. It is laid out within that element's display space. onFinished is left empty.
 */
package com.zalnolia.emp;

import android.graphics.Rect;

import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.compose.Compose;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebViewCompose extends Compose {
	private String url = null;
	private Element webView = null;
	

	public WebViewCompose(EMPRender render) {
		super(render);
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
	@Override
	public String composeDocument(Document doc) {
		Element element = document.getCurrentElement();
		if (element != null) {
			webView = document.createElement("div", "webview");
			webView.setAttribute("url", url);
			webView.setAttribute("left", "0");
			webView.setAttribute("top", "0");
			webView.setAttribute("width", "-2");
			webView.setAttribute("height", "-2");
			element.appendChild(webView);
			
			// The current element must carry a Layout under user_data_style, because its display
			// space bounds the webview.
			Layout style = (Layout) element.getUserData("user_data_style");
			Rect parentRect = style.getDisplaySpace();
			layoutElement(webView, parentRect, new Rect());
		}
		return null;
	}

	@Override
	public void onFinished() {
		
	}

	@Override
	public Object execute(Object doc) {
		return composeDocument((Document)doc);
	}

}
