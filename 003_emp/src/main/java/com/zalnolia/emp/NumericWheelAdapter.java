/*
 * Supplies a wheel with the consecutive integers from minValue to maxValue inclusive, as plain
 * text or through an optional format string, and reports the item count and the widest item's
 * character length.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.gui.atom.keyboard.WheelAdapter;

/**
 *  
 * Default numeric wheel adapter */
public class NumericWheelAdapter implements WheelAdapter {
	/**
	 * 最小值 */
	private int minValue;
	/**
	 * 最大值 */
	private int maxValue;

	/**
	 * 格式 */
	private String format;

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public NumericWheelAdapter() {
		this(0, 9);
	}

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public Object getItem(int index) {
		// Index maps to minValue + index; for min 5 and max 10, index 2 gives "7", and any index
		// outside 0..5 returns null.
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			return format != null ? String.format(format, value) : Integer
					.toString(value);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// The length is taken from the larger magnitude, plus one for a minus sign: min -12 and
		// max 5 give "12", length 2, plus 1 makes 3.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int maxLen = Integer.toString(max).length();
		if (minValue < 0)
			maxLen++;
		return maxLen;
	}
}
