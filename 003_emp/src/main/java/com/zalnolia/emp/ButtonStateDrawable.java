/*
 * Builds a button background that changes with the view's state: one rounded vertical gradient
 * with a border is made for each of normal, disabled, focused and pressed, and a state list picks
 * among them. The no-argument and radius constructors use built-in colour sets, while the array
 * constructors take the caller's colours; the corner radius is either given or defaults.
 */
package com.zalnolia.emp;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.zalnolia.emp.tool.Utils;

public class ButtonStateDrawable extends StateListDrawable {

	/**
	 * The default corner radius is 3 scaled by Utils.defaultToScreen.
	 */
	public ButtonStateDrawable() {
		this(Utils.defaultToScreen(3));
	}

	public ButtonStateDrawable(int cornerRadius) {
		// Each array lists gradient colours from bottom to top; normal and focused use the same
		// set, so focus shows only through the border.
		int[] normalColors = new int[] { 2915301, 2586083, 8958199 };
		int[] disabledColors = new int[] { 14671839, 14606046 };
		int[] focusedColors = new int[] { 2915301, 2586083, 8958199 };
		int[] pressedColors = new int[] { 2120358, 2054307, 7314412 };

		// Normal, disabled and pressed share a 1-pixel border in one colour; focused gets a wider
		// border in another colour.
		Drawable normalSTD = createGradientDrawable(normalColors, 1, -9868695, cornerRadius);
		Drawable disabledSTD = createGradientDrawable(disabledColors, 1, -9868695, cornerRadius);
		Drawable focusedSTD = createGradientDrawable(focusedColors, Utils.defaultToScreen(2), -1399516, cornerRadius);
		Drawable pressedSTD = createGradientDrawable(pressedColors, 1, -9868695, cornerRadius);
		addStates(normalSTD, disabledSTD, focusedSTD, pressedSTD);
	}

	public ButtonStateDrawable(int[] normalColors, int[] disabledColors, int[] focusedColors, int[] pressedColors) {
		this(normalColors, disabledColors, focusedColors, pressedColors, Utils.defaultToScreen(3));
	}

	public ButtonStateDrawable(int[] normalColors, int[] disabledColors, int[] focusedColors, int[] pressedColors,
			int cornerRadius) {
		Drawable normalSTD = createGradientDrawable(normalColors, 1, -9868695, cornerRadius);
		Drawable disabledSTD = createGradientDrawable(disabledColors, 1, -9868695, cornerRadius);
		Drawable focusedSTD = createGradientDrawable(focusedColors, Utils.defaultToScreen(2), -1399516, cornerRadius);
		Drawable pressedSTD = createGradientDrawable(pressedColors, 1, -9868695, cornerRadius);
		addStates(normalSTD, disabledSTD, focusedSTD, pressedSTD);
	}

	/**
	 * 创建按钮颜色渐变背景
	 */
	private Drawable createGradientDrawable(int[] colors, int widthStoke, int colorStoke, int cornerRadius) {
		// BOTTOM_TOP puts colors[0] at the bottom edge.
		Drawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		((GradientDrawable) drawable).setCornerRadius(cornerRadius);
		((GradientDrawable) drawable).setStroke(widthStoke, colorStoke);
		return drawable;
	}

	/**
	 * 添加Android原生状态
	 */
	private void addStates(Drawable normalSTD, Drawable disabledSTD, Drawable focusedSTD, Drawable pressedSTD) {
		// StateListDrawable uses the first entry whose states match, so order matters: an enabled
		// view in an unfocused window shows normal, disabled wins over pressed, pressed wins over
		// focused, and the final empty set catches everything else.
		addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, normalSTD);
		addState(new int[] { -android.R.attr.state_enabled }, disabledSTD);
		addState(new int[] { android.R.attr.state_pressed }, pressedSTD);
		addState(new int[] { android.R.attr.state_focused, android.R.attr.state_enabled }, focusedSTD);
		addState(new int[] { android.R.attr.state_enabled }, normalSTD);
		addState(new int[] { android.R.attr.state_focused }, focusedSTD);
		addState(new int[] {}, normalSTD);
	}
}
