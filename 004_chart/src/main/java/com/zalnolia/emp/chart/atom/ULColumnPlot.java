/*
 * Paints each plot zone's values as a filled rectangle with an oval cap on its top edge.
 * drawContent walks every zone and reads the Li on each value element. It fills the rectangle with
 * a Progid gradient or, without one, a fixed three-stop horizontal gradient whose middle stop is
 * the Li's color, and then draws the cap in a solid color.
 */
package com.zalnolia.emp.chart.atom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.zalnolia.emp.chart.chartrela.ColumnPlotZone;
import com.zalnolia.emp.chart.chartrela.Progid;
import com.zalnolia.emp.tool.Utils;

import java.util.List;

import org.w3c.dom.Element;

public class ULColumnPlot extends ColumnPlotZone {

	private ULColumnPlot mCurrentColumnPlot = null;
	private Li mCurrentLi = null;
	private Paint mPaint = null;
	private LinearGradient mShader = null;
	private RectF mRectF = null;
	private final int TOP_RECT = Utils.defaultToScreen(5);
	
	public ULColumnPlot(Context context) {
		super(context);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mRectF = new RectF();
	}

	@Override
	public void drawElement(Rect parentRect, List<Element> xmlList) {
		super.drawElement(parentRect, xmlList);
		postInvalidate();
	}

	@Override
	public void drawContent(Canvas canvas) {
		for (int i = 0; i < getPlotZoneList().size(); i++) {
			mCurrentColumnPlot = (ULColumnPlot) getPlotZoneList().get(i);
			if (mCurrentColumnPlot.getValueList() != null) {
				int len = mCurrentColumnPlot.getValueList().getLength();
				for (int j = 0; j < len; j++) {
					Element value = (Element) mCurrentColumnPlot
							.getValueList().item(j);
					mCurrentLi = (Li) value
							.getUserData("user_data_view");
					// 绘制
					if (mCurrentLi.getLiHeight() >= 0) {
						int left = (int) (mCurrentLi.getLiX()
								- (mCurrentLi.getLiWidth() >> 1) + getStartX() + getXOffset());
						int top = (int) (mCurrentLi.getLiY() + getStartY() + getYOffset());
						int right = left + mCurrentLi.getLiWidth();
						int bottom = top + mCurrentLi.getLiHeight();

						int capColor = mCurrentLi.getLiColor();
						Progid progid = mCurrentLi.getProgid();
						if (progid != null) {
							int startColor = progid.getStartColor();
							int endColor = progid.getEndColor();
							int type = progid.getGradientType();
							int alpha = (int) (progid.getAlpha() * 255.0f);

							// A start or end color equal to 0xFFFFFF falls back to the Li's color;
							// type 1 then runs the gradient left to right, any other type top to
							// bottom.
							startColor = startColor == 0xFFFFFF ? mCurrentLi
									.getLiColor() : startColor;
							endColor = endColor == 0xFFFFFF ? mCurrentLi
									.getLiColor() : endColor;

							if (type != 1) {
								mShader = new LinearGradient(left, top, left,
										bottom, startColor, endColor,
										Shader.TileMode.MIRROR);
							} else {
								mShader = new LinearGradient(left, 0, right, 0,
										startColor, endColor, Shader.TileMode.MIRROR);
								// Uses the start color for the oval cap drawn
								// below so it matches the left edge of a horizontal gradient.
								capColor = startColor;
							}
							mPaint.setShader(mShader);
							mPaint.setAlpha(alpha);
						} else {
							// Writes the Li's color into the shared middle stop of mColors, so the
							// array keeps the last such column's color between calls.
							mColors[1] = mCurrentLi.getLiColor();
							mShader = new LinearGradient(left, 0, right, 0,
									mColors, mColorPositions, Shader.TileMode.MIRROR);
							mPaint.setShader(mShader);
						}
						canvas.drawRect(left, top, right, bottom, mPaint);
						// Drops the shader so the cap is a solid color: the Li's color, unless the
						// horizontal-gradient branch chose the start color.
						mPaint.setShader(null);
						mPaint.setColor(capColor);
						// A column with height keeps the cap centered on its top edge: with top
						// 100 and TOP_RECT 5 the oval spans 95 to 105. A zero-height column puts
						// the whole cap above, from 90 to 100.
						if (mCurrentLi.getLiHeight() > 0) {
							mRectF.set(left, top - TOP_RECT, right, top
									+ TOP_RECT);
						} else {
							mRectF.set(left, top - TOP_RECT * 2, right, top);
						}
						canvas.drawOval(mRectF, mPaint);
						mPaint.reset();
					}
				}
			}
		}
	}

	private int[] mColors = { 0xff404a4e, 0xffffffff, 0xffffff00 };
	private float[] mColorPositions = { 0.1f, 0.2f, 0.9f };
}
