/*
 * Turns GestureDetector callbacks into tap and long-press callbacks for a GUIGesture. A down posts
 * message 32 to a GestureMessageHandler 670 ms later, and moving farther than touchSlop from the
 * down point withdraws it. The first tap schedules a TouchEventTask 250 ms later, and a second tap
 * before then cancels that task and sends a tap with tag 2. Coordinates sent are raw screen
 * positions converted by Utils.screenToDefault.
 */
package com.zalnolia.emp.gui.atom.atomrela;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zalnolia.emp.GestureMessageHandler;
import com.zalnolia.emp.TouchEventTask;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.tool.Utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class GUIGestureTapListener extends GestureDetector.SimpleOnGestureListener{
	private long downTime = 0L;
	private float downX = 0.0F;
	private float downY = 0.0F;
	/**
	 * Counts taps in the current sequence; reset to 0 after a double tap or whenever the tap bit
	 * is off.
	 */
	public int tapCount = 0;
	private final double touchSlop = Utils.defaultToScreen(30);
	private final long tapTimeout = 250L;
	private Timer timer;
	private TimerTask singleTapTask;
	private final long longPressTimeout = 670L;
	public MotionEvent lastEvent = null;
	public boolean longPressEnabled = true;
	private Handler handler = new GestureMessageHandler(this);
	public final GUIGesture gesture;

	public GUIGestureTapListener(GUIGesture paramGUIGesture){
		gesture = paramGUIGesture;
	}

	public boolean onDown(MotionEvent paramMotionEvent){
		this.downTime = new Date().getTime();
		this.downX = paramMotionEvent.getX();
		this.downY = paramMotionEvent.getY();
		this.lastEvent = paramMotionEvent;
		// Removing first leaves at most one pending message per press.
		this.handler.removeMessages(32);
		this.handler.sendEmptyMessageDelayed(32, 670L);
		return super.onDown(paramMotionEvent);
	}

	public boolean onScroll(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
	{
		this.lastEvent = paramMotionEvent2;
		float f1 = paramMotionEvent2.getX();
		float f2 = paramMotionEvent2.getY();
		float f3 = f1 - this.downX;
		float f4 = f2 - this.downY;
		// Straight-line distance from the down point; e.g. a move of (18, 24) gives 30.
		double d = Math.sqrt(f3 * f3 + f4 * f4);
		// Only a distance strictly above touchSlop withdraws the pending message.
		if (d > this.touchSlop) {
			this.handler.removeMessages(32);
		}
		return super.onScroll(paramMotionEvent1, paramMotionEvent2, paramFloat1, paramFloat2);
	}

	public boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2){
		this.lastEvent = paramMotionEvent2;
		float f1 = paramMotionEvent2.getX();
		float f2 = paramMotionEvent2.getY();
		float f3 = f1 - this.downX;
		float f4 = f2 - this.downY;
		double d = Math.sqrt(f3 * f3 + f4 * f4);
		if (d > this.touchSlop) {
			this.handler.removeMessages(32);
		}
		// A fling that stayed under touchSlop and ended within 250 ms of the down is counted as a
		// tap; a distance exactly equal to touchSlop is neither withdrawn nor counted.
		if ((d < this.touchSlop) && (new Date().getTime() - this.downTime < 250L)) {
			onSingleTapUp(paramMotionEvent2);
		}
		return super.onFling(paramMotionEvent1, paramMotionEvent2, paramFloat1, paramFloat2);
	}

	public void onLongPress(MotionEvent paramMotionEvent){
		// When longPressEnabled is false, the pending message is left in place.
		if (!this.longPressEnabled) {
			return;
		}
		this.handler.removeMessages(32);
		if (!GUIGesture.isFlagEnabledFor(this.gesture, 32)) {
			return;
		}
		sendLongPressEvent(paramMotionEvent);
	}

	public boolean onSingleTapUp(MotionEvent paramMotionEvent){
		// With the tap bit (16) off, any partial tap count is dropped and the event is reported as
		// not handled.
		if (!GUIGesture.isFlagEnabledFor(this.gesture, 16)) {
			this.tapCount = 0;
			return false;
		}
		this.tapCount += 1;
		switch (this.tapCount) {
		// The timer is kept in a field so that a second tap or onDoubleTap can cancel the pending
		// single-tap task.
		case 1:
			this.singleTapTask = new TouchEventTask(this, paramMotionEvent);
			this.timer = new Timer();
			this.timer.schedule(this.singleTapTask, 250L);
			break;
		case 2:
			this.timer.cancel();
			sendTapEvent(paramMotionEvent, 2);
			this.tapCount = 0;
			break;
		}
		return true;
	}

	public boolean onDoubleTap(MotionEvent paramMotionEvent){
		if (!GUIGesture.isFlagEnabledFor(this.gesture, 16)) {
			return false;
		}
		// Cancels the task started by the first tap; the count is reset so the next tap begins a
		// new sequence.
		this.timer.cancel();
		sendTapEvent(paramMotionEvent, 2);
		this.tapCount = 0;
		return true;
	}

	public final void sendTapEvent(MotionEvent paramMotionEvent, int paramInt){
		// The unboxing relies on an id stored under key 16; "tag" carries the tap count passed in.
		int i = ((Integer)GUIGesture.getCallbackIds(this.gesture).get(16)).intValue();
		CLEntity localCLEntity = new CLEntity();
		localCLEntity.put("x", Float.valueOf(Utils.screenToDefault(paramMotionEvent.getRawX())));
		localCLEntity.put("y", Float.valueOf(Utils.screenToDefault(paramMotionEvent.getRawY())));
		localCLEntity.put("tag", Integer.valueOf(paramInt));
		GUIGesture.invokeCallbackFor(this.gesture, i, localCLEntity);
	}

	public final void sendLongPressEvent(MotionEvent paramMotionEvent){
		// Built like the tap event but read from key 32 and sent without a tag.
		int i = ((Integer)GUIGesture.getCallbackIds(this.gesture).get(32)).intValue();
		CLEntity localCLEntity = new CLEntity();
		localCLEntity.put("x", Float.valueOf(Utils.screenToDefault(paramMotionEvent.getRawX())));
		localCLEntity.put("y", Float.valueOf(Utils.screenToDefault(paramMotionEvent.getRawY())));
		GUIGesture.invokeCallbackFor(this.gesture, i, localCLEntity);
	}
}
