/*
 * Links a ScaleGestureDetector to the pinch callback: when a pinch begins it starts a repeating
 * ScaleGestureTask every 10 ms with the callback id stored under bit 1, and it cancels that timer
 * when the pinch ends.
 */
package com.zalnolia.emp.gui.atom.atomrela;

import android.view.ScaleGestureDetector;

import com.zalnolia.emp.ScaleGestureTask;

import java.util.Timer;

public class GUIGestureScaleListener
	implements ScaleGestureDetector.OnScaleGestureListener
{
	Timer timer;
	public final GUIGesture gesture;
	
	public GUIGestureScaleListener(GUIGesture paramGUIGesture)
	{
		gesture = paramGUIGesture;
		this.timer = null;
	}

	public void onScaleEnd(ScaleGestureDetector paramScaleGestureDetector){
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	public boolean onScaleBegin(ScaleGestureDetector paramScaleGestureDetector){
		// The null check keeps a single timer for the whole pinch.
		if (this.timer == null) {
			this.timer = new Timer();
			//缩放手势回调标示
			int i = ((Integer)GUIGesture.getCallbackIds(this.gesture).get(1)).intValue();
			this.timer.schedule(new ScaleGestureTask(this, paramScaleGestureDetector, i), 0L, 10L);
		}
		return true;
	}

	public boolean onScale(ScaleGestureDetector paramScaleGestureDetector){
		// Returning false marks the event as not handled, so the detector keeps accumulating
		// movement from the last handled event.
		return false;
	}
}
