/*
 * Lays out a table as a vertical LinearLayout that holds a single AbsoluteLayout, contentLayout,
 * and the overridden addView, removeView and removeAllViews route children into it. init reads
 * border properties into backgroundStyle and builds a TableLayout sized from the ControlConfig
 * defaults, which onBuildLayout returns. insertScrollView and removeScrollView mostly set a flag.
 * initRealView then moves contentLayout into or out of a GUIScrollView to match that flag, so it
 * needs init to have run first, because it reads mElement and mLayout.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.ScrollLayout;
import com.zalnolia.emp.dom.css.TableLayout;
import com.zalnolia.emp.gui.GUIRealView;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.atom.atomrela.GUIScrollView;
import com.zalnolia.emp.gui.atom.property.PropertyBorder;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

public class Table 
	extends LinearLayout
	implements XmlInitializable, GUIRealView, GUIView{

	protected Element mElement = null;
	
	protected ScrollLayout mLayout = null;
	
	private BgStyle backgroundStyle = null;
	
	private GUIScrollView scrollView = null;
	
	private AbsoluteLayout contentLayout = null;
	
	private boolean scrollEnabled = false;
	
	public Table(Context context){
		super(context);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOrientation(LinearLayout.VERTICAL);
		backgroundStyle = new BgStyle();
		backgroundStyle.addDecorate(8160);
		contentLayout = new AbsoluteLayout(this.getContext());
		contentLayout.setBackgroundColor(Color.TRANSPARENT);
		// super.addView is needed because this class's own addView sends children into
		// contentLayout, which would try to add contentLayout to itself. The -1, -1 arguments are
		// MATCH_PARENT for width and height.
		super.addView(contentLayout, -1, -1);
	}
	
	public void init(Element element) {
		mElement = element;
		PropertyBorder border = new PropertyBorder(backgroundStyle);
		border.checkBorderProperty(element);
		mLayout = new TableLayout( 
				Utils.defaultToScreenPositive(ControlConfig.Table.DEF_WIDTH), 
				Utils.defaultToScreenPositive(ControlConfig.Table.DEF_HEIGHT));	
		mLayout.setStyle(backgroundStyle);
	}
	

	public void onBindElement(Element element) {
		
	}

	public Layout onBuildLayout() {	
		return mLayout;
	}
	
	public void insertScrollView(){
		scrollEnabled = true;
		// When the scroll view already exists, its limit is refreshed here; otherwise initRealView
		// sets it when it creates the view.
		if(scrollView != null && mLayout != null)
			scrollView.setScrollLimit(mLayout.getScrollYLimit());
	}

	public void removeScrollView() {
		scrollEnabled = false;
	}
	
	public void addView(View child) {
		contentLayout.addView(child);
	};
	
	public void removeView(View view) {
		contentLayout.removeView(view);
	};
	
	public void removeAllViews() {
		contentLayout.removeAllViews();
	};

	public void initRealView(Context context) {
		// The null check means repeated calls with scrolling on create the scroll view only once.
		if(scrollEnabled && scrollView == null){
			scrollView = new GUIScrollView(this.getContext(), null);
			if(mElement.hasAttribute("minscrolllimit")){
				int flag = Integer.parseInt(mElement.getAttribute("minscrolllimit"));
				scrollView.setSlop(flag);
			}
			
			scrollView.setScrollLimit(mLayout.getScrollYLimit());
			scrollView.setBackgroundColor(Color.TRANSPARENT);
			// contentLayout must be detached from this table first, because an Android view can
			// have only one parent.
			super.removeView(contentLayout);
			// The height is WRAP_CONTENT (-2), so the content can grow taller than the scroll view
			// and be scrolled.
			scrollView.addView(contentLayout, -1, -2);
			super.addView(scrollView, -1, -2);
		}
		if(!scrollEnabled && scrollView != null){
			scrollView.removeView(contentLayout);
			super.removeView(scrollView);
			scrollView = null;
			// super.addView is used to bypass the override, putting contentLayout back directly
			// under the table.
			super.addView(contentLayout);
		}
	}
}
