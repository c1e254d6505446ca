/*
 * Rejects clicks that arrive within a set number of milliseconds of the last accepted click.
 */
package com.zalnolia.emp.gui.atom.property.handle;

/**
 * to prevent click fast in a short interval.
 *
 */
public class ClickDelayHandler {

	private long lastClickTime = 0;
	private int interval = 0;
	
	public ClickDelayHandler(int interval){
		// A zero or negative interval keeps 0, so every click passes.
		if (interval > 0) {
			this.interval = interval;
		}
	}
	
	/**
	 * Returns true for a too-fast click; rejected clicks leave lastClickTime unchanged, so with
	 * interval 500, clicks at 0, 300 and 520 ms give false, true, false.
	 */
	public boolean checkClickFast(){
		boolean clickFast = false;
		long now = System.currentTimeMillis();
		if (0 == lastClickTime) {
			lastClickTime = now;
		} else if (now - lastClickTime >= interval) {
			lastClickTime = now;
			clickFast = false;
		} else {
			clickFast = true;
		}
		return clickFast;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}
	
}
