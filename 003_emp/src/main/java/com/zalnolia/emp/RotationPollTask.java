/*
 * Timer task that takes at most one queued rotation delta per tick. It passes the delta to the
 * listener's Lua callback as a table with a rotation entry, together with the element. The null
 * checks cover the queue being dropped on pointer-up.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.lua.java.CLEntity;

import java.util.TimerTask;

class RotationPollTask extends TimerTask {
	final PinchRotateTouchListener outer;

	RotationPollTask(PinchRotateTouchListener pinchListener) {
		super();
		outer = pinchListener;
	}

	@Override
	public void run() {
		if(outer.rotationQueue != null){
			Double kRotation = (Double)outer.rotationQueue.poll();
			if(kRotation != null){
				CLEntity clEntity = new CLEntity();
				clEntity.put("rotation", kRotation);
				outer.lua.callback(outer.listener, clEntity, outer.element);
			}
		}
	}
	
	
}
