/*
 * Holds the touch state passed to Lua callbacks in two TouchPointMaps, keyed by pointer id: all
 * recorded pointers, and those whose start position fell inside the view. Both maps' entities hang
 * under "touches" and "targetTouches" in one CLEntity. Points are added or overwritten on start,
 * updated in place on move, and dropped when their pointer lifts.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.lua.port.Metatable;

public class TouchEventData {
	private CLEntity entity = new CLEntity();
	private TouchPointMap touches = new TouchPointMap();
	private TouchPointMap targetTouches = new TouchPointMap();

	private final String touchesKey = "touches";
	private final String targetTouchesKey = "targetTouches";
	
	/**
	 * The map entities are linked only here, and that works because clear and remove change those
	 * same entities, so the outer entity stays current without relinking.
	 */
	public TouchEventData() {
		entity.put(touchesKey, touches.getEntity());
		entity.put(targetTouchesKey, targetTouches.getEntity());
	}
	
	/**
	 * An existing point is overwritten in place, so the entity already listed in the map's
	 * CLEntity keeps being the one Lua reads.
	 */
	public void updateTouch(TouchPoint touchPoint) {
		long identifier = touchPoint.getIdentifier();
		if (touches.contains(identifier)) {
			touches.get(identifier).copyFrom(touchPoint);
		} else {
			touches.put(identifier, touchPoint);
		}
	}
	
	public void updateTargetTouch(TouchPoint touchPoint) {
		long identifier = touchPoint.getIdentifier();
		if (targetTouches.contains(identifier)) {
			targetTouches.get(identifier).copyFrom(touchPoint);
		} else {
			targetTouches.put(identifier, touchPoint);
		}
	}
	
	public void removeTouch(long touchIdentifier) {
		touches.remove(touchIdentifier);
		targetTouches.remove(touchIdentifier);
	}
	
	public void clear() {
		touches.clear();
		targetTouches.clear();
	}
	
	/**
	 * Only ids that are already recorded are updated, so a move for a pointer with no recorded
	 * start adds nothing to either map.
	 */
	public void moveTouch(long identifier, Metatable target, double clientX,
			double clientY, double pageX, double pageY, double viewX,
			double viewY, double contentX, double contentY, int tapCount) {
		if (touches.contains(identifier)) {
			touches.get(identifier).update(target, clientX, clientY, pageX, pageY, viewX, viewY, contentX, contentY, tapCount);
		}
		if (targetTouches.contains(identifier)) {
			targetTouches.get(identifier).update(target, clientX, clientY, pageX, pageY, viewX, viewY, contentX, contentY, tapCount);
		}
	}

	public CLEntity getEntity() {
		return entity;
	}
}
