/*
 * Hosts an embedded GUIWebView configured from the element's url and gooffline attributes. init
 * reads the attributes and onBuildLayout creates the layout whose render the web view needs, so
 * initRealView must come after both. It creates the web view once and makes it fill this
 * container. setInnerHTML loads HTML through a queued GUI task.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIRealView;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.atom.atomrela.GUIWebView;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

/***
 * a extform web html page implement
 */
public class DivWebView extends AbsoluteLayout implements XmlInitializable, GUIRealView, GUIView {
	
	//加载嵌入h5网页的容器
	public GUIWebView mWebView = null;
	//布局
	private Layout layout = null;
	
	//链接
	protected String mUrl = null;
	/**
	 * Boolean.parseBoolean turns on offline mode only for "true" in any letter case. Any other
	 * value, including an absent attribute, leaves it off.
	 */
	protected String mGoOffline = null;
	
	public DivWebView(Context context) {
		super(context);
	}
	
	@Override
	public void init(Element element) {
		mUrl = element.getAttribute("url");
		mGoOffline = element.getAttribute("gooffline");
	}
	
	@Override
	public void onBindElement(Element element) {

	}

	@Override
	public Layout onBuildLayout() {
		layout = new ComplexLayout(Utils.defaultToScreenPositive(ControlConfig.DivWebView.DEF_WIDTH), Utils.defaultToScreenPositive(ControlConfig.DivWebView.DEF_HEIGHT));
		return layout;
	}
	
	@Override
	public void initRealView(Context context) {
		// The null guard makes repeated initRealView calls keep the first web view.
		if(mWebView == null){
			mWebView = new GUIWebView(context, layout.getEMPRender(),mUrl);
			mWebView.setOfflineMode(Boolean.parseBoolean(mGoOffline));//设置离线模式
			// Fill-parent width and height at offset 0,0 make the web view cover the whole
			// container.
			mWebView.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));
			addView(mWebView);
		}
	}
	
	/**
	 * innerHTML interface
	 * @param html
	 */
	public void setInnerHTML(final String html){
		try {
			// Loading goes through the render's GUI task queue instead of calling the web view
			// directly. The HTML is given a null base URL and an empty history URL.
			layout.getEMPRender().getGUIFactory().addGUITask(new Runnable() {
				@Override
				public void run() {
					mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "");
				}});
		} catch (Exception e) {
			Utils.printException(e);
		}
	}
}
