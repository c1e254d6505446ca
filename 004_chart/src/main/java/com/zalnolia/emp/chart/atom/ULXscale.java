/*
 * Draws x-axis labels, each centered in a column whose width is getMarginTop(), and, when linked
 * to a plot zone, a triangular marker the user drags along the axis. Touch events move the marker,
 * calling the plot zone's alignPlotZoneX while dragging and stickPlotZoneX on release. onDraw then
 * passes the clamped marker position to the plot zone through setBlockLineLocation and asks it to
 * redraw, so the scale drives the plot's highlight.
 */
package com.zalnolia.emp.chart.atom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zalnolia.emp.chart.chartrela.PlotZone;
import com.zalnolia.emp.chart.chartrela.Scale;

import java.util.List;

import org.w3c.dom.Element;

/**
 * 自定义横坐标
 * 
 */
public class ULXscale extends Scale {

	private ULXscale mCurrentXScale = null;

	private int mXOffset = 0;

	private int mTotalWidth = 0;

	private PlotZone mPlotZone = null;

	private Paint mArrowPaint = null;

	private Path mArrowPath = null;

	/**
	 * oldX is the ACTION_DOWN x, offset the drag distance from it, and mArrowLocation the marker's
	 * base position; the marker is drawn at their sum.
	 */
	private float mStartX = 0;
	private float oldX = 0;
	private float mArrowLocation = 0;
	private float offset = 0;

	public void setTotalWidth(int mTotalWidth) {
		this.mTotalWidth = mTotalWidth;
	}

	public int getTotalWidth() {
		return mTotalWidth;
	}

	/**
	 * Adds to the current start instead of replacing it, so repeated calls accumulate.
	 */
	public void setStartX(float mStartX) {
		this.mStartX += mStartX;
	}

	public int getXOffset() {
		return mXOffset;
	}

	public void setXOffset(int mXOffset) {
		this.mXOffset = mXOffset;
	}

	public void setPlotZone(PlotZone mPlotZone) {
		this.mPlotZone = mPlotZone;
	}

	public void setArrowLocation(float mArrowLocation) {
		this.mArrowLocation = mArrowLocation;
	}

	public ULXscale(Context context) {
		super(context);
		mArrowPaint = new Paint();
		mArrowPaint.setAntiAlias(true);
		mArrowPaint.setStyle(Paint.Style.FILL);
		mArrowPaint.setColor(PlotZone.COLOR_BLOCK);
		mArrowPath = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getScaleList() != null) {
			for (int i = 0; i < getScaleList().size(); i++) {
				mCurrentXScale = (ULXscale) getScaleList().get(i);
				if (mCurrentXScale.getValues() == null) {
					continue;
				}
				int number = mCurrentXScale.getValues().getLength();
				for (int j = 0; j < number; j++) {
					String text = mCurrentXScale.getValues().item(j)
							.getTextContent();
					float xLength = mCurrentXScale.getPaint().measureText(text);
					// Same centering as the plot points: column 2 with margin 40 and a 20-wide
					// label starts at 90, plus mStartX and mXOffset.
					float x = mStartX
							+ j * mCurrentXScale.getMarginTop() + (mCurrentXScale
									.getMarginTop() >> 1) - (xLength / 2)
							+ mXOffset;
					// Baseline sits at three quarters of the text height.
					float y = (float) (mCurrentXScale.getTextHeight() * 0.75);
					canvas.drawText(text, x, y, mCurrentXScale.getPaint());
				}
			}
		}
		if (mPlotZone != null) {
			// 画出线的位置随着手指移动而移动
			float preX = mArrowLocation + offset;
			// Clamped so the marker's apex stays within the view; the base reaches half the view
			// height to each side.
			preX = Math.max(0, preX);
			preX = Math.min(preX, getWidth());
			mArrowPath.moveTo(preX, 0);
			mArrowPath.lineTo(preX + (getHeight() >> 1), getHeight());
			mArrowPath.lineTo(preX - (getHeight() >> 1), getHeight());
			mArrowPath.close();
			canvas.drawPath(mArrowPath, mArrowPaint);
			// The path is reset after drawing so the next frame does not add a second triangle.
			mArrowPath.reset();
			mPlotZone.setBlockLineLocation(preX);
			mPlotZone.postInvalidate();
		}
	}

	/**
	 * 绘制元素
	 */
	@Override
	public void drawElement(Rect mSelfRect, List<Element> layoutElement) {
		super.drawElement(mSelfRect, layoutElement);
		for (int i = 0; i < getScaleList().size(); i++) {
			mCurrentXScale = (ULXscale) getScaleList().get(i);
			// Total width is label count times column width, e.g. 12 labels at 40 give 480.
			mCurrentXScale.setTotalWidth(mCurrentXScale.getValues().getLength()
					* mCurrentXScale.getMarginTop());
		}
		postInvalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mPlotZone != null) {
			ViewGroup vg = (ViewGroup) this.getParent();
			if (vg == null)
				return super.onInterceptTouchEvent(ev);
			// During a drag the parent is asked not to intercept, so a scrolling container cannot
			// take over the horizontal drag.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				vg.requestDisallowInterceptTouchEvent(true);
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				vg.requestDisallowInterceptTouchEvent(false);
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPlotZone != null) {
			int action = event.getAction();
			float currentX = 0;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				oldX = event.getX();
				mArrowLocation = oldX;
				break;
			case MotionEvent.ACTION_MOVE:
				currentX = event.getX();
				// offset is measured from the down point, so mArrowLocation plus offset equals the
				// current finger x.
				offset = currentX - oldX;
				mPlotZone.alignPlotZoneX(currentX);
				break;
			case MotionEvent.ACTION_UP:
				// On release the marker goes to the finger and the offset is cleared;
				// stickPlotZoneX may then move the arrow of the plot zone's x scale to the nearest
				// point.
				mArrowLocation = event.getX();
				offset = 0;
				mPlotZone.stickPlotZoneX(mArrowLocation);
				break;
			}
			postInvalidate();
			// All events are consumed while a plot zone is linked.
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

}
