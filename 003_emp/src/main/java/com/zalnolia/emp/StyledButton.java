/*
 * Compound button with black, centered text and a square-cornered RoundedStateDrawable background
 * whose gradient follows the checked state.
 */
package com.zalnolia.emp;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.CompoundButton;

/**
 * 样式按钮
 * 
 * 默认样式无圆角 */
public class StyledButton extends CompoundButton {
	public StyledButton(Context context) {
		super(context);
		
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setBackgroundDrawable(new RoundedStateDrawable(1, 1, 0));
	}
}
