/*
 * A chart data-point element that implements PlotElement but neither draws nor resizes; its only
 * effect comes from the scrolling layout it builds.
 */
package com.zalnolia.emp.chart.atom;

import android.content.Context;
import android.graphics.Rect;

import com.zalnolia.emp.chart.chartrela.PlotElement;
import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.ScrollLayout;
import com.zalnolia.emp.gui.atom.Div;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * 数据点
 */
public class ULBallPlot extends Div implements PlotElement {
	
	public ULBallPlot(Context pContext) {
		super(pContext);
	}

	/**
	 * Builds the same ScrollLayout as DivTips: width -2, a 30-unit height converted by
	 * Utils.defaultToScreen, paddings from EMPConfig margins and spacing from its gaps.
	 */
	public Layout onBuildLayout() {
		EMPConfig lEmpConfig = EMPConfig.newInstance();
		int lTipsWidth = -2;
		int lTipsHeight = Utils.defaultToScreen(30);
		ComplexLayout lTipsLayout = new ScrollLayout(lTipsWidth, lTipsHeight);
		lTipsLayout.setStyleByName("padding-left", String.valueOf(lEmpConfig
				.getHorizontalMarginOfD()));
		lTipsLayout.setStyleByName("padding-top", String.valueOf(lEmpConfig
				.getVerticalMarginOfD()));
		lTipsLayout.setStyleByName("padding-right", String.valueOf(lEmpConfig
				.getHorizontalMarginOfD()));
		lTipsLayout.setStyleByName("padding-bottom", String.valueOf(lEmpConfig
				.getVerticalMarginOfD()));
		lTipsLayout.setStyleByName("line-spacing", String.valueOf(lEmpConfig
				.getVerticalGapOfD()));
		lTipsLayout.setStyleByName("row-spacing", String.valueOf(lEmpConfig
				.getHorizontalGapOfD()));
		return lTipsLayout;
	}

	/**
	 * Left empty, so a caller drawing through PlotElement gets no output from this element.
	 */
	@Override
	public void drawElement(Rect pCanvasRect, List<Element> pElementList) {
		// 无需绘制
	}

	@Override
	public void adjustSize(Rect pCanvasRect) {
		// 无需调整尺寸
	}
	
}
