/*
 * Lays out a block container whose children live in an inner content layout, which can be wrapped
 * in a scroll view. init builds a ScrollLayout that also accepts the inline-block style and places
 * the div either as a block or in the inline flow. Its style chain runs from background and border
 * to alignment. insertScrollView and removeScrollView only set a flag; the next initRealView moves
 * the content layout into or out of a GUIScrollView to match. Touch interception combines the
 * superclass, an optional gesture and a touch handler stored on the element.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.TouchHandler;
import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.dom.css.AlignStyle;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.ScrollLayout;
import com.zalnolia.emp.dom.css.Style;
import com.zalnolia.emp.gui.GUIPropertyAdjustment;
import com.zalnolia.emp.gui.GUIRealView;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.InterceptGesture;
import com.zalnolia.emp.gui.atom.atomrela.GUIGesture;
import com.zalnolia.emp.gui.atom.atomrela.GUIScrollView;
import com.zalnolia.emp.gui.atom.property.PropertyBorder;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

/**
 * Div control.
 * 
 */
public class Div extends AbsoluteLayout implements XmlInitializable,
		GUIPropertyAdjustment, GUIRealView, GUIView, InterceptGesture {

	/**
	 * Element.
	 */
	protected Element mElement = null;

	/**
	 * Layout.
	 */
	protected ScrollLayout mLayout = null;

	/**
	 * Background style.
	 */
	private BgStyle bgStyle = null;

	/**
	 * Align style.
	 */
	private AlignStyle alignStyle = null;

	/**
	 * EMP scroll view.
	 */
	private GUIScrollView scrollView = null;

	/**
	 * Content layout.
	 */
	private AbsoluteLayout contentLayout = null;

	/**
	 * Scroll inserted or not.
	 */
	private boolean scrollInserted = false;

	/**
	 * init's style handling only ever sets this to true, and only for an inline-block value of
	 * "inline".
	 */
	private boolean inlineBlock = false;
	
	/**
	 * Optional; while null, only the superclass and the touch handler decide interception.
	 */
	private GUIGesture gesture = null;
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The current context.
	 */
	public Div(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT); // 穿透, 有利于父背景
		bgStyle = new BgStyle();
		bgStyle.addDecorate(8160);

		// use for content view
		contentLayout = new AbsoluteLayout(getContext());
		contentLayout.setBackgroundColor(Color.TRANSPARENT);
		// Fills the div until a scroll view is inserted; every later addView call is redirected
		// here.
		super.addView(contentLayout, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	/**
	 * Init.
	 * 
	 * @param element
	 *            Target element.
	 */
	@Override
	public void init(Element element) {
		// Border attributes on the element go into bgStyle before the layout exists; the layout
		// then takes bgStyle, which in turn takes alignStyle.
		mElement = element;

		// border feature
		new PropertyBorder(bgStyle).checkBorderProperty(element);

		mLayout = new ScrollLayout(Utils
				.defaultToScreenPositive(ControlConfig.Div.DEF_WIDTH), Utils
				.defaultToScreenPositive(ControlConfig.Div.DEF_HEIGHT)) {
			// use for div in flow
			@Override
			public Style setStyleByName(String name, String value) {

				// Names the ScrollLayout already knows are handled there first; only an
				// unrecognized name reaches the inline-block check, and any other unknown name
				// returns null.
				Style style = super.setStyleByName(name, value);
				if (style != null) {
					return style;
				}
				// inline-block
				if (name.equals("inline-block")) {
					// Only "inline" makes the div inline; any other value is still accepted and
					// still calls setEffect, but leaves the flag unchanged.
					if (value.equals("inline")) {
						setInlineBlock(Div.this, true);
					}
					// set effect
					setEffect(1);
					return this;
				} else {
					return null;
				}
			}

			// A block div is placed by adjustBlockPosition; an inline one takes the flowing
			// adjustPosition of ScrollLayout.
			@Override
			public void adjustPosition(Rect outRect, Rect refRect,
					Rect lastLayoutRect) {
				// div in div

				if (!isInlineBlock(Div.this)) {
					// block layout
					super.adjustBlockPosition(outRect, refRect, lastLayoutRect);
				} else {
					super.adjustPosition(outRect, refRect, lastLayoutRect);
				}
			}
		};
		mLayout.setStyle(bgStyle);

		// align style.
		alignStyle = new AlignStyle();
		bgStyle.setStyle(alignStyle);

		// Default paddings and spacings are applied after the style chain is built, through the
		// overriding setStyleByName above.
		mLayout.setStyleByName("padding-left", String
				.valueOf(ControlConfig.Div.DEF_PADDING_LEFT));
		mLayout.setStyleByName("padding-top", String
				.valueOf(ControlConfig.Div.DEF_PADDING_TOP));
		mLayout.setStyleByName("padding-right", String
				.valueOf(ControlConfig.Div.DEF_PADDING_RIGHT));
		mLayout.setStyleByName("padding-bottom", String
				.valueOf(ControlConfig.Div.DEF_PADDING_BOTTOM));
		mLayout.setStyleByName("line-spacing", String
				.valueOf(ControlConfig.Div.DEF_LINESPACING));
		mLayout.setStyleByName("row-spacing", String
				.valueOf(ControlConfig.Div.DEF_ROWSPACING));
	}

	/**
	 * On bind element.
	 * 
	 * @param element
	 *            Target element.
	 */
	@Override
	public void onBindElement(Element element) {
	}

	/**
	 * On build layout.
	 * 
	 * @return Layout for target.
	 */
	public Layout onBuildLayout() {
		return mLayout;
	}

	/**
	 * Insert scroll view.
	 */
	public void insertScrollView() {
		// Only records the request, and the scroll view is created in initRealView; if one already
		// exists, its limit is refreshed from the current layout.
		scrollInserted = true;
		if (scrollView != null && mLayout != null) {
			scrollView.setScrollLimit(mLayout.getScrollYLimit());
		}
	}

	/**
	 * Remove scroll view.
	 */
	public void removeScrollView() {
		// The scroll view stays in place until the next initRealView sees the cleared flag.
		scrollInserted = false;
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Overrides - ViewGroup //
	//
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public void addView(android.view.View child) {
		// Children always go to the content layout, so they move with it into and out of the
		// scroll view.
		contentLayout.addView(child);
	}

	@Override
	public void removeView(android.view.View child) {
		contentLayout.removeView(child);
	}

	@Override
	public void removeAllViews() {
		contentLayout.removeAllViews();
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Overrides - RealView //
	//
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public void initRealView(Context context) {
		// Acts only when the flag and the current state disagree: the scroll view is created once
		// and given the element's minscrolllimit (parsed as an integer) and the layout's scroll
		// limit.
		if (scrollInserted && this.scrollView == null) {
			// 1. create the view element
			scrollView = new GUIScrollView(getContext(), this.mElement);
			if (this.mElement.hasAttribute("minscrolllimit")) {
				int minScrollLimit = Integer.parseInt(this.mElement
						.getAttribute("minscrolllimit"));
				scrollView.setSlop(minScrollLimit);
			}
			scrollView.setScrollLimit(mLayout.getScrollYLimit());
			scrollView.setBackgroundColor(Color.TRANSPARENT);

			// The content layout must leave the div before it can join the scroll view, because a
			// view has only one parent; inside it, wrap-content height lets the content outgrow
			// the visible area.
			super.removeView(contentLayout);
			scrollView.addView(contentLayout, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);

			// 2. add it to this viewgroup
			super.addView(scrollView, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		// Reverses the insertion: the content layout returns to the div at full size and the
		// scroll view is dropped, so a later insert builds a new one.
		if (!scrollInserted && this.scrollView != null) {
			scrollView.removeView(contentLayout);
			super.removeView(scrollView);

			scrollView = null;
			super.addView(contentLayout, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
		}
	}

	// div gesture

	public void setGUIGesture(GUIGesture gesture){
		this.gesture = gesture;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// add gesture detecter
		boolean intercept = false;
		// The gesture is asked first; interception happens when any of the three answers is true,
		// so a gesture returning true intercepts even when the others return false.
		if (gesture != null) {
			intercept = gesture.interceptTouch(event);
		}
		// use touch listener
		TouchHandler touchHandler = (TouchHandler) this.mElement.getUserData("toucheventlistener");
		// mElement must be set by init before touches arrive. The touch handler is called on
		// every intercept pass, even when the gesture already intercepts.
		boolean touchEvent = touchHandler != null && touchHandler.prepareTouchState(event);
		return super.onInterceptTouchEvent(event) || intercept || touchEvent;
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Overrides - Lua //
	//
	// //////////////////////////////////////////////////////////////////////////////

	public boolean luaPropertyAdjustment(String attr, String newValue) {
		// align and valign map to the align style's emp_align and emp_valign entries; other or
		// empty names are ignored, and the result is always false.
		if (!Utils.isEmpty(attr)) {
			if (attr.equals("align")) {
				alignStyle.setStyleByName("emp_align", newValue);
			} else if (attr.equals("valign")) {
				alignStyle.setStyleByName("emp_valign", newValue);
			}
		}
		return false;
	}

	// end luaPropertyAdjustment

	public static boolean setInlineBlock(Div div, boolean b) {
		// Returns the value it was given, so the call can sit inside an expression.
		div.inlineBlock = b;
		return b;
	}

	public static boolean isInlineBlock(Div div) {
		return div.inlineBlock;
	}

}
