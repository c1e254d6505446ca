/*
 * Builds a two-state background for a checkable view, using one bottom-to-top gradient for the
 * checked state and another for the unchecked state, each with a 1px stroke. Corner rounding comes
 * from count and position, so a row of buttons can share one rounded outline: a lone button is
 * rounded all round, the first of several on its left side, the last on its right, and inner ones
 * stay square. Any other count or position leaves the gradient's default corners.
 */
package com.zalnolia.emp;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * 按钮状态改变 */
public class RoundedStateDrawable extends StateListDrawable {
	/**
	 * Both fields are assigned in the constructors before createGradient runs, because it reads
	 * them to choose the corners.
	 */
	private int count = 0;
	private int position = 0;

	public RoundedStateDrawable(int count, int position, int round) {
		this.count = count;
		this.position = position;

		int[] p = new int[] {
				0xFF6BA7FC, 0xFF4188EC, 0xFF2662BF
		};
		int strokeColor = 0xFF696A69;

		Drawable checked = createGradient(p, 1, strokeColor, round);
		int[] r = new int[] {
				0xFFDBDBDB, 0xFFE0E0E0, 0xFFFDFDFD
		};
		Drawable unchecked = createGradient(r, 1, strokeColor, round);

		addStates(checked, unchecked);
	}

	public RoundedStateDrawable(int count, int pos, int[] p, int[] r, int round,
			int strokeColor) {
		this.count = count;
		position = pos;
		Drawable checked = createGradient(p, 1, strokeColor, round);
		Drawable unchecked = createGradient(r, 1, strokeColor, round);

		addStates(checked, unchecked);
	}

	private Drawable createGradient(
			int[] p,
			int stroke_width,
			int strokeColor,
			int round) {
		Drawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, p);
		((GradientDrawable) gradient).setStroke(stroke_width, strokeColor);
		if (count == 1) {
			((GradientDrawable) gradient).setCornerRadius(round);
		} else if (count > 1) {
			// Radii are given in pairs clockwise from top-left, so this array rounds only the
			// top-left and bottom-left corners.
			if (position == 1) { // First
				((GradientDrawable) gradient).setCornerRadii(new float[] {
						round, round, 0, 0, 0, 0, round, round
				});
			} else if (position == count) { // Last
				((GradientDrawable) gradient).setCornerRadii(new float[] {
						0, 0, round, round, round, round, 0, 0
				});
			} else if (position > 1 && position < count) { // Others
				((GradientDrawable) gradient).setCornerRadius(0);
			}
		}

		return gradient;
	}

	private void addStates(Drawable checked, Drawable unchecked) {
		addState(new int[] {
			android.R.attr.state_checked
		}, checked);
		addState(new int[] {
			-android.R.attr.state_checked
		}, unchecked);
	}
}
