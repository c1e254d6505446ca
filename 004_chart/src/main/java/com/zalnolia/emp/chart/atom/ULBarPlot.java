/*
 * Paints each plot zone's values as flat rectangles. drawElement lets the parent lay out the XML
 * and then requests a redraw; drawContent walks every zone in getPlotZoneList, reads the Li stored
 * on each value element and fills its rectangle with a Progid gradient or the Li's plain color,
 * reusing one Paint for all bars.
 */
package com.zalnolia.emp.chart.atom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import com.zalnolia.emp.chart.chartrela.ColumnPlotZone;
import com.zalnolia.emp.chart.chartrela.Progid;

import java.util.List;

import org.w3c.dom.Element;

public class ULBarPlot extends ColumnPlotZone {

	private ULBarPlot mCurrentBarPlot = null;
	private Li mCurrentLi = null;
	private Paint mPaint = null;
	private LinearGradient mShader = null;
	
	public ULBarPlot(Context context) {
		super(context);

		mPaint = new Paint();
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
			// Every entry of getPlotZoneList is cast to ULBarPlot, so a zone of any other type
			// throws ClassCastException.
			mCurrentBarPlot = (ULBarPlot) getPlotZoneList().get(i);
			if (mCurrentBarPlot.getValueList() != null) {
				int len = mCurrentBarPlot.getValueList().getLength();
				for (int j = 0; j < len; j++) {
					Element value = (Element) mCurrentBarPlot.getValueList()
							.item(j);
					mCurrentLi = (Li) value
							.getUserData("user_data_view");
					// 绘制
					if (mCurrentLi.getLiHeight() > 0) {
						// Centers the bar on the Li's x: with x 50, width 20, start x 30 and
						// offset 0, left is 50 - 10 + 30 = 70 and right is 90.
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
							// The Progid alpha is a fraction scaled to 0–255 and truncated, so 0.5
							// gives 127.
							int alpha = (int) (progid.getAlpha() * 255.0f);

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
							}
							mPaint.setShader(mShader);
							mPaint.setAlpha(alpha);
						} else {
							mPaint.setColor(mCurrentLi.getLiColor());
						}
						canvas.drawRect(left, top, right, bottom, mPaint);
						// Clears the shader and alpha so a following bar without a Progid is not
						// painted with this bar's gradient.
						mPaint.reset();
					}
				}
			}
		}
	}
}
