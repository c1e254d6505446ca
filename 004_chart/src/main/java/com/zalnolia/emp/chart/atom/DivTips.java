/*
 * Builds the layout for a chart's tips area: a ScrollLayout of width -2 and a height of 30 units
 * converted by Utils.defaultToScreen.
 */
package com.zalnolia.emp.chart.atom;

import android.content.Context;

import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.ScrollLayout;
import com.zalnolia.emp.gui.atom.Div;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

/**
 * 图表提示区域
 * 
 */
public class DivTips extends Div {
	public DivTips(Context pContext) {
		super(pContext);
	}

	public Layout onBuildLayout() {
		EMPConfig lEmpConfig = EMPConfig.newInstance();
		int lTipsWidth = -2;
		int lTipsHeight = Utils.defaultToScreen(30);
		ComplexLayout lTipsLayout = new ScrollLayout(lTipsWidth, lTipsHeight);
		// The paddings come from EMPConfig's horizontal and vertical margins, and line and row
		// spacing from its vertical and horizontal gaps respectively, each written as a string
		// style value.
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
}
