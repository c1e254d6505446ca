/*
 * Draws y-axis labels right-aligned against the view's right edge, stacking them upward from the
 * bottom with the last value lowest, and records each scale's total label height.
 */
package com.zalnolia.emp.chart.atom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.zalnolia.emp.chart.chartrela.Scale;

import java.util.List;

import org.w3c.dom.Element;

/**
 *自定义纵坐标
 * 
 */
public class ULYscale extends Scale {

	private ULYscale mCurrentYScale = null;

	private int mYOffset = 0;

	private int mTotalHeight = 0;

	private float mStartY = 0;

	public void setTotalHeight(int mTotalHeight) {
		this.mTotalHeight = mTotalHeight;
	}

	public int getTotalHeight() {
		return mTotalHeight;
	}

	/**
	 * Adds to the current start instead of replacing it, as ULXscale.setStartX does.
	 */
	public void setStartY(float mStartY) {
		this.mStartY += mStartY;
	}

	public int getYOffset() {
		return mYOffset;
	}

	public void setYOffset(int mYOffset) {
		this.mYOffset = mYOffset;
	}

	public ULYscale(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getScaleList() == null) {
			return;
		}
		for (int i = 0; i < getScaleList().size(); i++) {
			mCurrentYScale = (ULYscale) getScaleList().get(i);
			if (mCurrentYScale.getValues() == null) {
				continue;
			}
			int number = mCurrentYScale.getValues().getLength();
			for (int j = number - 1; j >= 0; j--) {
				String text = mCurrentYScale.getValues().item(j)
						.getTextContent();
				float xLength = mCurrentYScale.getPaint().measureText(text);
				float x = getWidth() - xLength;
				// Each row is getMarginTop() plus the text height; with view height 300, text 20
				// and margin 30 the last label's baseline is 288 and each earlier label sits 50
				// higher, before mStartY and mYOffset are added.
				float y = (float) (getHeight()+mStartY-mCurrentYScale.getTextHeight()*0.6f-(number-j-1)*(mCurrentYScale.getMarginTop()+mCurrentYScale.getTextHeight())+mYOffset);
				canvas.drawText(text, x, y, mCurrentYScale.getPaint());
			}
		}
	}

	/**
	 * 绘制元素
	 */
	@Override
	public void drawElement(Rect mSelfRect, List<Element> layoutElement) {
		super.drawElement(mSelfRect, layoutElement);
		for (int i = 0; i < getScaleList().size(); i++) {
			mCurrentYScale = (ULYscale) getScaleList().get(i);
			// Total height is label count times row height, e.g. 5 labels with those numbers give
			// 250.
			mCurrentYScale.setTotalHeight((int) (mCurrentYScale.getValues().getLength()*(mCurrentYScale.getMarginTop()+mCurrentYScale.getTextHeight())));
		}
		postInvalidate();
	}

}
