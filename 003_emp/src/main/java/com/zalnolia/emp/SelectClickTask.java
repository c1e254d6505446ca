package com.zalnolia.emp;

import com.zalnolia.emp.gui.atom.Option;
import com.zalnolia.emp.gui.atom.Select;

/**
 * Performs a click on the select's selected option, given the previously selected one.
 */
public class SelectClickTask implements Runnable{

	
	final Select select;
	final Option previous;

	public SelectClickTask(Select s, Option previous) {
		select = s;
		this.previous = previous;
	}

	@Override
	public void run() {
		//点击
		select.mSelectOption.performClick(previous);
	}
}
