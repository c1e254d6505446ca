/*
 * Handles delayed messages for a tap listener; a message whose what is 32 ends the listener's
 * long-press wait and, if the gesture has flag 32 enabled and a last event is stored, sends a
 * long-press event for that event.
 */
package com.zalnolia.emp;

import android.os.Handler;
import android.os.Message;

import com.zalnolia.emp.gui.atom.atomrela.GUIGesture;
import com.zalnolia.emp.gui.atom.atomrela.GUIGestureTapListener;

public class GestureMessageHandler extends Handler {

	final GUIGestureTapListener owner;

	public GestureMessageHandler(GUIGestureTapListener owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 32:
			owner.longPressEnabled = false;
			if (GUIGesture.isFlagEnabledFor(
					owner.gesture, 32)) {
				if (owner.lastEvent != null) {
					owner.sendLongPressEvent(owner.lastEvent);
				}
			}
			// Drops any further queued 32 messages, so duplicates posted for the same press do not
			// fire again.
			removeMessages(32);
			break;
		}
	}
}
