/*
 * Contract for chart parts that are placed by a rect and configured from element lists.
 */
package com.zalnolia.emp.chart.chartrela;

import android.graphics.Rect;

import java.util.List;

import org.w3c.dom.Element;

/**
 * 绘图区域接口
 */
public interface PlotElement {

    void adjustSize(Rect selfRect);

    void drawElement(Rect selfRect, List<Element> list);

}
