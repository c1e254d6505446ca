/*
 * A single shared popup with year, month and day wheels under a bar holding confirm and cancel
 * buttons. It picks a date and writes it into a bound TextView. getInstance builds the board once,
 * and init creates the views before applying the default yyyyMMdd output format and today's date,
 * which fills the wheels. Callers bind a target view and set a date, either directly or from a
 * string whose pattern also becomes the output format. Scrolling the year or month wheel resizes
 * the day wheel. Confirm formats the selection into the target, and either button dismisses the
 * board and reports its tag to the result listener.
 */
package com.zalnolia.emp.gui.atom.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolia.emp.ButtonStateDrawable;
import com.zalnolia.emp.NumericWheelAdapter;
import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.tool.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateInputBoard extends PopupWindow implements android.view.View.OnClickListener, OnWheelScrollListener {

	/**
	 * The single shared board. Later getInstance calls ignore their context and return the first
	 * board.
	 */
	private static DateInputBoard instance = null;
	private Context context = null;
	private final int screenWidth = Screen.mWidth;
	
	/**
	 * Density factor. For example, Screen.mDpi 400 gives 2.0, and the board is then 400 px high.
	 */
	private static final float scale = (float) Screen.mDpi / 200; // 屏幕密度调整系数
	private final int boardHeight = (int) (200 * scale); // 键盘高度
	/**
	 * Each of the three wheels is a third of the screen width, using integer division; 1080 gives
	 * 360.
	 */
	private final int wheelWidth = screenWidth / 3; // 滚轮宽度
	
	public final String confirmTag = "confirm"; // 确定按钮的tag
	public final String cancelTag = "cancel"; // 取消按钮的tag
	
	private final String yearTag = "year";
	private final String monthTag = "month";
	private final String dayTag = "day";
	/**
	 * Fixed pattern that commitSelection uses to assemble the wheel values. It is also the initial
	 * output format.
	 */
	private final String dateFormatPattern = "yyyyMMdd"; // 默认格式

	private int mode = 0; // 按钮有无的模式
	private TextView targetView = null; // 绑定的view
	private SimpleDateFormat outputFormat = null; // 输出的字符串形式
	/**
	 * Starts non-null, and init passes a different Date object, so setDate fills the wheels on
	 * construction.
	 */
	private Date selectedDate = new Date(); // 选择的天

	private OnResultListener resultListener; // 返回按钮时间回调

	private Calendar calendar = null; // 历法处理类
	
	private WheelView yearWheel = null; // 年份滚轮
	private WheelView monthWheel = null; // 月份滚轮
	private WheelView dayWheel = null; // 日期滚轮

	private NumericWheelAdapter yearAdapter = null;
	private NumericWheelAdapter monthAdapter = null;
	private NumericWheelAdapter dayAdapter = null;

	public static DateInputBoard getInstance(Context context) {
		if (instance == null) {
			instance = new DateInputBoard(context);
		}
		return instance;
	}

	private DateInputBoard(Context context) {
		super(context);
		this.context = context;
		init(this.context);
	}

	@SuppressWarnings("deprecation")
	private void init(Context context) {

		this.setBackgroundDrawable(new ColorDrawable());
		// Not focusable, so the popup does not take input focus from the window beneath it.
		this.setFocusable(false);
		// The content view must come first, because setDate calls updateWheels, which uses the
		// wheels and adapters created here.
		this.setContentView(createContentView(context));
		this.setWidth(screenWidth);
		this.setHeight(boardHeight);
		this.setAnimationStyle(android.R.style.Animation_InputMethod);
		this.setDateFormat(new SimpleDateFormat(dateFormatPattern));
		this.setDate(new Date());
		
	}

	/** 关闭输入板 */
	public void dismissBoard() {
		// Acts on the shared instance, which is this board, and dismisses it only when it is
		// showing.
		if (instance != null) {
			if (instance.isShowing()) {
				instance.dismiss();
			}
		}
	}

	/** @param string 第一个参数是日期
	 * 				 第二个参数是格式 */
	public void setDateFromString(String string, String pattern) {
		// The string is parsed first. The pattern becomes the output format and the date is
		// applied only if parsing succeeds. With pattern yyyy-MM-dd, a later confirm writes back
		// with dashes. When parsing fails, the error is logged and nothing changes.
		SimpleDateFormat inputFormat = null;
		Date date = null;
		try {
			inputFormat = new SimpleDateFormat(pattern,Locale.CHINA);
			date = inputFormat.parse(string);
			setDateFormat(inputFormat);
			setDate(date);
		} catch (ParseException e) {
			Utils.printException(e);
		}
	}

	/** @param date 第一个参数是日期 */
	public void setDate(Date date) {
		// Refreshes only for a different Date object, compared by reference. Passing the same
		// instance again leaves the wheels as they are.
		if (selectedDate != null && selectedDate != date) {
			selectedDate = date;
			updateWheels(selectedDate);
		}
	}

	/** @param dateFormat 第一个参数是格式器 */
	public void setDateFormat(SimpleDateFormat dateFormat) {
		// A null format is ignored, and the previous output format stays.
		if (dateFormat != null && outputFormat != dateFormat) {
			outputFormat = dateFormat;
		}
	}

	/** 设置自绑定的view */
	public void setTargetView(TextView targetView) {
		this.targetView = targetView;
	}

	/** 更新数据 */
	private void updateWheels(Date initDate) {
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		calendar.clear();
		// Set to the first of the date's month to read its length. The Date getters return the
		// year minus 1900 and a zero-based month.
		calendar.set(initDate.getYear() + 1900, initDate.getMonth(), 1);
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The year range spans 500 years either side of the date's year Y. Index 0 is Y-500, so
		// index 500, set below, is Y itself.
		yearAdapter.setMinValue(initDate.getYear() + 1900 - 500);
		yearAdapter.setMaxValue(initDate.getYear() + 1900 + 500);
		dayAdapter.setMinValue(1);
		dayAdapter.setMaxValue(maxDays);

		yearWheel.setAdapter(yearAdapter);
		monthWheel.setAdapter(monthAdapter);
		dayWheel.setAdapter(dayAdapter);
		yearWheel.setCurrentItem(500);
		// The zero-based month is the index into the 1..12 adapter, and the day index is the day
		// of the month minus 1.
		monthWheel.setCurrentItem(initDate.getMonth());
		dayWheel.setCurrentItem(initDate.getDate() - 1);

	}

	/** 创造说有的view */
	@SuppressWarnings("deprecation")
	private LinearLayout createContentView(Context context) {

		// 基本底板
		LinearLayout baseContent = new LinearLayout(context);
		baseContent.setBackgroundColor(Color.WHITE);
		baseContent.setGravity(Gravity.TOP);
		baseContent.setLayoutParams(new LinearLayout.LayoutParams(
				screenWidth, boardHeight));
		baseContent.setOrientation(LinearLayout.VERTICAL);
		// 选项按钮框
		RelativeLayout selectorBar = new RelativeLayout(context);
		// The bar is a quarter of the board height (>>2); a 400 px board gives a 100 px bar.
		selectorBar.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				boardHeight >> 2));
		selectorBar.setGravity(Gravity.CENTER);
		GradientDrawable line = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
						0xFF000000, 0xFFDDDDDD });
		GradientDrawable surface = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
						0xFF7E9DE2, 0xFF96B7F8 });
		LayerDrawable layer = new LayerDrawable(new Drawable[] { line, surface });
		// Insets the light surface by 2 px on every side, so the dark gradient shows as a 2 px
		// border.
		layer.setLayerInset(1, 2, 2, 2, 2);
		selectorBar.setBackgroundDrawable(layer);
		// 确定按钮
		RelativeLayout.LayoutParams confirmBtnLp = new RelativeLayout.LayoutParams(
				screenWidth >> 2, (boardHeight >> 2) - 4);
		confirmBtnLp.alignWithParent = true;
		// A right margin covering the rest of the bar pins the confirm button at the left edge.
		// The cancel button below mirrors this to the right edge.
		confirmBtnLp.setMargins(2, 2, screenWidth - 2 - (screenWidth >> 2), 2);
		Button confirmBtn = new Button(context);
		confirmBtn.setLayoutParams(confirmBtnLp);
		confirmBtn.setGravity(Gravity.CENTER);
		confirmBtn.setPadding(0, 0, 0, 0);
		confirmBtn.setTextColor(Color.BLACK);
		confirmBtn.setBackgroundDrawable(new ButtonStateDrawable(new int[] {
				0xFFE1E0E3, 0xFFEBE6EA, 0xFFFBFAFC }, new int[] {
				0xFFDFDFDF, 0xFFDEDEDE }, new int[] {
				0xFFE1E0E3, 0xFFEBE6EA, 0xFFFBFAFC }, new int[] {
				0xFF90B2B5, 0xFFB8D2DF, 0xFFDEE3F3 }));
		confirmBtn.setTag(confirmTag);
		confirmBtn.setText("确定");
		confirmBtn.setOnClickListener(this);
		// 取消按钮
		RelativeLayout.LayoutParams cancelBtnLp = new RelativeLayout.LayoutParams(
				screenWidth >> 2, (boardHeight >> 2) - 4);
		cancelBtnLp.alignWithParent = true;
		cancelBtnLp.setMargins(screenWidth - 2 - (screenWidth >> 2), 2, 2, 2);
		Button cancelBtn = new Button(context);
		cancelBtn.setLayoutParams(cancelBtnLp);
		cancelBtn.setGravity(Gravity.CENTER);
		cancelBtn.setPadding(0, 0, 0, 0);
		cancelBtn.setTextColor(Color.BLACK);
		cancelBtn.setBackgroundDrawable(new ButtonStateDrawable(new int[] {
				0xFFE1E0E3, 0xFFEBE6EA, 0xFFFBFAFC }, new int[] {
				0xFFDFDFDF, 0xFFDEDEDE }, new int[] {
				0xFFE1E0E3, 0xFFEBE6EA, 0xFFFBFAFC }, new int[] {
				0xFF90B2B5, 0xFFB8D2DF, 0xFFDEE3F3 }));
		cancelBtn.setTag(cancelTag);
		cancelBtn.setText("取消");
		cancelBtn.setOnClickListener(this);

		selectorBar.addView(confirmBtn);
		selectorBar.addView(cancelBtn);
		
		// 输入框合集
		LinearLayout wheelLayout = new LinearLayout(context);
		wheelLayout.setOrientation(LinearLayout.HORIZONTAL);
		// One LayoutParams object is shared by all three wheels.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				wheelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The year and day adapters start with their default range. updateWheels sets their real
		// bounds.
		yearAdapter = new NumericWheelAdapter();
		yearWheel = new WheelView(context);
		yearWheel.setLayoutParams(lp);
		yearWheel.setCyclic(true);
		yearWheel.setTag(yearTag);
		yearWheel.addScrollingListener(this);
		yearWheel.setAdapter(yearAdapter);

		// Month values are fixed at 1..12, so index = month - 1.
		monthAdapter = new NumericWheelAdapter(1, 12);
		monthWheel = new WheelView(context);
		monthWheel.setLayoutParams(lp);
		monthWheel.setCyclic(true);
		monthWheel.setTag(monthTag);
		monthWheel.addScrollingListener(this);
		monthWheel.setAdapter(monthAdapter);

		dayAdapter = new NumericWheelAdapter();
		dayWheel = new WheelView(context);
		dayWheel.setLayoutParams(lp);
		dayWheel.setCyclic(true);
		dayWheel.setTag(dayTag);
		dayWheel.addScrollingListener(this);
		dayWheel.setAdapter(dayAdapter);

		wheelLayout.addView(yearWheel);
		wheelLayout.addView(monthWheel);
		wheelLayout.addView(dayWheel);

		baseContent.addView(selectorBar);
		baseContent.addView(wheelLayout);

		return baseContent;
	}

	@Override
	public void onClick(View btnView) {
		// 条目 为选择或获取返回 NULL 故不用判断
		String blockType = btnView.getTag().toString();
		// 如果点击确定的话,更新当前绑定的view
		if (confirmTag.equals(blockType)) {
			commitSelection();
		}else if (cancelTag.equals(blockType)) {
		
		}
		// 收起键盘
		instance.dismiss();
		if (resultListener != null) {
			resultListener.onResult(btnView.getTag().toString());
		}
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		String tag = wheel.getTag().toString();
		// Only the year and month change how many days the month has.
		if (yearTag.equals(tag) || monthTag.equals(tag)) {
			updateDayWheel();
		} 
	}

	/** 日期轮子更新日期数据 */
	private void updateDayWheel() {
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		calendar.clear();
		// Reads the shown values from the adapters and converts the month to zero-based for
		// Calendar. For February of a leap year, maxDays is 29, and the day wheel then scrolls
		// with animation to its last day.
		int year = Integer.parseInt(yearAdapter.getItem(yearWheel.getCurrentItem()).toString());
		int month = Integer.parseInt(monthAdapter.getItem(monthWheel.getCurrentItem()).toString()) - 1;
		calendar.set(year, month, 1);
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		dayAdapter.setMinValue(1);
		dayAdapter.setMaxValue(maxDays);
		dayWheel.setAdapter(dayAdapter);
		dayWheel.setCurrentItem(maxDays - 1, true);
	}

	/** 设置view */
	private void commitSelection() {

		int year = Integer.parseInt(yearAdapter.getItem(yearWheel.getCurrentItem()).toString());
		int month = Integer.parseInt(monthAdapter.getItem(monthWheel.getCurrentItem()).toString());
		int day = Integer.parseInt(dayAdapter.getItem(dayWheel.getCurrentItem()).toString());
		// Zero-pads to yyyyMMdd; for example, month 3 and day 7 give the year followed by "0307".
		// The string is then parsed with the fixed pattern and formatted with outputFormat.
		String newDateStr = year + "" + (month < 10 ? "0" + month : month) + "" + (day < 10 ? "0" + day : day);
		SimpleDateFormat inputFormat = null;
		Date date = null;

		try {
			inputFormat = new SimpleDateFormat(dateFormatPattern,Locale.CHINA);
			date = inputFormat.parse(newDateStr);
			String ouputStr = outputFormat.format(date);
			if (targetView != null) {
				targetView.setText(ouputStr);
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/** @return int 第一个参数表示 输入板模式 */
	public int getMode() {
		return mode;
	}

	/** @param mode 第一个参数表示 输入板模式 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/** @param resultListener 结果返回得回调 */
	public void setResultListener(OnResultListener resultListener) {
		this.resultListener = resultListener;
	}

	/** 获取返回结果的回调函数基类 */
	public interface OnResultListener {
		/** @param tagStr 第一个参数表示方法执行后返回很显tag */
		public void onResult(String tagStr);

	}
	

}
