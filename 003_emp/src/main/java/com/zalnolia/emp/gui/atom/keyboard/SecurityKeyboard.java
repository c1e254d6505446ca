/*
 * Builds the twelve keys once in the private constructor, then layoutDigits writes each digit
 * key's text and tag. Every key's tag says what it does, and onClick routes that tag either to the
 * bound field or to dismissing the popup. Callers bind a field with setInputPassword and may
 * shuffle the digits with setRandomLayout. Showing the popup is left to them through the
 * PopupWindow methods. scrollDistance is only stored here for callers to read back.
 */
package com.zalnolia.emp.gui.atom.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zalnolia.emp.ButtonStateDrawable;
import com.zalnolia.emp.gui.atom.InputPassword;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 安全键盘: single popup number pad at the bottom of the screen that types into the bound
 * password field through {@link EMPSecurityView}, so no system input method sees what is typed.
 * It does not take focus, so the field keeps its focus while keys are pressed.
 */
public class SecurityKeyboard extends PopupWindow implements View.OnClickListener {

	/** 键盘类型 */
	public enum KEYBOARD_TYPE {
		/** 数字键盘 */
		NUMBER
	}

	/**
	 * One board shared by every caller, tied to the context it was first created with.
	 */
	private static SecurityKeyboard instance = null;

	/**
	 * Marks the two command keys. Digit keys carry their digit as the tag instead, which is how
	 * onClick tells keys apart.
	 */
	private final String doneTag = "done"; // 完成按钮的tag
	private final String deleteTag = "delete"; // 删除按钮的tag

	private Context context = null;
	/** Board height scales from a 200 dpi base, like the date board. */
	private final int boardHeight;
	/** 数字键，前九个在上三行，最后一个在末行中间 */
	private final Button[] digitKeys = new Button[10];

	/**
	 * null until a field is bound; until then only the done key has an effect.
	 */
	private EMPSecurityView inputPassword = null; // 绑定的密码框
	private KEYBOARD_TYPE keyboardType = KEYBOARD_TYPE.NUMBER;
	private boolean randomLayout = false; // 数字是否乱序
	private int scrollDistance = 0; // 显示时页面上滚的距离

	/**
	 * Lazily created singleton; later calls ignore their context and reuse the first one.
	 */
	public static SecurityKeyboard getInstance(Context context) {
		if (instance == null) {
			instance = new SecurityKeyboard(context);
		}
		return instance;
	}

	private SecurityKeyboard(Context context) {
		super(context);
		this.context = context;
		// Example: at 320 dpi the scale is 1.6 and the board is 320 px tall.
		float scale = (float) context.getResources().getDisplayMetrics().densityDpi / 200;
		boardHeight = (int) (200 * scale);
		this.setBackgroundDrawable(new ColorDrawable());
		this.setFocusable(false);
		this.setContentView(createContentView());
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(boardHeight);
		this.setAnimationStyle(android.R.style.Animation_InputMethod);
		// Must follow setContentView's createContentView call, because that is what fills
		// digitKeys.
		layoutDigits();
	}

	/** 设置输入目标 */
	public void setInputPassword(InputPassword inputPassword) {
		this.inputPassword = inputPassword;
	}

	/**
	 * @param random true 时数字乱序；每次设置都重新排列
	 */
	public void setRandomLayout(boolean random) {
		this.randomLayout = random;
		// Deals the digits again on every call, even with an unchanged flag; false puts them back
		// in order.
		layoutDigits();
	}

	/** 设置键盘类型（目前只有数字键盘） */
	public void setKeyboardType(KEYBOARD_TYPE type) {
		this.keyboardType = type;
	}

	public int getScrollDistance() {
		return scrollDistance;
	}

	public void setScrollDistance(int scrollDistance) {
		this.scrollDistance = scrollDistance;
	}

	/** 关闭键盘 */
	public void dismissKeyboard() {
		if (isShowing()) {
			dismiss();
		}
	}

	/** Four rows of three keys: 1-9, then done, 0 and delete. */
	private LinearLayout createContentView() {
		LinearLayout board = new LinearLayout(context);
		board.setOrientation(LinearLayout.VERTICAL);
		board.setBackgroundColor(Color.WHITE);
		for (int row = 0; row < 4; row++) {
			LinearLayout line = new LinearLayout(context);
			line.setOrientation(LinearLayout.HORIZONTAL);
			for (int col = 0; col < 3; col++) {
				Button key = createKey();
				if (row < 3) {
					// row * 3 + col fills slots 0 to 8 across the top three rows, so in order they
					// read 1 2 3, 4 5 6, 7 8 9.
					digitKeys[row * 3 + col] = key;
				} else if (col == 0) {
					key.setTag(doneTag);
					key.setText("完成");
				} else if (col == 1) {
					// Slot 9 sits in the middle of the last row and receives the tenth digit, 0
					// when not shuffled.
					digitKeys[9] = key;
				} else {
					key.setTag(deleteTag);
					key.setText("删除");
				}
				// Zero width with weight 1 gives three equal columns; each row likewise takes a
				// quarter of boardHeight.
				LinearLayout.LayoutParams keyLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				keyLp.setMargins(2, 2, 2, 2);
				line.addView(key, keyLp);
			}
			board.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}
		return board;
	}

	@SuppressWarnings("deprecation")
	private Button createKey() {
		Button key = new Button(context);
		key.setGravity(Gravity.CENTER);
		key.setPadding(0, 0, 0, 0);
		key.setTextColor(Color.BLACK);
		key.setBackgroundDrawable(new ButtonStateDrawable(new int[] {
				0xFFE1E0E3, 0xFFEBE6EA, 0xFFFBFAFC }, new int[] {
				0xFFDFDFDF, 0xFFDEDEDE }, new int[] {
				0xFFE1E0E3, 0xFFEBE6EA, 0xFFFBFAFC }, new int[] {
				0xFF90B2B5, 0xFFB8D2DF, 0xFFDEE3F3 }));
		key.setOnClickListener(this);
		return key;
	}

	/** 排列数字键：顺序为 1-9、0，乱序时随机 */
	private void layoutDigits() {
		List<String> digits = new ArrayList<String>();
		for (int i = 1; i <= 10; i++) {
			// i % 10 yields 1 to 9 and then 0 for i = 10, which matches the slot order above.
			digits.add(String.valueOf(i % 10));
		}
		if (randomLayout) {
			Collections.shuffle(digits, new SecureRandom());
		}
		for (int i = 0; i < digitKeys.length; i++) {
			digitKeys[i].setText(digits.get(i));
			// The tag equals the text, so onClick passes on exactly the digit the key shows.
			digitKeys[i].setTag(digits.get(i));
		}
	}

	@Override
	public void onClick(View key) {
		// Every key gets a tag, the commands at build time and the digits in layoutDigits, so this
		// never reads a null tag.
		String tag = key.getTag().toString();
		if (doneTag.equals(tag)) {
			dismissKeyboard();
		} else if (inputPassword != null) {
			if (deleteTag.equals(tag)) {
				inputPassword.deleteOneInfo();
			} else {
				inputPassword.addOneInfo(tag);
			}
		}
	}
}
