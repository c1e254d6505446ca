package com.zalnolia.emp;

import com.zalnolia.emp.gui.atom.Select$1;

/**
 * Performs a click on the option at owner.position of the owner's select.
 */
public class SelectClickTask implements Runnable{

	
	final Select$1 owner;

	public SelectClickTask(Select$1 s) {
		owner = s;
	}

	@Override
	public void run() {
		//点击
		owner.select.mSelectOption.performClick(owner.position);
	}
}
