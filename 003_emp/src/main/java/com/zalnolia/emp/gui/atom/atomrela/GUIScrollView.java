/*
 * A ScrollView that works alongside ScrollView ancestors. On down it stops every ScrollView
 * ancestor from intercepting. It hands the gesture back when its content is at the top, or, when
 * pushed upward, when it has no limit or has reached both its limit and the end of its content. It
 * takes events from its children only after a vertical move beyond slop, and it turns a short tap
 * on itself into a click on the view stored for its element.
 */
package com.zalnolia.emp.gui.atom.atomrela;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.zalnolia.emp.gui.atom.TableScrollTable;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

/**
 * 
 * 
 * @fileName GUIScrollView.java
 * 
 * @description android SDK提供的ScrollView控件自带滚动机制，并且会将onTouch等事件
 * 一并消掉，但是在EMP UI中还是存在得用到滚动条的控件，如GUISlideContainer 和 
 * TableScrollTable内使用ScrollView将其内容显示出来，在TableScrollTable中需要对onScrollChangeListener
 * 监听，所以现修改此滚动容器，将onTouch事件依然回传，使得所有均存在滚动，但是由于大部分情况下任需要列表内的
 * 滚动拖动事件会被屏蔽，所以列表内的滚动调用此控件的setScrollLimit即可
 */
@SuppressLint("ViewConstructor")
public class GUIScrollView extends ScrollView {

	private float interceptDownY;
	private float downX, downY, lastY;
	/**
	 * Scroll offset past which upward pushes may pass to ancestors; 0 or less means no limit.
	 */
	private int scrollLimit;
	private boolean dragging;
	/**
	 * Kept in default units and converted with Utils.defaultToScreen each time it is compared.
	 */
	private int slop = 0;
	private Element element = null;
	
	/**
	 * 构造函数
	 * @param context
	 * @param element
	 */
	public GUIScrollView(Context context, Element element) {
		super(context);
		this.element = element;
	}
	
	protected int getScrollLimit() {
		return scrollLimit;
	}

	public void setScrollLimit(int scrollLimit) {
		this.scrollLimit = scrollLimit;
	}

	public void setSlop(int s) {
		slop = s;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		ViewParent parent = getParent();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				interceptDownY = event.getY();
				dragging = false;
				while (parent != null) {
					if (parent instanceof ScrollView) {
						// Every ScrollView up the chain is told not to intercept, so this view
						// keeps the gesture until it hands it back.
						parent.requestDisallowInterceptTouchEvent(true);
					}
					parent = parent.getParent();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				// The release walk stops at a TableScrollTable, so this loop leaves it and
				// anything above it untouched.
				while (parent != null && !(parent instanceof TableScrollTable)) {
					if (parent instanceof ScrollView) {
						parent.requestDisallowInterceptTouchEvent(false);
					}
					parent = parent.getParent();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float moveY = event.getY();
				// The vertical move is measured from interceptDownY, which jumps to the current
				// point once the threshold is passed.
				if (Math.abs(moveY - interceptDownY) > Utils.defaultToScreen(slop)) {
					interceptDownY = moveY;
					dragging = true;
				}
				break;
		}
		// Both ScrollView's own decision and dragging must be true, so small moves keep reaching
		// child views.
		return super.onInterceptTouchEvent(event) && dragging;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ViewParent parent = getParent();
		if (parent == null) {
			return super.onTouchEvent(event);
		}
		// Holds the current vertical scroll offset.
		int currentScrollLimit = getScrollY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				float endX = event.getX();
				float endY = event.getY();
				float tmpVal = Utils.defaultToScreen(8);
				// A release within 8 default units of the down point on both axes counts as a tap;
				// it clicks the view stored as "user_data_view" only if the element has an onclick
				// attribute and that view is enabled.
				if (element != null && Math.abs(endY - downY) < tmpVal && Math.abs(endX - downX) < tmpVal) {
					if (element.hasAttribute("onclick")) {
						View incomingClickableView = (View) element.getUserData("user_data_view");
						if (incomingClickableView != null && incomingClickableView.isEnabled()) {
							incomingClickableView.performClick();
						}
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_MOVE:
				float moveY = event.getY();
				if (moveY - lastY > 0) {
					// When the finger moves down while the content is at the top, ancestors may
					// intercept again so an outer ScrollView can scroll.
					if (currentScrollLimit <= 0) {
						while (parent != null) {
							if (parent instanceof ScrollView) {
								parent.requestDisallowInterceptTouchEvent(false);
							}
							parent = parent.getParent();
						}
					}
				} else if (moveY - lastY < 0) {
					// When pushed up, the scroll is handed back if there is no limit set or the
					// limit and the end of the content are both reached.
					if (getScrollLimit() <= 0 || (currentScrollLimit >= getScrollLimit() && !canScrollVertically(1))) {
						// E.g. with limit 200, offset 200 and no room left, ancestors are
						// released; at offset 150 this view keeps the gesture.
						while (parent != null) {
							if (parent instanceof ScrollView) {
								parent.requestDisallowInterceptTouchEvent(false);
							}
							parent = parent.getParent();
						}
					}
				}
				// Direction is judged against the previous move event, not against the down point.
				lastY = moveY;
				break;
		}
		// Every event still goes to ScrollView, so its own scrolling continues whatever was
		// decided above.
		return super.onTouchEvent(event);
	}
}
