/*
 * Shows a non-interactive line of text built from an XML element. init copies the element's
 * trimmed, unescaped text content into the "text" and "value" attributes, or falls back to
 * "value", and then applies shadow, line-count and font-size effects. The text to draw is kept in
 * mRealText, which setRealText updates through setPropertyByName. onDraw either runs the loop
 * effect or computes mShowText once, and the cache is cleared again by setRealText or by the
 * layout's getDefaultSpace. luaPropertyAdjustment changes only the element attributes.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.FontLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIPropertyAdjustment;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.Property;
import com.zalnolia.emp.gui.atom.property.ProprotyTextEffects;
import com.zalnolia.emp.gui.atom.property.handle.TextEffectHandler;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

public class Label extends TextView implements XmlInitializable,
		GUIPropertyAdjustment,GUIView,Property {

	protected Element mElement = null;
	protected FontLayout mLayout = null;
	
	protected String mRealText = "";
	/**
	 * null means the line-limited text must be recomputed at the next draw; setRealText and the
	 * layout's getDefaultSpace both reset it.
	 */
	public String mShowText = null;
	
	protected TextEffectHandler mEffHandler = null;
	protected ProprotyTextEffects mEffectsUtil = null;
	
	@Override
	public void onBindElement(Element element) {
		
	}
	
	@Override
	public Layout onBuildLayout() {
		return mLayout;
	}

	public Label(Context context) {
		super(context);

		// Disabled and unfocusable, so the label never takes input or focus.
		setEnabled(false);
		setFocusable(false);
		setFocusableInTouchMode(false);
		
		BgStyle style = new BgStyle(26);
	
		// Default size comes from ControlConfig.Label, scaled by Utils.defaultToScreenPositive.
		mLayout = new FontLayout(this , style ,
				Utils.defaultToScreenPositive(ControlConfig.Label.DEF_WIDTH),
				Utils.defaultToScreenPositive(ControlConfig.Label.DEF_HEIGHT)
				){
			
			@Override
			public Rect getDefaultSpace(Rect max , Rect min) {
				// Clearing the cache when the layout asks for space makes the next onDraw
				// recompute the shown text for the new size.
				mShowText = null;
				return super.getDefaultSpace(max, min);
			}
		};
		
		mEffHandler = new TextEffectHandler();
		// The line count starts at -1, not 1, so adjustsfontsize is ignored later unless a break
		// mode other than none is set or the count is changed to 1.
		mEffHandler.setLineNum(-1);
		// The shadow colour is parsed only when configured; Color.parseColor throws
		// IllegalArgumentException on an unknown colour string.
		if (ControlConfig.Label.DEF_SHADOW_COLOR != null){
			mEffHandler.setShadowColor(Color.parseColor(ControlConfig.Label.DEF_SHADOW_COLOR));
		}
		mEffHandler.setShadowX(Utils.defaultToScreenPositive(ControlConfig.Label.DEF_SHADOW_OFFSET_X));
		mEffHandler.setShadowY(Utils.defaultToScreenPositive(ControlConfig.Label.DEF_SHADOW_OFFSET_Y));
		mEffHandler.setBreakMode(ControlConfig.Label.DEF_BREAK_MODE);
		
		mEffectsUtil = new ProprotyTextEffects(mEffHandler);
		
	}
	
	@Override
	public void init(Element elem) {
		mElement = elem;
		// Non-empty text content wins and is written to both attributes; if it is empty, an
		// existing value attribute is copied into text; otherwise both attributes are left alone.
		String text = Utils.unescapeHTML(elem.getTextContent().trim());
		if (!Utils.isEmpty(text)){
			elem.setAttribute("text", text);
			elem.setAttribute("value", text);
		}else if (elem.hasAttribute("value")){
			elem.setAttribute("text", elem.getAttribute("value"));
		}
		
		applyEffectAttributes(elem);
	}
	
	private void applyEffectAttributes(Element elem){
		mEffectsUtil.checkEffectsProperty(elem, this, mLayout);
		mEffectsUtil.applyShadow(this);
		
		if (elem.hasAttribute("adjustsfontsize")){
			boolean adjust = Boolean.parseBoolean(elem.getAttribute("adjustsfontsize"));
			// Font-size adjustment needs a break mode other than none, or exactly one line.
			// Example: break mode none and line count -1 turns adjust into false.
			if ((mEffHandler.getBreakMode() == null ||
					mEffHandler.getBreakMode() == TextEffectHandler.BreakMode.none) &&
					mEffHandler.getLineNum() != 1){
				adjust = false;
			}
			if (adjust){
				mLayout.setAdjustsFontSize(adjust);
				if (elem.hasAttribute("minfontsize")){
					// minfontsize is read only when adjusting; Integer.parseInt throws
					// NumberFormatException on a non-integer value.
					int minFontSize = Utils.getFontSize(Integer.parseInt(elem.getAttribute("minfontsize")));
					mLayout.setMinFontSize(minFontSize);
				}
			}
		}
	}
	
	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {
		// Forwarded to the effects helper without calling super, so TextView's own ellipsizing is
		// not set by this call.
		mEffectsUtil.setEllipsize(where);
	}
	
	@Override
	public void setSingleLine(boolean singleLine){
		super.setSingleLine(singleLine);
		mEffectsUtil.setSingleLine(mLayout);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// The loop effect runs on every draw with the real text, paint and width; otherwise
		// applyLineNum runs only while mShowText is null.
		if (mEffHandler.checkSpecialEffect(TextEffectHandler.Effect.LOOP))
			mEffHandler.loop(this, mRealText, getPaint(), getWidth());
		else if (mShowText == null)
			mShowText = mEffectsUtil.applyLineNum(mRealText, this, getWidth(), getHeight());

		super.onDraw(canvas);
	}

	
	@Override
	public boolean setPropertyByName(String property, String value) {
		if (Utils.isEmpty(property))
			return false;

		// "text" and "value" both replace the displayed text.
		if (property.equals("text") || property.equals("value")) {
			setRealText(value);
			return true;
		}

		return false;
	}

	@Override
	public String getPropertyValue(String property) {
		// Reads the element's text attribute, not mRealText; init must have set mElement, and
		// property must not be null.
		if(property.equals("text") || property.equals("value")){
			return mElement.getAttribute("text");
		}
		return null;
	}
	
	@Override
	public boolean luaPropertyAdjustment(String property, String value) {
		if (Utils.isEmpty(property))
			return false;
		if(property.equals("text") || property.equals("value")){
			// Writes only the element attributes; the displayed text and mRealText stay unchanged.
			mElement.setAttribute("text", value);
			mElement.setAttribute("value", value);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * The scroll and loop accessors are fixed: no loop, zero distance, zero padding, and the
	 * setters do nothing.
	 */
	public boolean isLoop() {
		return false;
	}

	public int getScrollDistance() {
		return 0;
	}

	public void setScrollDistance(int pixeles) {
	}

	public int getScrollTimePadding() {
		return 0;
	}

	public void setScrollTimePadding(int milliseconds) {
	}
	
	protected String getRealText() {
		return mRealText;
	}
	
	protected void setRealText(String text) {
		// setText runs before mRealText is stored, and mShowText is cleared so the next draw
		// recomputes it from the new text.
		setText(text);
		mRealText = text;
		mShowText = null;
	}
	
	public int getLineNumber() {
		return mEffHandler.getLineNum();
	}

	public void setLineNumber(int lineNum) {
		mEffHandler.setLineNum(lineNum);
	}
	
	public void coverSetEnabled(boolean enable) {
		
	}
}
