/*
 * Holds one chart rectangle's drawing data, namely its position, width, height, fill colour,
 * shader and Progid, for other chart code to set and read; it lays itself out with PlotEmptyLayout
 * and leaves touch handling to Div.
 */
package com.zalnolia.emp.chart.atom;

import android.content.Context;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.zalnolia.emp.chart.chartrela.Progid;
import com.zalnolia.emp.chart.layout.PlotEmptyLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.atom.Div;

public class Li extends Div {
	/** x轴坐标 */
	private int mLiX = 0;
	/** y轴坐标 */
	private int mLiY = 0;
	/** 矩形宽度 */
	private int mLiWidth = 0;
	/** 矩形高度 */
	private int mLiHeight = 0;
	/** 填充颜色 */
	private int mLiColor = 0;
	/** 渐变色 */
	private Shader mLiShader = null;
	/** 拓展渐变色 */
	private Progid mLiProgid = null;

	public Li(Context pContext) {
		super(pContext);
	}

	public int getLiX() {
		return mLiX;
	}

	public void setLiX(int liX) {
		mLiX = liX;
	}

	public int getLiY() {
		return mLiY;
	}

	public void setLiY(int liY) {
		mLiY = liY;
	}

	public int getLiWidth() {
		return mLiWidth;
	}

	public void setLiWidth(int liWidth) {
		mLiWidth = liWidth;
	}

	public int getLiHeight() {
		return mLiHeight;
	}

	public void setLiHeight(int liHeight) {
		mLiHeight = liHeight;
	}

	public int getLiColor() {
		return mLiColor;
	}

	public void setLiColor(int liColor) {
		mLiColor = liColor;
	}

	public Shader getLiShader() {
		return mLiShader;
	}

	public void setLiShader(Shader liShader) {
		mLiShader = liShader;
	}

	public Progid getProgid() {
		return mLiProgid;
	}

	public void setLiProgid(Progid liProgid) {
		mLiProgid = liProgid;
	}

	/**
	 * The string form is parsed through Progid.createProgid, while the overload above stores a
	 * ready Progid as given.
	 */
	public void setLiProgid(String progid) {
		mLiProgid = Progid.createProgid(progid);
	}

	public Layout onBuildLayout() {
		// This is the same empty layout that InputCake gives to every slice after the first in a
		// run.
		return new PlotEmptyLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Delegates unchanged to Div's touch handling.
		return super.onTouchEvent(event);
	}

}
