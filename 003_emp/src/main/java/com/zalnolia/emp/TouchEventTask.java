/*
 * Timer task that, when it fires, sends the stored touch event to the tap listener as a single
 * tap.
 */
package com.zalnolia.emp;

import android.view.MotionEvent;

import com.zalnolia.emp.gui.atom.atomrela.GUIGestureTapListener;

import java.util.TimerTask;

public class TouchEventTask extends TimerTask {

	final GUIGestureTapListener owner;
	final MotionEvent event;

	public TouchEventTask(GUIGestureTapListener owner, MotionEvent event) {
		this.owner = owner;
		this.event = event;
	}

	@Override
	public void run() {
		owner.sendTapEvent(event, 1);
		// Resetting the count means the next tap starts a new count from zero.
		owner.tapCount = 0;
	}

}
