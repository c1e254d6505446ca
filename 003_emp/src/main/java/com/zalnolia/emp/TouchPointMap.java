/*
 * Keeps touch points keyed by pointer id next to a CLEntity that lists their entities with null
 * keys, so Java looks points up by id while the entity is handed on as a sequence. put, remove and
 * clear each update both.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.lua.java.CLEntity;

import java.util.HashMap;
import java.util.Map;

public class TouchPointMap {
	private CLEntity entity = new CLEntity();
	private Map touchesById = new HashMap();
	
	public boolean contains(long touchIdentifier) {
		return touchesById.containsKey(touchIdentifier);
	}
	
	public TouchPoint get(long touchIdentifier) {
		return (TouchPoint) touchesById.get(touchIdentifier);
	}
	
	/**
	 * Callers put only ids that are not present, since an existing id would have its map entry
	 * replaced but its entity appended a second time.
	 */
	public void put(long identifier, TouchPoint touchPoint) {
		touchesById.put(identifier, touchPoint);
		entity.put(null, touchPoint.getEntity());
	}
	
	public void remove(long identifier) {
		TouchPoint touchPoint = (TouchPoint) touchesById.remove(identifier);
		if (touchPoint == null) {
			return;
		}
		// Entries have no key, so the point's entity is found by identity.
		for (int i = 0; i < entity.getSize(); i++) {
			if (entity.getObjectValue(i) == touchPoint.getEntity()) {
				entity.removeKV(i);
				break;
			}
		}
	}
	
	public void clear() {
		touchesById.clear();
		// Empties the entity in place rather than replacing it, so a parent entity that links to
		// it sees the change.
		entity.removeAllKV();
	}
	
	public CLEntity getEntity() {
		return entity;
	}
	
}
