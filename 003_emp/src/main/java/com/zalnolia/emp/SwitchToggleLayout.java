/*
 * A linear layout configured from an XML element. When the element's first input descendant is a
 * switch, it asks its parent not to intercept touches between press and release.
 */
package com.zalnolia.emp;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIView;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SwitchToggleLayout extends LinearLayout implements
		XmlInitializable, GUIView {

	// set when the first input child is a switch; the parent then must not steal its touches
	private boolean switchMode;
	
	@Override
	public void init(Element e) {
		// getElementsByTagName searches all descendants in document order, so only the first input
		// anywhere under the element is checked.
		NodeList list = e.getElementsByTagName("input");
		if (list != null) {
			Element child = (Element) list.item(0);
			if (child != null && child.hasAttribute("type")) {
				if ("switch".equals(child.getAttribute("type"))) {
					switchMode = true;
				}
			}
		}
	}

	@Override
	public void onBindElement(Element e) {

	}

	@Override
	public Layout onBuildLayout() {
		return new ComplexLayout(-3, -3);
	}

	public SwitchToggleLayout(Context context) {
		super(context);

	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (switchMode) {
			ViewGroup parent = (ViewGroup) getParent();
			// Without a parent there is nothing to block, so default handling applies.
			if (parent == null) {
				return super.onInterceptTouchEvent(ev);
			}
			// On press the parent is told not to intercept, so a scrolling parent cannot take the
			// gesture; release restores normal interception.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				parent.requestDisallowInterceptTouchEvent(true);
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				parent.requestDisallowInterceptTouchEvent(false);
			} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {

			}
		}
		// The layout's own interception is unchanged; it still returns the LinearLayout result.
		return super.onInterceptTouchEvent(ev);
	}
}
