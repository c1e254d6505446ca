/*
 * Turns two-finger rotation on a view into Lua callbacks. Move events compute how far the angle
 * between the first two pointers has turned, scale it by 5 and push it into rotationQueue. A
 * RotationPollTask on a Timer takes one value every 10 ms and calls the Lua listener.
 * rotationQueue is shared between the touch thread and the timer thread. Up or cancel stops the
 * timer and drops the queue.
 */
package com.zalnolia.emp;

import android.view.MotionEvent;
import android.view.View;

import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.lua.LuaGesture;
import com.zalnolia.emp.lua.LuaMetatable;

import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PinchRotateTouchListener implements View.OnTouchListener {
	final LuaMetatable element;
	final int listener;
	final EMPLua lua;
	private double lastAngle;
	private Timer timer;
	ConcurrentLinkedQueue rotationQueue;

	public PinchRotateTouchListener(LuaMetatable element, int listener, EMPLua e) {
        this.element = element;
        this.listener = listener;
		lua = e;
		lastAngle = 0D;
		timer = null;
		rotationQueue = null;
	}

	public boolean onTouch(View view, MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_POINTER_DOWN: {
			if (event.getPointerCount() > 1) {
				// Keeps the parent from taking over the gesture while two fingers are down; this
				// is released on up or cancel.
				view.getParent().requestDisallowInterceptTouchEvent(true);
				lastAngle = LuaGesture.angleBetween(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
			}
			
			// Each pointer-down starts a fresh queue and a 10 ms poller. Any earlier timer is
			// cancelled first.
			rotationQueue = new ConcurrentLinkedQueue();
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new RotationPollTask(PinchRotateTouchListener.this), 0, 10);
		}

			break;
		case MotionEvent.ACTION_MOVE: {
			if (event.getPointerCount() > 1) {
				// lastAngle is set only on pointer-down, so each delta is measured from the
				// gesture's starting angle, not from the previous move.
				double deltaAngle = lastAngle- LuaGesture.angleBetween(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
				// Wraps across the ±π seam; e.g. lastAngle 3.0 and a new angle of -3.0 give 6.0,
				// which becomes 6.0 - 2π ≈ -0.28.
				if(Math.abs(deltaAngle)>Math.PI){
					if(deltaAngle>0){
						deltaAngle-=2*Math.PI;
					}else{
						deltaAngle+=2*Math.PI;
					}
				}
				// The queue exists here only after a pointer-down; each delta is multiplied by 5
				// before it is queued.
				rotationQueue.add(deltaAngle*5);
			}
		}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			view.getParent().requestDisallowInterceptTouchEvent(false);
			if(timer != null){
				timer.cancel();
				timer = null;
			}
			
			if(rotationQueue != null)
			{
				rotationQueue.clear();
				rotationQueue = null;
			}
		}
			break;
		}
		return true;
	}
	
}
