/*
 * Hosts a page body as three layers on an AbsoluteLayout: a background view added first, a scroll
 * view filling the body, and a content layout inside the scroll view that receives every child
 * passed to addView. init builds these layers and a BodyLayout with configured default paddings
 * and spacings. It must run before any child, background or scroll call, because those act on
 * views it creates. addPositionView places head, tail and top-level views directly on the body so
 * they do not scroll, and sizes the scroll view to the space left between them. When the body
 * height changes after the first sizing, onLayout records the new height in Screen and shifts or
 * resizes bottom-fixed views, the tail view, the background and the scroll view by the difference.
 */
package com.zalnolia.emp.gui.atom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.dom.EMPDocument;
import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.dom.css.BodyLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIRealView;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.atom.atomrela.GUIScrollView;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Body extends AbsoluteLayout implements XmlInitializable,
		GUIRealView, GUIView {

	/*****************************************************************************
	 * CONSTANT
	 ****************************************************************************/
	public static final int FIXED_HEAD = -1;

	public static final int FIXED_TAIL = -2;

	public static final int FIXED_TOPLEVEL = -3;

	private int bgWidth = 0; // 背景宽

	private int bgHeight = 0; // 背景高

	private View backgroundView = null;

	protected GUIScrollView mScrollView = null;

	private AbsoluteLayout contentLayout = null;

	private BodyLayout bodyLayout = null;

	private View tailFixedView = null;

	private boolean heightChanged = false;

	private Element element;

	private Activity activity = null;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The current context.
	 */
	public Body(Context context) {
		super(context);
		// The context must be an Activity, or this cast throws; the activity is later passed to
		// Screen when the body height changes.
		this.activity = (Activity) context;
		this.setFocusable(false); // 默认的body不可获得焦点
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Overrides - GUIXMLInitializableView //
	//
	// //////////////////////////////////////////////////////////////////////////////

	public void init(Element element) {
		this.element = element;
		// use for body background effect
		backgroundView = new View(getContext());
		backgroundView.setBackgroundColor(Color.TRANSPARENT);
		// Added before the scroll view, so it sits at index 0 and is drawn beneath the content;
		// the background setters below all redirect to it.
		super.addView(backgroundView);
		// use for content view
		contentLayout = new AbsoluteLayout(getContext());
		contentLayout.setBackgroundColor(Color.TRANSPARENT);

		// use for scroll.
		mScrollView = new GUIScrollView(getContext(), element);
		// minscrolllimit must be an integer string, since parseInt throws NumberFormatException
		// otherwise.
		if (this.element.hasAttribute("minscrolllimit")) {
			int minScrollLimit = Integer.parseInt(this.element
					.getAttribute("minscrolllimit"));
			mScrollView.setSlop(minScrollLimit);
		}

		mScrollView.setBackgroundColor(Color.TRANSPARENT);
		// Full width with wrap-content height lets the content grow taller than the scroll view
		// that holds it.
		mScrollView.addView(contentLayout, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		AbsoluteLayout.LayoutParams scrollParams = new AbsoluteLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0);
		// Placed at (0, 0) filling the body; addPositionView later changes its y and height when
		// head or tail views are added.
		super.addView(mScrollView, scrollParams);

		// build layout
		bodyLayout = new BodyLayout(this);
		bodyLayout.setStyleByName("padding-left",
				String.valueOf(ControlConfig.Body.DEF_PADDING_LEFT));
		bodyLayout.setStyleByName("padding-top",
				String.valueOf(ControlConfig.Body.DEF_PADDING_TOP));
		bodyLayout.setStyleByName("padding-right",
				String.valueOf(ControlConfig.Body.DEF_PADDING_RIGHT));
		bodyLayout.setStyleByName("padding-bottom",
				String.valueOf(ControlConfig.Body.DEF_PADDING_BOTTOM));
		bodyLayout.setStyleByName("line-spacing",
				String.valueOf(ControlConfig.Body.DEF_LINESPACING));
		bodyLayout.setStyleByName("row-spacing",
				String.valueOf(ControlConfig.Body.DEF_ROWSPACING));
	}

	public void onBindElement(Element element) {

	}

	public Layout onBuildLayout() {
		return bodyLayout;
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Overrides - ViewGroup //
	//
	// //////////////////////////////////////////////////////////////////////////////

	public void addView(View child) {
		// Children go into the scrolling content layout rather than onto the body; only
		// super.addView, used for the layers and fixed views, places a view on the body itself.
		contentLayout.addView(child);
	}

	public void removeView(View child) {
		contentLayout.removeView(child);
	}

	public void removeAllViews() {
		contentLayout.removeAllViews();
	}

	/**
	 * Add a fixed view.
	 * 
	 * @param element
	 *            Target element.
	 * @param type
	 *            Fixed type : FIXED_HEAD, FIXED_TAIL, FIXED_TOPLEVEL
	 * @param outRect
	 *            Control`s display rect.
	 */
	public void addPositionView(Element element, int type, Rect outRect) {
		// The view and its style must both be stored on the element as user data; if either is
		// missing the call does nothing. outRect is changed in place to the fixed position.
		View child = (View) element.getUserData("user_data_view");
		Layout layout = (Layout) element.getUserData("user_data_style");

		if (layout == null || child == null) {
			return;
		}

		// For FIXED_HEAD the rect moves to top 0, and the scroll view starts below the head only
		// while the head is visible. For FIXED_TAIL the rect's top becomes body height minus its
		// own height, e.g. 800 - 100 = 700, and the view is kept as tailFixedView. Both set the
		// scroll height to body height minus fixed top and bottom, e.g. 800 - 60 - 100 = 640;
		// FIXED_TOPLEVEL leaves the scroll view untouched.
		child.setId(Utils.generateViewId());

		// contentlayout params
		AbsoluteLayout.LayoutParams parentParams = (AbsoluteLayout.LayoutParams) child
				.getLayoutParams();

		// top-level views keep their own position
		if (type != Body.FIXED_TOPLEVEL) {
			// scroll param and drag view
			AbsoluteLayout.LayoutParams scrollParams = (LayoutParams) mScrollView
					.getLayoutParams();

			/************************************************ 设置固定位置 *************************************************/
			if (type == Body.FIXED_HEAD) { // set scroll position and width
				// rect top
				outRect.offsetTo(outRect.left, 0);

				// scroll position
				if (child.getVisibility() == View.VISIBLE)
					scrollParams.y = outRect.height();
				else
					scrollParams.y = 0;

				// scroll height
				scrollParams.height = bodyLayout.getBodyHeight()
						- bodyLayout.getFixedTop() - bodyLayout.getFixedBottom();
			} else if (type == Body.FIXED_TAIL) { // set scroll param
				// rect top
				outRect.offsetTo(outRect.left, bodyLayout.getBodyHeight()
						- outRect.height());

				// scroll height
				scrollParams.height = bodyLayout.getBodyHeight()
						- bodyLayout.getFixedTop() - bodyLayout.getFixedBottom();

				// tail fixed view;
				tailFixedView = child;
			}
		}

		// do refresh, add view
		if (child.getParent() != null) {
			// A child already on the body is removed first, so a repeat call for the same element
			// re-adds it, with the layout params it already had, instead of adding it twice.
			super.removeView(child);
		}
		super.addView(child, parentParams);
		requestLayout();
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Overrides - RealView //
	//
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public void initRealView(Context context) {
		// Copies the vertical scroll limit computed by the body layout into the scroll view.
		mScrollView.setScrollLimit(bodyLayout.getScrollYLimit());
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Overrides - Custom //
	//
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public void setBackgroundDrawable(Drawable d) {
		// The background setters and getBackground act on the background layer, not on the body
		// itself.
		backgroundView.setBackgroundDrawable(d);
	}

	@Override
	public Drawable getBackground() {
		return backgroundView.getBackground();
	}

	@Override
	public void setBackgroundColor(int color) {
		backgroundView.setBackgroundColor(color);
	}

	@Override
	public void setBackgroundResource(int resid) {
		backgroundView.setBackgroundResource(resid);
	}

	public void setBackgroundViewSize(int w, int h) {
		// The background is placed at (0, 0) with the given size; onLayout later resizes only a
		// background whose height is positive.
		bgWidth = w;
		bgHeight = h;
		AbsoluteLayout.LayoutParams params = (LayoutParams) backgroundView
				.getLayoutParams();
		params.x = 0;
		params.y = 0;
		params.width = bgWidth;
		params.height = bgHeight;
		backgroundView.requestLayout();
	}

	/**
	 * Scrolls the content by the given distance.
	 * 
	 * @param scrollTo
	 *            Vertical distance to scroll the content by
	 */
	public void scroll(int scrollTo) {
		// The argument is a relative offset passed to scrollBy, so 30 moves the content up by 30
		// pixels and -30 moves it back; getScrollDistance reports the resulting offset.
		if (scrollTo == 0) {
			return;
		}
		contentLayout.scrollBy(0, scrollTo);
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Overrides - ViewGroup //
	//
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// True only for a resize after the first sizing, when the old dimensions are non-zero, and
		// only when the new height differs from the one Screen holds; an example is the body
		// shrinking from 800 to 500.
		heightChanged = (oldw != 0 && oldh != 0 && Screen.mAppBodyHeight != h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// if height did not change , do nothing.
		if (!heightChanged) {
			return;
		}

		// Cleared first so that the requestLayout calls below, which cause another layout pass, do
		// not apply the same difference again.
		heightChanged = false;
		// get diff and refresh Screen.
		int height = b - t;
		// From 800 to 500 the diff is -300: Screen takes the new height, and bottom-fixed views,
		// the tail view and the scroll view move up or shrink by 300 pixels.
		int diff = height - Screen.mAppBodyHeight;
		Screen.mAppBodyHeight = height;
		Screen.requestHeight(activity);

		// adjust fixed control
		adjustFixedViews(diff);

		// adjust backgroundview
		if (backgroundView != null
				&& ((AbsoluteLayout.LayoutParams) backgroundView
						.getLayoutParams()).height > 0) {
			// Only a background with an explicit positive height is resized; FILL_PARENT and
			// WRAP_CONTENT are negative constants and are left alone.
			setBackgroundViewSize(backgroundView.getWidth(), backgroundView
					.getHeight()
					+ diff);
		}

		// adjust scroll limit and scroll view
		if (tailFixedView != null) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) tailFixedView
					.getLayoutParams();
			// The tail view keeps its distance from the bottom edge: with a diff of -300 its y
			// goes from 700 to 400.
			params.y += diff;

			tailFixedView.requestLayout();
		}
		if (bodyLayout != null && mScrollView != null) {
			AbsoluteLayout.LayoutParams params = (LayoutParams) mScrollView
					.getLayoutParams();
			// The same positive-height test skips a scroll view still at FILL_PARENT, so only one
			// already sized by addPositionView is shrunk or grown.
			if (params.height > 0) {
				params.height += diff;
				mScrollView.requestLayout();
			}
		}
	}

	/**
	 * adjust top and bottom controls.
	 * 
	 * @param diff
	 *            height changed diff.
	 */
	private void adjustFixedViews(int diff) {
		// Nothing moves for a zero difference, nor when the body has at most one child node and no
		// child element.
		if (diff == 0) {
			return;
		}

		NodeList nodeList = element.getChildNodes();
		int length = nodeList.getLength();
		if (length <= 1 && !EMPDocument.isHasChildElement(nodeList))
			return;
		Node node = null;
		Element child = null;
		Layout layout = null;
		AbsoluteLayout.LayoutParams params = null;

		for (int i = 0; i < length; ++i) {
			node = nodeList.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				child = (Element) node;
				// Every child element must carry its style as user data; only styles that report
				// fixBottom are moved, by adding diff to their y.
				layout = (Layout) child.getUserData("user_data_style");
				if (!layout.fixBottom()) {
					continue;
				}
				View childView = (View) child.getUserData("user_data_view");
				// when parent body 's size changed , bottom fixed child viewport must be update
				params = (AbsoluteLayout.LayoutParams) childView
						.getLayoutParams();
				params.y += diff;
				childView.requestLayout();
			}
		}
	}

	public int getScrollDistance() {
		// Reads the content layout's own vertical scroll offset, which scroll() changes.
		return contentLayout.getScrollY();
	}


}
