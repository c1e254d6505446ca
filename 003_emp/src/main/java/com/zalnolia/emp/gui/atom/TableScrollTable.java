/*
 * Lays out a column of header, a scroll view holding an absolutely positioned content layout, and
 * footer, and moves that whole column by changing only the header's top margin.
 * onInterceptTouchEvent decides whether a drag becomes a pull and records which end in pullState.
 * onTouchEvent then moves the margin and updates the header or footer state and text, and on
 * release either calls the listener or snaps back. init must run before initRealView and
 * onBuildLayout, because both read the layout that init builds. A started refresh lasts until the
 * caller ends it with the matching complete method.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * Pull-to-refresh table: its rows live in an AbsoluteLayout inside a GUIScrollView, between a
 * header shown by pulling down at the top and a footer shown by pulling up at the bottom. A pull
 * released far enough starts a refresh, reported to the header or footer listener; the pull is
 * only possible while that listener is set. The header sits one refresh height above the top, and
 * moving its top margin slides the whole column.
 */
public class TableScrollTable
	extends LinearLayout
	implements XmlInitializable, GUIRealView, GUIView {

	/** 刷新监听器 */
	public interface OnRefreshListener {
		/**
		 * Called on release once a pull has passed its threshold; that end stays in REFRESHING,
		 * and new pulls stay blocked, until the matching complete method is called.
		 */
		void onRefresh(TableScrollTable view);
	}

	/**
	 * States kept separately in headerState and footerState; each one decides both that end's text
	 * and whether a release starts a refresh.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	/**
	 * Values for pullState, which is set only in onInterceptTouchEvent and goes back to PULL_NONE
	 * on every release or cancel.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	protected Element mElement = null;

	/**
	 * Built in init; null before then, so onBuildLayout returns null and initRealView throws if
	 * called too early.
	 */
	protected ScrollLayout mLayout = null;

	/**
	 * One style object that the border parser fills in and the table layout then receives, so
	 * border attributes reach the layout.
	 */
	private BgStyle backgroundStyle = null;

	private GUIScrollView scrollView = null;

	private AbsoluteLayout contentLayout = null;

	private TextView headerView = null;

	private TextView footerView = null;

	/** 头部/尾部高度 */
	private final int refreshHeight;

	/**
	 * Smallest vertical travel in pixels, counted from the finger-down point, that can become a
	 * pull.
	 */
	private final int touchSlop;

	private int headerState = PULL_TO_REFRESH;

	private int footerState = PULL_TO_REFRESH;

	private int pullState = PULL_NONE;

	/**
	 * Raw screen Y of the last touch handled, seeded at finger-down; onTouchEvent advances it on
	 * each move, so its dy is per event.
	 */
	private float lastY;

	private OnRefreshListener headerListener = null;

	private OnRefreshListener footerListener = null;

	public TableScrollTable(Context context) {
		super(context);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOrientation(LinearLayout.VERTICAL);
		backgroundStyle = new BgStyle();
		backgroundStyle.addDecorate(8160);
		// Height of both the header and the footer, and the step size for every margin position
		// used below.
		refreshHeight = Utils.defaultToScreen(50);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		headerView = createRefreshView(context);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, refreshHeight);
		// A margin of -refreshHeight hides the header just above the top edge. 0 shows it fully,
		// and -2 * refreshHeight slides the column one more height up to bring the footer into
		// view.
		headerParams.topMargin = -refreshHeight;
		super.addView(headerView, headerParams);

		contentLayout = new AbsoluteLayout(context);
		contentLayout.setBackgroundColor(Color.TRANSPARENT);
		scrollView = new GUIScrollView(context, null);
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the content is as wide as the scroll view
		// and as tall as its children.
		scrollView.addView(contentLayout, -1, -2);
		// super.addView is required here because this class's addView sends children into
		// contentLayout.
		super.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		footerView = createRefreshView(context);
		super.addView(footerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, refreshHeight));
		// Sets both states and their texts, so that the texts exist before the first pull.
		updateHeader(PULL_TO_REFRESH);
		updateFooter(PULL_TO_REFRESH);
	}

	public void init(Element element) {
		mElement = element;
		PropertyBorder border = new PropertyBorder(backgroundStyle);
		// Border attributes from the element go into backgroundStyle before that style is handed
		// to the layout below.
		border.checkBorderProperty(element);
		// A non-numeric minscrolllimit throws NumberFormatException here.
		if (element.hasAttribute("minscrolllimit")) {
			scrollView.setSlop(Integer.parseInt(element.getAttribute("minscrolllimit")));
		}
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

	public void initRealView(Context context) {
		// Depends on init having built mLayout.
		scrollView.setScrollLimit(mLayout.getScrollYLimit());
	}

	/**
	 * Children always go to the content layout inside the scroll view.
	 */
	public void addView(View child) {
		// Only contentLayout is touched, and removeView and removeAllViews below do the same, so
		// the header, scroll view and footer can never be removed through these methods.
		contentLayout.addView(child);
	}

	public void removeView(View view) {
		contentLayout.removeView(view);
	}

	public void removeAllViews() {
		contentLayout.removeAllViews();
	}

	public void setOnHeaderRefreshListener(OnRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(OnRefreshListener listener) {
		footerListener = listener;
	}

	/**
	 * Ends a header refresh and hides the header.
	 * 
	 * @return true if a header refresh was running
	 */
	public boolean onHeaderRefreshComplete() {
		// Without a running refresh it returns false and leaves the margin and texts as they are.
		if (headerState != REFRESHING) {
			return false;
		}
		setHeaderTopMargin(-refreshHeight);
		updateHeader(PULL_TO_REFRESH);
		return true;
	}

	/**
	 * Ends a footer refresh and hides the footer.
	 * 
	 * @return true if a footer refresh was running
	 */
	public boolean onFooterRefreshComplete() {
		if (footerState != REFRESHING) {
			return false;
		}
		// The footer is revealed by the header margin sliding the column up, so restoring that
		// margin is what hides the footer.
		setHeaderTopMargin(-refreshHeight);
		updateFooter(PULL_TO_REFRESH);
		return true;
	}

	/**
	 * Takes over a vertical drag that pulls down with the rows at their top or up with them at
	 * their bottom; any other drag stays with the scroll view.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates are used because this view itself moves under the finger
				// as the margin changes.
				lastY = event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// lastY is not advanced here, so dy is the total travel since finger-down.
				float dy = event.getRawY() - lastY;
				if (headerState == REFRESHING || footerState == REFRESHING || Math.abs(dy) < touchSlop) {
					break;
				}
				// Returning true takes the gesture from the scroll view, and later moves go to
				// onTouchEvent.
				if (dy > 0 && headerListener != null && scrollView.getScrollY() <= 0) {
					pullState = PULL_DOWN;
					return true;
				}
				// Bottom test: with content 800 px tall, a view 600 px tall and scrollY 200, 800
				// <= 800 holds. It also holds whenever the content is shorter than the view.
				if (dy < 0 && footerListener != null
						&& contentLayout.getHeight() <= scrollView.getHeight() + scrollView.getScrollY()) {
					pullState = PULL_UP;
					return true;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// On the first move after interception, lastY is still the down point, so that
				// whole travel is applied at once.
				float dy = event.getRawY() - lastY;
				lastY = event.getRawY();
				// The header follows at a third of the finger's distance.
				int top = getHeaderTopMargin() + (int) (dy / 3);
				if (pullState == PULL_DOWN) {
					// The header can't go above its hidden position. With refreshHeight 50,
					// starting at -50, 150 px of finger travel gives top 0 and arms the refresh.
					top = Math.max(top, -refreshHeight);
					setHeaderTopMargin(top);
					updateHeader(top >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				} else if (pullState == PULL_UP) {
					// When pulling up, the margin only goes below -refreshHeight. With
					// refreshHeight 50 it reaches -100 after 150 px of upward travel, which arms
					// the footer.
					top = Math.min(top, -refreshHeight);
					setHeaderTopMargin(top);
					updateFooter(top <= -2 * refreshHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Cancel is handled like a release, so a cancelled pull that was armed still
				// starts a refresh.
				if (pullState == PULL_DOWN && headerState == RELEASE_TO_REFRESH) {
					setHeaderTopMargin(0);
					updateHeader(REFRESHING);
					// The header stays fully shown at margin 0 until onHeaderRefreshComplete.
					headerListener.onRefresh(this);
				} else if (pullState == PULL_UP && footerState == RELEASE_TO_REFRESH) {
					setHeaderTopMargin(-2 * refreshHeight);
					updateFooter(REFRESHING);
					footerListener.onRefresh(this);
				} else if (pullState != PULL_NONE) {
					setHeaderTopMargin(-refreshHeight);
					updateHeader(PULL_TO_REFRESH);
					updateFooter(PULL_TO_REFRESH);
				}
				pullState = PULL_NONE;
				break;
		}
		// Always true, so every event that reaches this view is consumed, with or without a pull.
		return true;
	}

	private TextView createRefreshView(Context context) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.GRAY);
		return view;
	}

	private void updateHeader(int state) {
		// The state and the text change together, so the text always matches the state the touch
		// code tests.
		headerState = state;
		headerView.setText(state == REFRESHING ? "正在刷新..." : state == RELEASE_TO_REFRESH ? "松开后刷新" : "下拉刷新");
	}

	private void updateFooter(int state) {
		footerState = state;
		footerView.setText(state == REFRESHING ? "正在加载..." : state == RELEASE_TO_REFRESH ? "松开后加载" : "上拉加载更多");
	}

	private int getHeaderTopMargin() {
		// The header margin is the single position value for both pulls.
		return ((LinearLayout.LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		// Setting the params again makes the parent lay the column out at the new offset.
		headerView.setLayoutParams(params);
	}
}
