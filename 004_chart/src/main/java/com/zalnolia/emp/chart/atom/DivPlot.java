/*
 * Lays out and draws a chart's plot area from lists of Y-scale, X-scale and plot-zone elements.
 * drawSelf measures Y labels to size a left band, measures X font height to size a bottom band,
 * and gives the rest to the plot zone. It then sizes, styles, updates and draws the first element
 * of each list. adjustYScaleRect records the tallest Y text height in a field that drawSelf reads
 * after its Y loop.
 */
package com.zalnolia.emp.chart.atom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zalnolia.emp.chart.chartrela.PlotZone;
import com.zalnolia.emp.chart.layout.PlotLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.atom.Div;
import com.zalnolia.emp.tool.Utils;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DivChart对应的类，绘图区域本身
 * 
 */
public class DivPlot extends Div {
	/** y坐标轴文字高度 **/
	private double mYScaleTextHeight = 0;
	/** 是否需要遮挡部分Y轴 **/
	private boolean mXNeedBlock = false;

	public DivPlot(Context pContext) {
		super(pContext);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public Element getElement() {
		return mElement;
	}

	/**
	 * Only a selectedtype of 1 sets the flag; an absent or empty attribute leaves it false, and a
	 * non-numeric value makes Integer.parseInt throw NumberFormatException.
	 */
	public void onBindElement(Element pSelf) {
		String lSelfSelectedtype = pSelf.getAttribute("selectedtype");
		if (lSelfSelectedtype != null && !"".equals(lSelfSelectedtype)) {
			if (Integer.parseInt(lSelfSelectedtype) == 1) {
				mXNeedBlock = true;
			}
		}
	}

	public Layout onBuildLayout() {
		return new PlotLayout(this);
	}

	/**
	 * Each list needs at least one element carrying a "user_data_view" and a "user_data_style"
	 * Layout. Example: a 400x300 canvas, labels up to 40 wide and a 25-high X band give a Y band
	 * of (0,0,40,275 plus the Y text height), an X band of (40,275,400,300) and a plot zone of
	 * (40,0,400,275).
	 */
	public void drawSelf(List<Element> pYScaleList,
			List<Element> pXScaleList, List<Element> pPlotZoneList,
			Rect pCanvasRect) {

		Rect lYScaleDrawRect = new Rect();
		Rect lXScaleDrawRect = new Rect();
		// 绘图区的canvas
		Rect lPlotZoneDrawRect = new Rect();
		// 调整Y坐标刻度区矩形
		lYScaleDrawRect.left = 0;
		lYScaleDrawRect.top = 0;
		lYScaleDrawRect.bottom = pCanvasRect.height();
		// 过度处理取最大
		for (int i = 0; i < pYScaleList.size(); i++) {
			// The widest label across all Y scales wins; a scale with no li labels reports right =
			// -1, which the starting 0 absorbs.
			lYScaleDrawRect.right = Math.max(lYScaleDrawRect.right,
					adjustYScaleRect(pYScaleList.get(i), pCanvasRect).right);
		}
		// 调整X坐标刻度区和Y坐标刻度区矩形
		lXScaleDrawRect.left = lYScaleDrawRect.width();
		lXScaleDrawRect.right = pCanvasRect.width();
		lXScaleDrawRect.bottom = pCanvasRect.height();
		// 过度处理X取最上
		for (int i = 0; i < pXScaleList.size(); i++) {
			// The first X scale seeds the top, then the smallest top, meaning the tallest band,
			// wins.
			lXScaleDrawRect.top = (i == 0) ? adjustXScaleRect(
					pXScaleList.get(i), lYScaleDrawRect, pCanvasRect).top
					: lXScaleDrawRect.top;
			lXScaleDrawRect.top = Math.min(lXScaleDrawRect.top,
					adjustXScaleRect(pXScaleList.get(i), lYScaleDrawRect,
							pCanvasRect).top);
		}
		// Shortens the Y band by the X band height but lets it extend one Y text height into the X
		// band; it must follow the Y loop that sets mYScaleTextHeight.
		lYScaleDrawRect.bottom = (int) (lYScaleDrawRect.height()
				- lXScaleDrawRect.height() + mYScaleTextHeight);
		// 绘图区的canvas
		lPlotZoneDrawRect.left = lYScaleDrawRect.width();
		lPlotZoneDrawRect.top = 0;
		// This equals the canvas width, because the X band starts where the Y band ends.
		lPlotZoneDrawRect.right = lYScaleDrawRect.width()
				+ lXScaleDrawRect.width();
		lPlotZoneDrawRect.bottom = pCanvasRect.height()
				- lXScaleDrawRect.height();

		// Y坐标刻度区
		ULYscale lYscale = (ULYscale) pYScaleList.get(0).getUserData(
				"user_data_view");
		// 计算出y轴刻度位置
		Layout lYAxisLayout = (Layout) pYScaleList.get(0).getUserData(
				"user_data_style");
		// The display space and style are set before the factory update and the draw, so the view
		// renders into the new rectangle; the X scale and plot zone repeat these steps.
		lYAxisLayout.getDisplaySpace().set(lYScaleDrawRect);
		lYAxisLayout.baleStyle(lYScaleDrawRect);
		lYAxisLayout.getEMPRender().getGUIFactory()
				.onUpdateElement(pYScaleList.get(0));
		lYscale.drawElement(lYScaleDrawRect, pYScaleList);
		// X坐标刻度区
		ULXscale lXscale = (ULXscale) pXScaleList.get(0).getUserData(
				"user_data_view");
		// 计算出x轴刻度位置
		Layout lXAxisLayout = (Layout) pXScaleList.get(0).getUserData(
				"user_data_style");
		lXAxisLayout.getDisplaySpace().set(lXScaleDrawRect);
		lXAxisLayout.baleStyle(lXScaleDrawRect);
		lXAxisLayout.getEMPRender().getGUIFactory()
				.onUpdateElement(pXScaleList.get(0));
		lXscale.drawElement(lXScaleDrawRect, pXScaleList);
		// 绘图区
		PlotZone lPlotZone = (PlotZone) pPlotZoneList.get(0).getUserData(
				"user_data_view");
		lPlotZone.setYScale(lYscale);
		lPlotZone.setXScale(lXscale);
		Layout lChartLayout = (Layout) pPlotZoneList.get(0).getUserData(
				"user_data_style");
		lChartLayout.getDisplaySpace().set(lPlotZoneDrawRect);
		lChartLayout.baleStyle(lPlotZoneDrawRect);
		lChartLayout.getEMPRender().getGUIFactory()
				.onUpdateElement(pPlotZoneList.get(0));
		lPlotZone.drawElement(lPlotZoneDrawRect, pPlotZoneList);
		// X坐标刻度区是否需要覆盖Y坐标刻度区
		if (mXNeedBlock) {
			// This runs after all three draws, and only when the bound element had selectedtype 1.
			lXscale.setPlotZone(lPlotZone);
		}
	}

	/**
	 * 调整Y刻度区矩形
	 * 
	 * @param pYScaleElement
	 * @return
	 */
	private Rect adjustYScaleRect(Element pYScaleElement, Rect pCanvasRect) {
		// Y坐标刻度区属性集
		Layout lYAxisLayout = (Layout) pYScaleElement
				.getUserData("user_data_style");
		// Y坐标刻度区画笔
		Paint lYAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int lYAxisTextSize = Utils.getNumberFromValue(lYAxisLayout
				.getStyleByName("font-size"));
		lYAxisPaint.setTextSize(Utils.defaultToScreen(lYAxisTextSize));
		double lYAxisTextHeight = getTextHeight(lYAxisPaint);
		mYScaleTextHeight = Math.max(mYScaleTextHeight, lYAxisTextHeight);
		// 刻度值文字最大宽度
		int lYAxisLabelWidth = -1;
		// The width is the widest text among all li descendants, measured with this scale's
		// converted font-size; with none, it stays -1.
		NodeList liList = pYScaleElement.getElementsByTagName("li");
		for (int i = 0; i < liList.getLength(); i++) {
			lYAxisLabelWidth = (int) Math.max(lYAxisLabelWidth,
					lYAxisPaint.measureText(liList.item(i).getTextContent()));
		}
		// Y刻度区矩形
		Rect lYScaleRect = new Rect(0, 0, lYAxisLabelWidth,
				pCanvasRect.height());
		return lYScaleRect;
	}

	/**
	 * 调整X刻度区矩形
	 * 
	 * @param pXScaleElement
	 * @return
	 */
	private Rect adjustXScaleRect(Element pXScaleElement, Rect pYScaleRect,
			Rect pCanvasRect) {
		int lXScaleHeight;
		// X坐标刻度区属性集
		Layout lXAxisLayout = (Layout) pXScaleElement
				.getUserData("user_data_style");
		// X坐标刻度区画笔
		Paint lXAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int lXAxisTextSize = Utils.getNumberFromValue(lXAxisLayout
				.getStyleByName("font-size"));
		lXAxisPaint.setTextSize(Utils.defaultToScreen(lXAxisTextSize));
		// The band height is the text height plus a 5-unit gap converted by Utils.defaultToScreen.
		// The band hugs the canvas bottom, from the Y band's right edge to the canvas edge.
		double lXAxisTextHeight = getTextHeight(lXAxisPaint);
		// 刻度区高度：文字高度加间距
		lXScaleHeight = (int) (lXAxisTextHeight + Utils.defaultToScreen(5));
		// X刻度区矩形
		Rect lXScaleRect = new Rect(pYScaleRect.width(), pCanvasRect.height()
				- lXScaleHeight, pCanvasRect.width(), pCanvasRect.height());
		return lXScaleRect;
	}

	/**
	 * 得到文字高度
	 * 
	 * @param pPaint
	 * @return
	 */
	private double getTextHeight(Paint pPaint) {
		double lTextHeight;
		Paint.FontMetrics lFontMetrics = pPaint.getFontMetrics();
		// Ascent is negative, so ascent -14.2 and descent 3.7 give 17.9, rounded up to 18.
		lTextHeight = Math.ceil(lFontMetrics.descent - lFontMetrics.ascent);
		return lTextHeight;
	}
}
