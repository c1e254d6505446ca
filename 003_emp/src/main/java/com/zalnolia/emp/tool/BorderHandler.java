/*
 * Builds GradientDrawables for backgrounds and draws view borders onto a canvas. The gradient
 * factories share one convention: direction 1 means left-to-right, any other value means
 * top-to-bottom, and an alpha in 0..1 is scaled to 0..255. createGradientDrawableSide and
 * BitmapManager.addBorder subclass their drawables so that drawBorder runs after the normal draw.
 * drawBorder paints either one uniform, optionally rounded, frame or up to four separate edges of
 * different widths. Border widths come as a four-entry left, top, right, bottom array, and corner
 * radii go top-left, top-right, bottom-right, bottom-left.
 */
package com.zalnolia.emp.tool;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;

public class BorderHandler {

	public static GradientDrawable createGradientDrawable(int startColor, int endColor, int visibleDriection, float alpha) {
		GradientDrawable.Orientation orientation = visibleDriection == 1 ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM;
		int[] colors = { startColor, endColor };

		GradientDrawable gd = new GradientDrawable(orientation, colors);
		// Alpha is not clamped in this method; 0.5 gives (int) 127.5, which is 127.
		gd.setAlpha((int) (alpha * 255));
		return gd;
	}

	public static GradientDrawable createGradientDrawable(int backColor) {
		// Equal start and end colours give a solid fill at full opacity.
		return createGradientDrawable(backColor, backColor, 0, 1);
	}

	public static GradientDrawable createGradientDrawableSide(int startColor, int endColor, int visibleDriection, float alpha, final int borderColor, final int[] borderData, final String borderStyle) {
		GradientDrawable.Orientation orientation = visibleDriection == 1 ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM;
		int[] colors = { startColor, endColor };

		// Returns null unless borderData holds exactly four widths.
		if (borderData == null || borderData.length != 4) {
			return null;
		}
		// The anonymous subclass draws the gradient first and then the border with no corner
		// radii, so this frame always has straight edges.
		GradientDrawable gd = new GradientDrawable(orientation, colors) {
			@Override
			public void draw(android.graphics.Canvas canvas) {
				super.draw(canvas);
				if (null != borderData) {
					BorderHandler.drawBorder(canvas, borderColor, borderData, null);
				}
			}
		};
		gd.setAlpha((int) (alpha * 255));
		return gd;
	}

	public static GradientDrawable createGradientDrawableSide(int backColor, final int borderColor, final int[] borderData, final String borderStyle) {
		return createGradientDrawableSide(backColor, backColor, 0, 1, borderColor, borderData, borderStyle);
	}

	/*
	 * create a rect border according to the parameters role 0 means rect
	 * :corner[0,0,0,0] or null
	 */
	public static GradientDrawable createGradientDrawableRound(int startColor, int endColor, int visibleDriection, float alpha, int borderColor, int borderWidth, String borderStyle, int[] corner) {
		// 透明度最大为1,最小为0
		if (alpha > 1) {
			alpha = 1;
		} else if (alpha < 0) {
			alpha = 0;
		}
		// 渐变显示
		GradientDrawable.Orientation orientation = visibleDriection == 1 ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM;
		// 创建GradientDrawable
		int[] colors = { startColor, endColor };
		GradientDrawable gd = new GradientDrawable(orientation, colors);
		gd.setAlpha((int) (alpha * 255));

		// 圆角设置
		if (corner != null && corner.length == 4) {
			// setCornerRadii takes x and y radius pairs in the order top-left, top-right,
			// bottom-right, bottom-left, so each corner value is written twice to keep that corner
			// circular.
			float[] floatCorner = { 0, 0, 0, 0, 0, 0, 0, 0 };
			floatCorner[0] = corner[0];
			floatCorner[1] = corner[0];
			floatCorner[2] = corner[1];
			floatCorner[3] = corner[1];
			floatCorner[4] = corner[2];
			floatCorner[5] = corner[2];
			floatCorner[6] = corner[3];
			floatCorner[7] = corner[3];
			gd.setCornerRadii(floatCorner);
		}
		// 边框宽度与颜色设置
		if (borderWidth != 0) {
			// A width of 0 draws no stroke. A null style or "solid" draws a solid line, and every
			// other style draws dashes whose dash and gap are both Utils.defaultToScreen(2).
			if (null == borderStyle || borderStyle.equals("solid")) {
				gd.setStroke(borderWidth, borderColor);
			} else
				gd.setStroke(borderWidth, borderColor, Utils.defaultToScreen(2), Utils.defaultToScreen(2));
		}
		return gd;
	}

	/*
	 * create a rect border according to the parameters
	 */
	public static GradientDrawable createGradientDrawableRound(int backColor, int borderColor, int borderWidth, String borderStyle, int[] corner) {
		return createGradientDrawableRound(backColor, backColor, 0, 1, borderColor, borderWidth, borderStyle, corner);
	}

	/*
	 * draw the border on the canvas args role : 0 means rect :corner[0,0,0,0]
	 * or null
	 */
	public static void drawBorder(Canvas canvas, int borderColor, int[] borderData, int[] corner) {
		// 获取画布界限
		Rect rect = canvas.getClipBounds();
		// 视图宽度、高度
		int viewW = rect.width();
		int viewH = rect.height();

		// The canvas clip bounds serve as the view size; nothing is drawn unless borderData holds
		// exactly four entries.
		if (null == borderData || borderData.length != 4) {
			return;
		}

		// borderData 0:left 1:top 2:right 3:bottom
		int topBorder = Math.min(viewW / 2, borderData[0]);
		int rightBorder = Math.min(viewH / 2, borderData[1]);
		int bottomBorder = Math.min(viewW / 2, borderData[2]);
		int leftBorder = Math.min(viewH / 2, borderData[3]);

		// 边框画笔
		Paint mBorderPaint = new Paint();
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setColor(borderColor);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		// 设置边框宽度
		mBorderPaint.setStrokeWidth(topBorder);
		// 当边框一样宽,就不会去绘制四个边框,而是绘制一个比较灵活的边框
		if (topBorder == rightBorder && topBorder == bottomBorder && topBorder == leftBorder) {
			// With equal widths, a width of zero draws nothing at all.
			if (topBorder == 0) {
				return;
			}
			if (corner == null || corner.length != 4) {
				// create a rect border, inset by half the stroke so it stays inside the view
				RectF borderRectF = new RectF(rect);
				borderRectF.inset(topBorder / 2f, topBorder / 2f);
				canvas.drawRect(borderRectF, mBorderPaint);
				return;
			} else {
				int src = 0;
				for (int i = 0; i < corner.length; i++) {
					// A negative radius aborts without drawing; four zero radii draw the plain,
					// uninset rectangle first.
					if (corner[i] < 0) {
						return;
					}
					src += corner[i];
				}
				if (src == 0) {
					canvas.drawRect(rect, mBorderPaint);
				}
			}
			int border = topBorder;
			// Radii are capped at half the view minus half the stroke, so viewW 100 with width 6
			// gives 47.
			int wPercent = viewW / 2 - border / 2;
			int hPercent = viewH / 2 - border / 2;
			// create a round border
			int topL_x = Math.min(wPercent, corner[0]);
			int topL_y = Math.min(hPercent, corner[0]);
			int topR_x = Math.min(wPercent, corner[1]);
			int topR_y = Math.min(hPercent, corner[1]);
			int bottomR_x = Math.min(wPercent, corner[2]);
			int bottomR_y = Math.min(hPercent, corner[2]);
			int bottomL_x = Math.min(wPercent, corner[3]);
			int bottomL_y = Math.min(hPercent, corner[3]);

			RectF topLRectF;
			// When a radius is at least the stroke width, an arc is stroked on an oval inset by
			// half the stroke, so its outer edge meets the view edge. Smaller radii instead fill
			// the whole quarter-oval wedge.
			if (topL_x >= border && topL_y >= border) {
				topLRectF = new RectF(border / 2, border / 2, topL_x * 2 - border / 2, topL_y * 2 - border / 2);
				mBorderPaint.setStyle(Paint.Style.STROKE);
				canvas.drawArc(topLRectF, 180, 90, false, mBorderPaint);
			} else {
				topLRectF = new RectF(0f, 0f, topL_x * 2, topL_y * 2);
				mBorderPaint.setStyle(Paint.Style.FILL);
				canvas.drawArc(topLRectF, 180, 90, true, mBorderPaint);
			}
			// Each straight edge runs between the neighbouring corners' radii along the stroke's
			// centre line, border / 2 in from the edge. This uses integer division, so a width of
			// 5 gives 2.
			canvas.drawLine(topL_x, border / 2, viewW - topR_x, border / 2, mBorderPaint);

			RectF topRRectF;
			if (topR_x >= border && topR_y >= border) {
				topRRectF = new RectF(viewW - topR_x * 2 + border / 2, border / 2, viewW - border / 2, topR_y * 2 - border / 2);
				mBorderPaint.setStyle(Paint.Style.STROKE);
				canvas.drawArc(topRRectF, 270, 90, false, mBorderPaint);
			} else {
				topRRectF = new RectF(viewW - topR_x * 2, 0f, viewW, topR_y * 2);
				mBorderPaint.setStyle(Paint.Style.FILL);
				canvas.drawArc(topRRectF, 270, 90, true, mBorderPaint);
			}

			canvas.drawLine(viewW - border / 2, topR_y, viewW - border / 2, viewH - bottomR_y, mBorderPaint);
			RectF bottomRRectF;
			if (bottomR_x >= border && bottomR_y >= border) {
				bottomRRectF = new RectF(viewW - bottomR_x * 2 + border / 2, viewH - bottomR_y * 2 + border / 2, viewW - border / 2, viewH - border / 2);
				mBorderPaint.setStyle(Paint.Style.STROKE);
				canvas.drawArc(bottomRRectF, 0, 90, false, mBorderPaint);
			} else {
				bottomRRectF = new RectF(viewW - bottomR_x * 2, viewH - bottomR_y * 2, viewW, viewH);
				mBorderPaint.setStyle(Paint.Style.FILL);
				canvas.drawArc(bottomRRectF, 0, 90, true, mBorderPaint);
			}

			canvas.drawLine(bottomL_x, viewH - border / 2, viewW - bottomR_x, viewH - border / 2, mBorderPaint);
			RectF bottomLRectF;
			if (bottomL_x >= border && bottomL_y >= border) {
				bottomLRectF = new RectF(border / 2, viewH - bottomL_y * 2 + border / 2, bottomL_x * 2 - border / 2, viewH - border / 2);
				mBorderPaint.setStyle(Paint.Style.STROKE);
				canvas.drawArc(bottomLRectF, 90, 90, false, mBorderPaint);
			} else {
				bottomLRectF = new RectF(0f, viewH - bottomL_y * 2, bottomL_x * 2, viewH);
				mBorderPaint.setStyle(Paint.Style.FILL);
				canvas.drawArc(bottomLRectF, 90, 90, true, mBorderPaint);
			}

			canvas.drawLine(border / 2, topL_y, border / 2, viewH - bottomL_y, mBorderPaint);
		} else {

			// 绘制四个边框
			// 左边框
			if (topBorder > 0) {
				// In the separate-edge branch each positive width sets its own stroke width and
				// draws a line half that width inside the matching edge.
				mBorderPaint.setStrokeWidth(topBorder);
				canvas.drawLine(topBorder / 2, rect.top, topBorder / 2, rect.bottom, mBorderPaint);
			}
			// 上边框
			if (rightBorder > 0) {
				mBorderPaint.setStrokeWidth(rightBorder);
				canvas.drawLine(rect.left, rightBorder / 2, rect.right, rightBorder / 2, mBorderPaint);
			}
			// 右边框
			if (bottomBorder > 0) {
				mBorderPaint.setStrokeWidth(bottomBorder);
				canvas.drawLine(rect.right - bottomBorder / 2, rect.top, rect.right - bottomBorder / 2, rect.bottom, mBorderPaint);
			}
			// 下边框
			if (leftBorder > 0) {
				mBorderPaint.setStrokeWidth(leftBorder);
				canvas.drawLine(rect.left, rect.bottom - leftBorder / 2, viewW, rect.bottom - leftBorder / 2, mBorderPaint);
			}
		}
	}
}
