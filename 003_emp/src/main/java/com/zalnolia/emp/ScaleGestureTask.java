/*
 * Timer task that reads the detector's current scale factor and passes it, under the key scale in
 * a CLEntity, to the callback registered for the given gesture id. It runs on the Timer's own
 * thread, so the factor sent is whatever the detector holds when the task fires.
 */
package com.zalnolia.emp;

import android.view.ScaleGestureDetector;

import com.zalnolia.emp.gui.atom.atomrela.GUIGesture;
import com.zalnolia.emp.gui.atom.atomrela.GUIGestureScaleListener;
import com.zalnolia.emp.lua.java.CLEntity;

import java.util.TimerTask;

public class ScaleGestureTask extends TimerTask {

	final GUIGestureScaleListener owner;
	final ScaleGestureDetector detector;
	final int gestureId;

	public ScaleGestureTask(GUIGestureScaleListener owner, ScaleGestureDetector detector, int gestureId) {
		this.owner = owner;
		this.detector = detector;
		this.gestureId = gestureId;
	}

	@Override
	public void run() {
		float dist = detector.getScaleFactor();
		CLEntity entity = new CLEntity();
		entity.put("scale", dist);
		GUIGesture.invokeCallbackFor(owner.gesture, gestureId, entity);
	}

}
