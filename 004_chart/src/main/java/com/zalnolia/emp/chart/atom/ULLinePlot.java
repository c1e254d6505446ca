/*
 * Lays out and draws line series, one ULLinePlot per series in the plot zone list, and answers
 * taps and horizontal drags on their points. drawElement reads each series' style attributes and
 * each value element's style, then stores a position, size and color on the Li kept as that
 * element's user_data_view. Each position comes from the value times getYRule() and a column slot
 * whose width is the x scale's getMarginTop(). drawContent, clickedPlotZone, alignPlotZoneX and
 * stickPlotZoneX walk the same lists and shift each position by getStartX()/getXOffset() and
 * getStartY()/getYOffset(), so drawing and hit-testing share one screen space. mAlignPlot is
 * shared by the two drag methods to remember which point of each series was last reported.
 */
package com.zalnolia.emp.chart.atom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.widget.Toast;

import com.zalnolia.emp.chart.chartrela.PlotZone;
import com.zalnolia.emp.chart.chartrela.Progid;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.tool.Utils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * 折线坐标系
 * 
 */
public class ULLinePlot extends PlotZone {

	/**
	 * Scratch reference to the series being handled; every loop reassigns it from
	 * getPlotZoneList() before use, so nothing depends on its value between calls.
	 */
	private ULLinePlot mCurrentLinePlot = null;

	/**
	 * Scratch reference to the Li of the current value element, reassigned from user_data_view on
	 * every iteration.
	 */
	private Li mCurrentPoint = null;

	private Paint mPaint = null;

	private Path mLinePath = null;

	private int mLineWidth = 0;

	private int mLineColor = 0;

	private Progid mProgid = null;

	/**
	 * Rebuilt for each series that has a progid on every drawContent pass, because its end points
	 * depend on that series' point positions.
	 */
	private LinearGradient mShader = null;

	/**
	 * 记录每个坐标系中value的位置,-1代表位置初始化
	 */
	private int[] mAlignPlot = null;

	public int getLineWidth() {
		return mLineWidth;
	}

	public void setLineWidth(int mLineWidth) {
		this.mLineWidth = mLineWidth;
	}

	public int getLineColor() {
		return mLineColor;
	}

	public void setLineColor(int mLineColor) {
		this.mLineColor = mLineColor;
	}

	public Progid getProgid() {
		return mProgid;
	}

	public void setProgid(Progid mProgid) {
		this.mProgid = mProgid;
	}

	public void setProgid(String progid) {
		mProgid = Progid.createProgid(progid);
	}

	/**
	 * The paint is created once and reused; drawContent resets it after each series, which is why
	 * anti-aliasing is turned on again there.
	 */
	public ULLinePlot(Context context) {
		super(context);
		mLinePath = new Path();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	/**
	 * 绘制元素
	 */
	@Override
	public void drawElement(Rect mSelfRect, List<Element> layoutElement) {
		// Series i is paired with layout element i, so the plot zone list must hold at least as
		// many ULLinePlot entries as layoutElement, or get(i) throws.
		super.drawElement(mSelfRect, layoutElement);
		for (int i = 0; i < layoutElement.size(); i++) {
			mCurrentLinePlot = (ULLinePlot) getPlotZoneList().get(i);
			Layout style = (Layout) layoutElement.get(i).getUserData(
					"user_data_style");
			// The width style becomes the stroke width, background-color the line color, and
			// filter the Progid used for the area fill.
			int lineWidth = Utils
					.defaultToScreen(style.getStyleByName("width"));
			int color = Color.parseColor(style
					.getStyleByName("background-color"));
			String progid = style.getStyleByName("filter");
			mCurrentLinePlot.setLineWidth(lineWidth);
			mCurrentLinePlot.setLineColor(color);
			mCurrentLinePlot.setProgid(progid);
			// Style is applied before this check, so a series without values still gets its width,
			// color and progid.
			if (mCurrentLinePlot.getValueList() == null) {
				continue;
			}
			int number = mCurrentLinePlot.getValueList().getLength();
			for (int j = 0; j < number; j++) {
				Element value = (Element) mCurrentLinePlot.getValueList()
						.item(j);
				mCurrentPoint = (Li) value.getUserData("user_data_view");
				Layout valueStyle = (Layout) value
						.getUserData("user_data_style");
				// Values with no style are skipped and keep whatever geometry their Li already
				// had.
				if (valueStyle != null) {
					int liColor = Color.parseColor(valueStyle
							.getStyleByName("background-color"));
					// Radius is half the smaller of width and height; doubling it below gives an
					// equal width and height, e.g. width 15 and height 10 give radius 5 and a 10
					// by 10 point.
					int liRadius = (Math.min(Utils.defaultToScreen(valueStyle
							.getStyleByName("width")), Utils
							.defaultToScreen(valueStyle
									.getStyleByName("height")))) >> 1;

					// Pixel height of the value: value 3.5 with getYRule() of 20 gives 70; the int
					// cast truncates the product.
					int valueLen = (int) (Float.parseFloat(value
							.getAttribute("value")) * getYRule());
					// 如果有坐标属性，则根据坐标属性绘制
					int number1 = j;
					// An xpoint attribute replaces the list position as the column index, so
					// points can skip or share columns.
					if (value.hasAttribute("xpoint")) {
						number1 = Integer.parseInt(value
								.getAttribute("xpoint"));
					}
					// 求取中心点
					int cX = number1
							* getXScale().getMarginTop() + (getXScale()
							.getMarginTop() >> 1);
					// The point is centered in its column, e.g. column 2 with margin 40 gives x
					// 100; y counts up from the rect's bottom, so a 300-high rect and a length of
					// 70 give 230. ULXscale centers its labels with the same formula.
					int cY = mSelfRect.height() - valueLen;
					mCurrentPoint.setLiX(cX);
					mCurrentPoint.setLiY(cY);
					mCurrentPoint.setLiWidth(liRadius << 1);
					mCurrentPoint.setLiHeight(liRadius << 1);
					mCurrentPoint.setLiColor(liColor);
				}
			}
		}
		// Requests a redraw so drawContent picks up the new positions.
		postInvalidate();
	}

	/**
	 * 绘制内容
	 */
	@Override
	public void drawContent(Canvas mCanvas) {
		// Each series is drawn in up to three passes: a gradient area when it has a progid, then
		// connecting lines, then point circles on top.
		for (int i = 0; i < getPlotZoneList().size(); i++) {
			mCurrentLinePlot = (ULLinePlot) getPlotZoneList().get(i);
			if (mCurrentLinePlot.getValueList() == null) {
				mPaint.reset();
				continue;
			}
			int number = mCurrentLinePlot.getValueList().getLength();
			Progid progid = mCurrentLinePlot.getProgid();
			if (progid != null) {

				// The fill path drops from the first point to the view's bottom edge, follows
				// every point, returns to the bottom and closes, enclosing the area under the
				// line.
				mLinePath.reset();
				// boundary holds first x, last x, then a min and a max of y; the two y entries
				// start at 0 and fold in each point's y.
				int[] boundary = { 0, 0, 0, 0 };
				for (int j = 0; j < number; j++) {
					Element value = (Element) mCurrentLinePlot.getValueList()
							.item(j);
					mCurrentPoint = (Li) value.getUserData("user_data_view");
					int startX = (int) (mCurrentPoint.getLiX() + getStartX() + getXOffset());
					int startY = (int) (mCurrentPoint.getLiY() + getStartY() + getYOffset());
					boundary[2] = Math.min(boundary[2], startY);
					boundary[3] = Math.max(boundary[3], startY);
					if (j == 0) {
						boundary[0] = startX;
						mLinePath.moveTo(startX, getHeight());
						mLinePath.lineTo(startX, startY);
					} else if (j == number - 1) {
						boundary[1] = startX;
						mLinePath.lineTo(startX, startY);
						mLinePath.lineTo(startX, getHeight());
						mLinePath.close();
					} else {
						mLinePath.lineTo(startX, startY);
					}
				}
				// A start or end color equal to 16777215 is replaced by the series' line color.
				int startColor = progid.getStartColor();
				int endColor = progid.getEndColor();
				int type = progid.getGradientType();
				// Alpha is the progid value times 255, truncated; 0.5 gives 127.
				int alpha = (int) (progid.getAlpha() * 255);
				startColor = startColor == 16777215 ? mCurrentLinePlot
						.getLineColor() : startColor;
				endColor = endColor == 16777215 ? mCurrentLinePlot
						.getLineColor() : endColor;
				// Gradient type 1 runs horizontally between the first and last x; any other type
				// runs vertically across boundary[2] to boundary[3]. MIRROR tiling reflects the
				// colors past those ends.
				if (type == 1) {
					mShader = new LinearGradient(boundary[0], 0, boundary[1], 0,
							startColor, endColor, Shader.TileMode.MIRROR);
				} else {
					mShader = new LinearGradient(0, boundary[2], 0, boundary[3],
							startColor, endColor, Shader.TileMode.MIRROR);
				}
				mPaint.setShader(mShader);
				mPaint.setAlpha(alpha);
				mCanvas.drawPath(mLinePath, mPaint);
				// Resetting clears the shader and alpha so they do not carry into the line and
				// circle passes.
				mPaint.reset();
				mPaint.setShader(null);
			}
			// reset() also clears anti-aliasing and style, so both are set again for every series.
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mCurrentLinePlot.getLineWidth());
			mPaint.setColor(mCurrentLinePlot.getLineColor());
			int preStartX=0,preStartY=0;
			for (int j = 0; j < number; j++) {
				Element value = (Element) mCurrentLinePlot.getValueList()
						.item(j);
				mCurrentPoint = (Li) value.getUserData("user_data_view");
				int startX = (int) (mCurrentPoint.getLiX() + getStartX() + getXOffset());
				int startY = (int) (mCurrentPoint.getLiY() + getStartY() + getYOffset());
				// Segments join consecutive points in list order, so xpoint values out of order
				// give a line that doubles back.
				if (j>0) {
					mCanvas.drawLine(preStartX, preStartY, startX, startY, mPaint);
				}
				preStartX=startX;
				preStartY=startY;
			}
			mPaint.setStyle(Paint.Style.FILL);
			for (int j = 0; j < number; j++) {
				Element value = (Element) mCurrentLinePlot.getValueList()
						.item(j);
				mCurrentPoint = (Li) value.getUserData("user_data_view");
				// Each circle uses its own Li color and a radius of half its width, with the same
				// screen offset as the lines.
				mPaint.setColor(mCurrentPoint.getLiColor());
				mCanvas.drawCircle(mCurrentPoint.getLiX() + getStartX()
						+ getXOffset(), mCurrentPoint.getLiY() + getStartY()
						+ getYOffset(), mCurrentPoint.getLiWidth() >> 1, mPaint);
			}
			mPaint.reset();
		}

	}

	/**
	 * 触碰点位置处的所有值的点击事件
	 */
	@Override
	public void clickedPlotZone(float xCor, float yCor) {
		for (int i = 0; i < getPlotZoneList().size(); i++) {
			mCurrentLinePlot = (ULLinePlot) getPlotZoneList().get(i);
			if (mCurrentLinePlot.getValueList() == null) {
				continue;
			}
			int number = mCurrentLinePlot.getValueList().getLength();
			for (int j = 0; j < number; j++) {
				Element value = (Element) mCurrentLinePlot.getValueList()
						.item(j);
				mCurrentPoint = (Li) value.getUserData("user_data_view");
				// The hit box is centered horizontally on the point; vertically its bottom is the
				// center plus half the width and its top is that minus the height, which matches a
				// centered box because drawElement sets both to the same size.
				int leftSideOfPoint = (int) (getStartX() + getXOffset()
						+ mCurrentPoint.getLiX() - (mCurrentPoint
						.getLiWidth() >> 1));
				int rightSideOfPoint = leftSideOfPoint
						+ mCurrentPoint.getLiWidth();
				int bottomOfPoint = (int) (getStartY() + getYOffset()
						+ mCurrentPoint.getLiY() + (mCurrentPoint.getLiWidth() >> 1));
				int topOfPoint = bottomOfPoint
						- mCurrentPoint.getLiHeight();
				// Points whose height is not positive can never be hit.
				if (mCurrentPoint.getLiHeight() > 0
						&& xCor <= rightSideOfPoint
						&& xCor >= leftSideOfPoint && yCor <= bottomOfPoint
						&& yCor >= topOfPoint) {
					// An onclick attribute routes the tap to the Li's performClick; otherwise the
					// raw value text appears in a short toast.
					if (value.hasAttribute("onclick")) {
						mCurrentPoint.performClick();
					} else {
						Toast.makeText(getContext(),
								value.getAttribute("value"),
								Toast.LENGTH_SHORT).show();
					}
					// Only the first hit point per series responds, but every series is tested, so
					// overlapping series can each react to one tap.
					break;
				}
			}
		}
	}

	/**
	 * 根据xCor值对齐value点的位置
	 */
	@Override
	public void alignPlotZoneX(float xCor) {
		// Sized on first use from the series count and filled with -1, meaning no point reported
		// yet.
		if (mAlignPlot == null) {
			mAlignPlot = new int[getPlotZoneList().size()];
			for (int i = 0; i < mAlignPlot.length; i++) {
				mAlignPlot[i] = -1;
			}
		}
		for (int i = 0; i < getPlotZoneList().size(); i++) {
			boolean flag=false;
			mCurrentLinePlot = (ULLinePlot) getPlotZoneList().get(i);
			if (mCurrentLinePlot.getValueList() == null) {
				continue;
			}
			int number = mCurrentLinePlot.getValueList().getLength();
			for (int j = 0; j < number; j++) {
				Element value = (Element) mCurrentLinePlot.getValueList()
						.item(j);
				mCurrentPoint = (Li) value.getUserData("user_data_view");
				int leftSideOfPoint = (int) (getStartX() + getXOffset()
						+ mCurrentPoint.getLiX() - (mCurrentPoint
						.getLiWidth() >> 1));
				int rightSideOfPoint = leftSideOfPoint
						+ mCurrentPoint.getLiWidth();
				// Only the horizontal span is tested, so a drag anywhere inside a point's x range
				// selects it whatever the finger's height.
				if (mCurrentPoint.getLiHeight() > 0
						&& xCor <= rightSideOfPoint && xCor >= leftSideOfPoint) {
					flag=true;
					// The click or toast fires only when the finger enters a different point than
					// the one recorded for this series; moving within the same point repeats
					// nothing.
					if (mAlignPlot[i] != j) {
						mAlignPlot[i] = j;
						if (value.hasAttribute("onclick")) {
							mCurrentPoint.performClick();
						} else {
							Toast.makeText(getContext(),
									value.getAttribute("value"),
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			}
			// Leaving every point resets the record to -1, so entering the same point again fires
			// again.
			if (!flag) {
				mAlignPlot[i]=-1;
			}
		}

	}

	/**
	 * 根据xCor值居中value点的位置
	 */
	@Override
	public void stickPlotZoneX(float xCor) {
		// distance -1 marks that no candidate has been seen yet; the search covers all series and
		// picks a single point overall.
		float distance = -1;
		Element preLi = null;
		float finalLiX = 0;
		if (mAlignPlot == null) {
			mAlignPlot = new int[getPlotZoneList().size()];
			for (int i = 0; i < mAlignPlot.length; i++) {
				mAlignPlot[i] = -1;
			}
		}
		for (int i = 0; i < getPlotZoneList().size(); i++) {
			mCurrentLinePlot = (ULLinePlot) getPlotZoneList().get(i);
			if (mCurrentLinePlot.getValueList() == null) {
				continue;
			}
			int number = mCurrentLinePlot.getValueList().getLength();
			for (int j = 0; j < number; j++) {
				Element value = (Element) mCurrentLinePlot.getValueList()
						.item(j);
				mCurrentPoint = (Li) value.getUserData("user_data_view");
				int cor = (int) (getStartX() + getXOffset() + mCurrentPoint.getLiX());
				if (mCurrentPoint.getLiHeight() > 0) {
					// Strict less-than keeps the earliest point on a tie, e.g. centers at 100 and
					// 140 with the finger at 120 pick the one at 100.
					float xDistance = Math.abs(xCor - cor);
					if (distance == -1) {
						distance = xDistance;
						preLi = value;
						finalLiX = cor;
						// mAlignPlot[i] is written only when a point beats the best so far, so a
						// series none of whose points beat an earlier series keeps its previous
						// entry.
						mAlignPlot[i] = j;
					} else if (xDistance < distance) {
						distance = xDistance;
						preLi = value;
						finalLiX = cor;
						mAlignPlot[i] = j;
					}
				}
			}
		}
		// If any point was eligible, the x scale's arrow snaps to the winner's screen x, the scale
		// redraws, and the winner's click or toast fires once.
		if (preLi != null) {
			getXScale().setArrowLocation(finalLiX);
			getXScale().postInvalidate();
			if (preLi.hasAttribute("onclick")) {
				Li currentPoint = (Li) preLi.getUserData("user_data_view");
				currentPoint.performClick();
			} else {
				Toast.makeText(getContext(), preLi.getAttribute("value"),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
