/*
 * Chooses a text size from a list of state sets in the way a StateListDrawable chooses an image,
 * and sets it on a TextView in pixels only when the chosen size differs from the last one applied.
 */
package com.zalnolia.emp.gui.atom.atomrela;

import android.util.StateSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 
 * 
 * @fileName FontSizeStateList.java
 * 
 * @description 字体不同状态的不同大小
 */
public class FontSizeStateList  {
	private int defaultSize = 18;
	private int[][] stateSets = null;
	private int [] sizes = null;
	private int lastSize = -1;

	public FontSizeStateList(int[][] stateSets, int[] sizes){
		this.stateSets = stateSets;
		this.sizes = sizes;
		// The default is the size of the last entry with an empty state set, or else the first
		// size; with no entries it stays 18.
		if (stateSets.length > 0) {
			defaultSize = sizes[0];
			for (int i = 0; i < stateSets.length; i++) {
				if (stateSets[i].length == 0) {
					defaultSize = sizes[i];
				}
			}
		}
	}
	
	public int getSizeForState(int[] stateSet, int defaultFontSize){
		int N = this.stateSets.length;
	    for (int i = 0; i < N; i++){
	      // Entries are tried in order and the first match wins; unmatched states fall back to the
	      // caller's default.
	      if (StateSet.stateSetMatches(this.stateSets[i], stateSet)) {
	    	  return this.sizes[i];
	      }
	    }
		return defaultFontSize;
	}
	
	//更新字体大小
	public void applyTextSize(TextView target) {
		if (target == null) {
			return;
		}
		int newSize = getSizeForState(target.getDrawableState(), defaultSize);
		// lastSize is kept per instance, not per TextView.
		if (newSize != lastSize) {
			lastSize = newSize;
			target.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
		}
	}
}
