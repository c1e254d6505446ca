/*
 * Keeps an integer value for each recognised DOM event name and a list of distinct DOM elements,
 * and every method ignores names other than the four that EventType knows.
 */
package com.zalnolia.emp;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

public abstract class EventBindings {

	private HashMap eventValues = new HashMap();

	private ArrayList elements = new ArrayList();

	public ArrayList getElements() {
		return elements;
	}

	/**
	 * The event name only decides whether the element is accepted, since the list is not keyed by
	 * event: an element added under "onclick" and then under "onblur" is stored once.
	 */
	public void addElement(String eventName, Element e) {
		if (EventType.fromName(eventName) == null) {
			return;
		}
		if (elements.contains(e)) {
			return;
		}
		elements.add(e);
	}
	
	public void clearElements() {
		elements.clear();
	}

	public void removeEvent(String eventName) {
		EventType e = EventType.fromName(eventName);
		if (null != e) {
			eventValues.remove(e);
		}
	}

	/**
	 * Returns 0 both for an unrecognised name and for a name never set, so 0 also means "no
	 * value".
	 */
	public int getEventValue(String eventName) {
		EventType eventType = EventType.fromName(eventName);
		if (eventType == null || this.eventValues.get(eventType) == null)
			return 0;
		return (Integer) this.eventValues.get(eventType);
	}

	public void setEventValue(String eventName, int value) {
		EventType eventType = EventType.fromName(eventName);
		// A value of 0 is neither stored nor allowed to overwrite an existing one, so removeEvent
		// is the way to clear an entry.
		if (eventType == null || value == 0)
			return;
		this.eventValues.put(eventType, value);
	}

	enum EventType {
		ONCLICK, ONCHANGE, ONBLUR, ONFOCUS;

		/**
		 * Matching is exact and case-sensitive, so "onClick" gives null, and a null name throws
		 * NullPointerException from event.equals.
		 */
		static EventType fromName(String event) {
			EventType en = null;
			if (event.equals("onclick")) {
				en = EventType.ONCLICK;
			} else if (event.equals("onchange")) {
				en = EventType.ONCHANGE;
			} else if (event.equals("onblur")) {
				en = EventType.ONBLUR;
			} else if (event.equals("onfocus")) {
				en = EventType.ONFOCUS;
			}
			return en;
		}
	}
}
