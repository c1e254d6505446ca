/*
 * Stores one pointer's fields in a CLEntity that is handed to Lua, with getters reading back from
 * it. The constructor puts each key once, and update and copyFrom later overwrite the value slots
 * found by key, so they rely on construction having added every key. The identifier is written
 * only at construction.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.lua.port.Metatable;

public class TouchPoint {
	private CLEntity entity = new CLEntity();
	private final String identifierKey = "identifier";
	private final String targetKey = "target";
	private final String clientXKey = "clientX";
	private final String clientYKey = "clientY";
	private final String pageXKey = "pageX";
	private final String pageYKey = "pageY";
	private final String viewXKey = "viewX";
	private final String viewYKey = "viewY";
	private final String contentXKey = "contentX";
	private final String contentYKey = "contentY";
	private final String tapCountKey = "tapCount";
	
	public TouchPoint(long identifier, Metatable target, double clientX,
			double clientY, double pageX, double pageY, double viewX,
			double viewY, double contentX, double contentY, int tapCount) {
		// Values are stored boxed, and the getters recover them by parsing toString, so a double
		// comes back through Double.parseDouble of its string form.
		this.entity.put(identifierKey, identifier);
		this.entity.put(targetKey, target);
		this.entity.put(clientXKey, clientX);
		this.entity.put(clientYKey, clientY);
		this.entity.put(pageXKey, pageX);
		this.entity.put(pageYKey, pageY);
		this.entity.put(viewXKey, viewX);
		this.entity.put(viewYKey, viewY);
		this.entity.put(contentXKey, contentX);
		this.entity.put(contentYKey, contentY);
		this.entity.put(tapCountKey, tapCount);
	}
	
	protected void update(Metatable target, double clientX,
			double clientY, double pageX, double pageY, double viewX,
			double viewY, double contentX, double contentY, int tapCount) {
		// getKV gives the key/value pair as an array whose element 1 is the value; replacing it in
		// place keeps the same entity object that TouchPointMap's entity already holds.
		entity.getKV(entity.getIndexOfKey(targetKey))[1] = target;
		entity.getKV(entity.getIndexOfKey(clientXKey))[1] = clientX;
		entity.getKV(entity.getIndexOfKey(clientYKey))[1] = clientY;
		entity.getKV(entity.getIndexOfKey(pageXKey))[1] = pageX;
		entity.getKV(entity.getIndexOfKey(pageYKey))[1] = pageY;
		entity.getKV(entity.getIndexOfKey(viewXKey))[1] = viewX;
		entity.getKV(entity.getIndexOfKey(viewYKey))[1] = viewY;
		entity.getKV(entity.getIndexOfKey(contentXKey))[1] = contentX;
		entity.getKV(entity.getIndexOfKey(contentYKey))[1] = contentY;
		entity.getKV(entity.getIndexOfKey(tapCountKey))[1] = tapCount;
	}
	
	/**
	 * Copies every field except the identifier; TouchEventData calls it only for a point found
	 * under the same identifier.
	 */
	protected void copyFrom(TouchPoint touchPoint) {
		entity.getKV(entity.getIndexOfKey(targetKey))[1] = touchPoint.getTarget();
		entity.getKV(entity.getIndexOfKey(clientXKey))[1] = touchPoint.getClientX();
		entity.getKV(entity.getIndexOfKey(clientYKey))[1] = touchPoint.getClientY();
		entity.getKV(entity.getIndexOfKey(pageXKey))[1] = touchPoint.getPageX();
		entity.getKV(entity.getIndexOfKey(pageYKey))[1] = touchPoint.getPageY();
		entity.getKV(entity.getIndexOfKey(viewXKey))[1] = touchPoint.getViewX();
		entity.getKV(entity.getIndexOfKey(viewYKey))[1] = touchPoint.getViewY();
		entity.getKV(entity.getIndexOfKey(contentXKey))[1] = touchPoint.getContentX();
		entity.getKV(entity.getIndexOfKey(contentYKey))[1] = touchPoint.getContentY();
		entity.getKV(entity.getIndexOfKey(tapCountKey))[1] = touchPoint.getTapCount();
	}

	public long getIdentifier() {
		// Parsing through toString accepts whatever numeric box the entity holds for the
		// identifier, such as a Long.
		return Long.parseLong(entity.getKV(entity.getIndexOfKey(identifierKey))[1].toString());
	}
	
	public Metatable getTarget() {
		return (Metatable) entity.getKV(entity.getIndexOfKey(targetKey))[1];
	}

	public double getClientX() {
		return Double.parseDouble(entity.getKV(entity.getIndexOfKey(clientXKey))[1].toString());
	}

	public double getClientY() {
		return Double.parseDouble(entity.getKV(entity.getIndexOfKey(clientYKey))[1].toString());
	}

	public double getPageX() {
		return Double.parseDouble(entity.getKV(entity.getIndexOfKey(pageXKey))[1].toString());
	}

	public double getPageY() {
		return Double.parseDouble(entity.getKV(entity.getIndexOfKey(pageYKey))[1].toString());
	}

	public double getViewX() {
		return Double.parseDouble(entity.getKV(entity.getIndexOfKey(viewXKey))[1].toString());
	}

	public double getViewY() {
		return Double.parseDouble(entity.getKV(entity.getIndexOfKey(viewYKey))[1].toString());
	}

	public double getContentX() {
		return Double.parseDouble(entity.getKV(entity.getIndexOfKey(contentXKey))[1].toString());
	}

	public double getContentY() {
		return Double.parseDouble(entity.getKV(entity.getIndexOfKey(contentYKey))[1].toString());
	}

	public int getTapCount() {
		return Integer.parseInt(entity.getKV(entity.getIndexOfKey(tapCountKey))[1].toString());
	}
	
	/**
	 * The returned entity is the live storage, so changes made through it show in the getters.
	 */
	public CLEntity getEntity() {
		return entity;
	}
}
