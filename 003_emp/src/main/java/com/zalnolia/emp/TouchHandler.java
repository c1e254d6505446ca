/*
 * Routes Android touch events on one view either to a gesture handler stored on its element or to
 * the element's Lua touch callbacks. onTouch offers each event first to "gesturelistener", or to
 * "gesturerotate" when that is absent. Only when neither consumes it does it record pointers into
 * TouchEventData, queue the matching Lua callbacks and pass the event to the view's own handling.
 * Pointer positions are derived in view, content, client and page coordinates. onTouch always
 * returns true, so the view keeps receiving the rest of each gesture.
 */
package com.zalnolia.emp;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.zalnolia.emp.gui.atom.Body;
import com.zalnolia.emp.gui.atom.atomrela.GUIGesture;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.lua.LuaMetatable;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.lua.port.Metatable;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.InstructTask;
import com.zalnolia.emp.tool.Utils;

import java.util.List;

import org.w3c.dom.Element;

public class TouchHandler implements View.OnTouchListener {
	private EMPRender render = null;
	private Metatable metatable = null;
	private View view = null;
	private ScrollView scrollView = null;
	private TouchEventData touchState = null;

	/**
	 * Reused buffer that getLocationOnScreen fills with the view's screen x and y.
	 */
	private int[] location = new int[2];
	private final int initialAction = MotionEvent.ACTION_DOWN;
	
	private long lastMoveTime = System.currentTimeMillis();
	/**
	 * Starts at 0, so the first recorded down always resets tapCount to 1; tapCount is then shared
	 * by all pointers until the next down.
	 */
	private long lastDownTime = 0;
	private int tapCount = 1;
	
	public TouchHandler(EMPRender render, Element e, View view) {
		this.render = render;
		this.metatable = LuaMetatable.getInstance(render, e);
		this.view = view;
		// pageX and pageY are offset by this body ScrollView's scroll, and it is resolved only
		// once here, at construction.
		this.scrollView = findScrollView((Body) render.getEMPDocument().getCurrentElement().getUserData("user_data_view"));
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!dispatchGesture(event)) {
			this.dispatchLuaTouch(event);
			v.onTouchEvent(event);
		}
		return true;
	}
	
	/**
	 * On ACTION_DOWN this creates or empties the touch state, the same reset dispatchLuaTouch
	 * performs; every action returns false.
	 */
	public boolean prepareTouchState(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (touchState == null) {
				touchState = new TouchEventData();
			} else {
				touchState.clear();
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Returns whether a gesture handler consumed the event; "gesturerotate" is consulted only when
	 * no "gesturelistener" is set, and both receive this handler's view rather than the one passed
	 * to onTouch.
	 */
	private boolean dispatchGesture(MotionEvent event) {
		GUIGesture gesture = (GUIGesture) metatable.getElement().getUserData("gesturelistener");
		if (gesture != null) {
			return gesture.handleTouch(view, event);
		} else {
			View.OnTouchListener rotate = (View.OnTouchListener) metatable.getElement().getUserData("gesturerotate");
			if (rotate != null) {
				return rotate.onTouch(view, event);
			}
		}
		return false;
	}
	
	/**
	 * Dispatch lua touch event.
	 * 
	 * @param event the event
	 */
	private void dispatchLuaTouch(MotionEvent event) {
		// Each entry is expected to be a List of Integer Lua function references, which the casts
		// below and in invokeCallbacks depend on.
		Object touchstart = metatable.getElement().getUserData("touchstart");
		Object touchmove = metatable.getElement().getUserData("touchmove");
		Object touchcancel = metatable.getElement().getUserData("touchcancel");
		Object touchend = metatable.getElement().getUserData("touchend");
		
		// When the element has none of the four callbacks, nothing is recorded at all, not even
		// tap counting.
		if (touchstart != null || touchmove != null || touchcancel != null || touchend != null) {
			ViewParent parent = view.getParent();

			// prepare touch event field
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (parent != null) {
					// Stops ancestors such as a scroll container from intercepting the rest of
					// this gesture; ACTION_UP releases it.
					parent.requestDisallowInterceptTouchEvent(true);
				}
				if (touchState == null) {
					touchState = new TouchEventData();
				} else {
					touchState.clear();
				}
				// Tap counting compares with the previous down, not the previous up: with a window
				// of W = tap timeout + double-tap timeout, a down at most W ms after the last one
				// moves tapCount from 1 to 2, and a later one resets it to 1.
				long time = System.currentTimeMillis();
				// calculate tap count
				if (time - lastDownTime > ViewConfiguration.getTapTimeout() + ViewConfiguration.getDoubleTapTimeout()) {
					// touch interval exceed threshold value
					tapCount = 1;
				} else {
					// touch interval less threshold value
					tapCount++;
				}
				lastDownTime = time;
			}
			// falls through: the first pointer is recorded like any further one
			case MotionEvent.ACTION_POINTER_DOWN: {
				// Every pointer in the event is recorded, not only the one going down, so points
				// that already exist are overwritten with their current positions.
				recordTouchStart(event);
				invokeCallbacks((List) touchstart);
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(false);
				}
				// touchend sees the last recorded state: ACTION_UP removes no pointer, and the
				// state is only cleared at the next down.
				invokeCallbacks((List) touchend);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				recordTouchMove(event);
				
				long ts = System.currentTimeMillis();
				// Both times come from currentTimeMillis, so this holds on every move unless the
				// wall clock steps backwards.
				if (ts - lastMoveTime >= 0) {
					invokeCallbacks((List) touchmove);
					lastMoveTime = ts;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				// Cancel queues callbacks without clearing state; the next down clears it.
				invokeCallbacks((List) touchcancel);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting a secondary pointer removes it from both maps and queues no Lua
				// callback.
				removeTouchPointer(event);
				break;
			default:
				break;
			}
		}
	}
	
	private void recordTouchStart(MotionEvent event) {
		int count = event.getPointerCount();
		view.getLocationOnScreen(location);
		for (int i = 0; i < count; i ++) {
			TouchPoint touchPoint = createTouchPoint(event, i, location[0], location[1]);
			
			touchState.updateTouch(touchPoint);
			// A point counts as a target touch only if its view-relative position lies within
			// 0..width and 0..height, edges included.
			if (touchPoint.getViewX() >= 0 && touchPoint.getViewX() <= view.getWidth()
					&& touchPoint.getViewY() >= 0 && touchPoint.getViewY() <= view.getHeight()) {
				touchState.updateTargetTouch(touchPoint);
			}
		}
	}

	private void recordTouchMove(MotionEvent event) {
		int count = event.getPointerCount();
		view.getLocationOnScreen(location);
		for (int i = 0; i < count; i ++) {
			updateTouchPoint(event, i, location[0], location[1]);
		}
	}
	
	private void removeTouchPointer(MotionEvent event) {
		int pointerIndex = event.getActionIndex();
		long identifier = event.getPointerId(pointerIndex);
		touchState.removeTouch(identifier);
	}
	
	/**
	 * Execute lua function callbacks.
	 *
	 * @param callbacks the lua function references
	 */
	private void invokeCallbacks(final List callbacks) {
		// Null when the element has no callback of this kind.
		if (callbacks == null)
			return;
		final EMPLua lua = render.getEMPLua();
		// Callbacks run later from the Lua queue and read touchState's entity when they execute,
		// so they can see state changed by events handled after they were queued.
		render.addLuaQueueTask(new InstructTask(null) { @Override public Object execute(Object params) {
			return jobFunction((String) params);
		}
	
		public String jobFunction(String s) {
			int size = callbacks.size();
			for (int i = 0; i < size; i ++) {
				int funcRef = (Integer) callbacks.get(i);
				CLEntity touchEventData = touchState.getEntity();
				lua.callback(funcRef, touchEventData);
			}
			return null;
		}});
	}
	
	/**
	 * Find scroll view instance in view group child
	 * 
	 * @param v view
	 * @return scroll view instance, if null, can not find
	 */
	private ScrollView findScrollView(View v) {
		// Only direct children are searched, so a ScrollView nested deeper is not found, and a
		// view that is not a ViewGroup gives null.
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int count = vg.getChildCount();
			for (int i = 0; i < count; i ++) {
				View view = vg.getChildAt(i);
				if (view instanceof ScrollView) {
					return (ScrollView) view;
				}
			}
		}
		return null;
	}

	/**
	 * Example: pointer at (10, 20) in the view, view at screen (100, 300), no ScrollView child and
	 * view scroll (0, 0), body ScrollView scrolled 50 down: view (10, 20), content (10, 20),
	 * client (110, 320), page (110, 370), each truncated to int and then scaled by
	 * Utils.screenToDefault.
	 */
	private TouchPoint createTouchPoint(MotionEvent event, int i, int x, int y) {
		long identifier = event.getPointerId(i);
		Metatable target = metatable;
		int tapCount = this.tapCount;
		double rawX = event.getX(i);
		double rawY = event.getY(i);
		double viewX = rawX;
		double viewY = rawY;
		// Content offset uses a ScrollView child of this view when there is one, otherwise this
		// view's own scroll.
		ScrollView sv = findScrollView(view);
		double contentX = viewX + (sv == null ? view.getScrollX() : sv.getScrollX());
		double contentY = viewY + (sv == null ? view.getScrollY() : sv.getScrollY());
		double clientX = viewX + x;
		double clientY = viewY + y;
		double pageX = clientX + scrollView.getScrollX();
		double pageY = clientY + scrollView.getScrollY();
		return new TouchPoint(identifier, target, Utils.screenToDefault((int) clientX), Utils.screenToDefault((int) clientY),
				Utils.screenToDefault((int) pageX), Utils.screenToDefault((int) pageY), Utils.screenToDefault((int) viewX), Utils.screenToDefault((int) viewY),
				Utils.screenToDefault((int) contentX), Utils.screenToDefault((int) contentY), tapCount);
	}

	/**
	 * Same derivation as createTouchPoint, but the values are written into existing points through
	 * moveTouch.
	 */
	private void updateTouchPoint(MotionEvent event, int i, int x, int y) {
		long identifier = event.getPointerId(i);
		Metatable target = metatable;
		int tapCount = this.tapCount;
		double rawX = event.getX(i);
		double rawY = event.getY(i);
		double viewX = rawX;
		double viewY = rawY;
		ScrollView sv = findScrollView(view);
		double contentX = rawX + (sv == null ? view.getScrollX() : sv.getScrollX());
		double contentY = rawY + (sv == null ? view.getScrollY() : sv.getScrollY());
		double clientX = viewX + x;
		double clientY = viewY + y;
		double pageX = clientX + scrollView.getScrollX();
		double pageY = clientY + scrollView.getScrollY();
		touchState.moveTouch(identifier, target, Utils.screenToDefault((int) clientX), Utils.screenToDefault((int) clientY),
				Utils.screenToDefault((int) pageX), Utils.screenToDefault((int) pageY), Utils.screenToDefault((int) viewX), Utils.screenToDefault((int) viewY),
				Utils.screenToDefault((int) contentX), Utils.screenToDefault((int) contentY), tapCount);
	}

}
