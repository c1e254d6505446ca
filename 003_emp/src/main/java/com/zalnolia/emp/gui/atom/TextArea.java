/*
 * Provides a multi-line variant of InputText. The constructor enables it, turns off single-line
 * mode and applies default padding converted by Utils.defaultToScreen. init reads the rows
 * attribute into rowCount. onBuildLayout returns a new ComplexLayout on each call, with its text
 * aligned to the top. onTouchEvent stops the parent from intercepting touches while a finger is
 * down, so a scrolling container does not take drags meant for the text.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.FontStyle;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

public class TextArea
	extends InputText{
	
	private int rowCount = -1;
	
	public TextArea(Context context){
		super(context);
		
		this.setEnabled(true);
		this.setSingleLine(false);
		this.setPadding(
				Utils.defaultToScreen(ControlConfig.TextArea.DEF_PADDING_LEFT),
				Utils.defaultToScreen(ControlConfig.TextArea.DEF_PADDING_TOP),
				Utils.defaultToScreen(ControlConfig.TextArea.DEF_PADDING_RIGHT),
				Utils.defaultToScreen(ControlConfig.TextArea.DEF_PADDING_BOTTOM));
	}
	
	public void init(Element element) {
		super.init(element);
		
		String rows = element.getAttribute("rows");
		try {
			// A missing rows attribute comes back from getAttribute as an empty string, and
			// parseInt throws on it, so the catch block sets the fallback.
			this.rowCount = Integer.parseInt(rows);
		} catch (Exception e) {
			// by default, this value is 2
			this.rowCount = 2;
		}
	}
	
	public Layout onBuildLayout() {
		ComplexLayout layout = new ComplexLayout(
				Utils.defaultToScreenPositive(ControlConfig.TextArea.DEF_WIDTH),
				Utils.defaultToScreenPositive(ControlConfig.TextArea.DEF_HEIGHT));
		BgStyle style = new BgStyle();
		style.addDecorate(8160);
		FontStyle fstyle = new FontStyle();
		fstyle.setStyleByName("text-valign", "top");
		style.setStyle(fstyle);
		layout.setStyle(style);
		return layout;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ViewGroup parent = (ViewGroup) super.getParent();
		
		// A view that is not attached has no parent to restrain, so it only gets the default
		// handling.
		if (parent == null) {
			return super.onTouchEvent(event);
		}
		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			parent.requestDisallowInterceptTouchEvent(true);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Releasing on ACTION_UP lets the parent intercept touches again for the next gesture.
			parent.requestDisallowInterceptTouchEvent(false);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		}
		// Every event still reaches the base handler, so normal text editing behaviour is kept.
		return super.onTouchEvent(event);
	}
	
}
