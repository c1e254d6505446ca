/*
 * Paints each plot zone's values as boxes: a front rectangle plus a top parallelogram and a right
 * side face, offset up and to the right by SHADOW_RECT. drawContent walks every zone and reads the
 * Li on each value element. A positive height draws all three faces, zero height draws only the
 * top face, and negative heights are skipped. mTopColor and mSideColor are fields shared across
 * bars and calls, so their colors carry from one box to the next.
 */
package com.zalnolia.emp.chart.atom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;

import com.zalnolia.emp.chart.chartrela.ColumnPlotZone;
import com.zalnolia.emp.chart.chartrela.Progid;
import com.zalnolia.emp.tool.Utils;

import java.util.List;

import org.w3c.dom.Element;

public class ULCubePlot extends ColumnPlotZone {

	private ULCubePlot mCurrentCubePlot = null;
	private Li mCurrentLi = null;
	private Paint mPaint = null;
	private Path mPath = null;
	private final int SHADOW_RECT = Utils.defaultToScreen(5);
	private LinearGradient mShader = null;
	/**
	 * The face colors keep these initial values until a bar with a Progid overwrites them; a bar
	 * without a Progid paints its faces with whatever an earlier bar left here.
	 */
	private int mTopColor = 0xff00ff00;
	private int mSideColor = 0xff5a5aff;
	
	public ULCubePlot(Context context) {
		super(context);
		
		mPaint = new Paint();
		mPath = new Path();
		
		mPaint.setAntiAlias(true);
	}

	@Override
	public void drawElement(Rect parentRect, List<Element> xmlList) {
		super.drawElement(parentRect, xmlList);
		postInvalidate();
	}

	@Override
	public void drawContent(Canvas canvas) {
		for (int i = 0; i < getPlotZoneList().size(); i++) {
			mCurrentCubePlot = (ULCubePlot) getPlotZoneList().get(i);
			if (mCurrentCubePlot.getValueList() != null) {
				int len = mCurrentCubePlot.getValueList().getLength();
				for (int j = 0; j < len; j++) {
					Element value = (Element) mCurrentCubePlot.getValueList().item(j);
					mCurrentLi = (Li) value.getUserData("user_data_view");
					// 绘制
					if (mCurrentLi.getLiHeight() > 0) {
						int left = (int) (mCurrentLi.getLiX()
								- (mCurrentLi.getLiWidth() >> 1) + getStartX() + getXOffset());
						int top = (int) (mCurrentLi.getLiY() + getStartY() + getYOffset());
						int right = left + mCurrentLi.getLiWidth();
						int bottom = top + mCurrentLi.getLiHeight();

						Progid progid = mCurrentLi.getProgid();
						if (progid != null) {
							int startColor = progid.getStartColor();
							int endColor = progid.getEndColor();
							int type = progid.getGradientType();
							int alpha = (int) (progid.getAlpha() * 255.0f);

							// The Progid start and end colors, or the Li's color where either
							// equals 0xFFFFFF, become both the gradient ends and the top and side
							// face colors.
							mTopColor = startColor == 0xFFFFFF ? mCurrentLi
									.getLiColor() : startColor;
							mSideColor = endColor == 0xFFFFFF ? mCurrentLi
									.getLiColor() : endColor;

							if (type != 1) {
								mShader = new LinearGradient(left, top, left,
										bottom, mTopColor, mSideColor,
										Shader.TileMode.MIRROR);
							} else {
								mShader = new LinearGradient(left, 0, right, 0,
										mTopColor, mSideColor, Shader.TileMode.MIRROR);
							}
							mPaint.setShader(mShader);
							mPaint.setAlpha(alpha);
						} else {
							mPaint.setColor(mCurrentLi.getLiColor());
						}
						canvas.drawRect(left, top, right, bottom, mPaint);
						// Resets the Paint so the face paths below are drawn in solid colors,
						// without the front gradient or its alpha.
						mPaint.reset();
						
						// 绘制立方体
						mPath.reset();
						// Top face: with left 70, top 100, width 20 and SHADOW_RECT 5, the corners
						// are (70,100), (75,95), (95,95) and (90,100).
						mPath.moveTo(left, top);
						mPath.lineTo(left + SHADOW_RECT, top - SHADOW_RECT);
						mPath.lineTo(left + SHADOW_RECT + mCurrentLi.getLiWidth(),
								top - SHADOW_RECT);
						mPath.lineTo(left + mCurrentLi.getLiWidth(), top);
						mPath.close();
						mPaint.setColor(mTopColor);
						canvas.drawPath(mPath, mPaint);
						
						mPath.reset();
						// The side face joins the front's right edge to a copy of it shifted by
						// SHADOW_RECT, from top to bottom.
						mPath.moveTo(left + mCurrentLi.getLiWidth(), top);
						mPath.lineTo(left + SHADOW_RECT + mCurrentLi.getLiWidth(),
								top - SHADOW_RECT);
						mPath.lineTo(left + SHADOW_RECT + mCurrentLi.getLiWidth(),
								bottom - SHADOW_RECT);
						mPath.lineTo(left + mCurrentLi.getLiWidth(), bottom);
						mPath.close();
						mPaint.setColor(mSideColor);
						canvas.drawPath(mPath, mPaint);
					} else if (mCurrentLi.getLiHeight() == 0) {
						int left = (int) (mCurrentLi.getLiX()
								- (mCurrentLi.getLiWidth() >> 1) + getStartX() + getXOffset());
						int top = (int) (mCurrentLi.getLiY() + getStartY() + getYOffset());
						
						mPath.reset();
						mPath.moveTo(left, top);
						mPath.lineTo(left + SHADOW_RECT, top - SHADOW_RECT);
						mPath.lineTo(left + SHADOW_RECT + mCurrentLi.getLiWidth(),
								top - SHADOW_RECT);
						mPath.lineTo(left + mCurrentLi.getLiWidth(), top);
						mPath.close();
						mPaint.setColor(mTopColor);
						canvas.drawPath(mPath, mPaint);
					}
				}
			}
		}
	}
}
