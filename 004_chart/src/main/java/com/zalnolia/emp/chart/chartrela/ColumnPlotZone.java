/*
 * Column (bar) chart plotting area built on PlotZone. drawElement lays out every bar of every zone
 * in the shared zone list and stores each bar's centre x, top y, width, height, colour and filter
 * on the Li view attached to its li element. The three touch handlers read those stored values
 * back to find the bar under the touch, adding this zone's start position and drag offset to each
 * stored x. The layout pass must therefore run before any touch. A hit triggers the li's click
 * when its element has an onclick attribute, and otherwise shows the element's value text in a
 * reused toast.
 */
package com.zalnolia.emp.chart.chartrela;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.Toast;

import com.zalnolia.emp.chart.atom.Li;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.tool.Utils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * 直方图绘图区域
 */
public class ColumnPlotZone extends PlotZone {

    /**
     * Scratch references overwritten at every loop step of the methods below; they carry no
     * meaning between calls.
     */
    private ColumnPlotZone mCurrentColumn  = null;
    private Li             mCurrentLi      = null;
    /**
     * 每个plotzone当前选中的值索引，-1表示未选中
     */
    private int[]          mAlignPlot      = null;

    /**
     * toast
     */
    private Toast          mToast          = null;

    public ColumnPlotZone(Context context) {
        super(context);
    }

    /**
     * Tests the tap point against each bar's rectangle in every zone of the list. Within one zone
     * the scan stops at the first bar hit, then goes on with the next zone.
     */
    @Override
    public void clickedPlotZone(float x, float y) {
        for (int i = 0; i < getPlotZoneList().size(); i++) {
            mCurrentColumn = (ColumnPlotZone) getPlotZoneList().get(i);
            if (mCurrentColumn.getValueList() != null) {
                int valueSize = mCurrentColumn.getValueList().getLength(); // 值个数
                int tempX = 0;
                int tempY = 0;
                for (int g = 0; g < valueSize; g++) {
                    Element mValueElement = (Element) mCurrentColumn.getValueList().item(g);
                    mCurrentLi = (Li) mValueElement.getUserData("user_data_view"); // value li
                    // Bar left edge = zone start + drag offset + stored centre x - half the width;
                    // e.g. start 0, offset 0, liX 50 and width 20 give left 40 and right edge 60.
                    tempX = (int) (getStartX() + getXOffset() + mCurrentLi.getLiX())
                            - mCurrentLi.getLiWidth() / 2;
                    int width = tempX + mCurrentLi.getLiWidth();
                    // The bottom edge is the view height shifted by the vertical start and offset;
                    // the top is that bottom minus the bar height.
                    tempY = (int) (getHeight() + getStartY() + getYOffset());
                    int height = tempY - mCurrentLi.getLiHeight();
                    // Bars with negative height are never hit.
                    if (mCurrentLi.getLiHeight() >= 0) { // 非负
                        // A zero-height bar has top equal to bottom, so it gets a 20 pixel
                        // tolerance instead: with bottom 400, a tap at y 385 still counts because
                        // |400 - 385| = 15 < 20.
                        if (x <= width && x >= tempX && (y <= tempY && y >= height || tempY == height && Math.abs(height - y) < 20f)) { // 误差
                            if (mValueElement.hasAttribute("onclick")) {
                                mCurrentLi.performClick();
                            } else {
                                // One Toast is created on first use and later reused with only its
                                // text changed.
                                if (mToast != null) {
                                    mToast.setText(mValueElement.getAttribute("value"));
                                } else {
                                    mToast = Toast.makeText(getContext(),
                                            mValueElement.getAttribute("value"),
                                            Toast.LENGTH_SHORT);
                                }
                                mToast.show();
                            }
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Matches only x against each bar's horizontal span and remembers, per zone, the index last
     * reported. While x stays over the same bar, repeated calls fire its click or toast only once.
     * When x is over no bar of a zone, that zone's entry returns to -1.
     */
    @Override
    public void alignPlotZoneX(float x) {
        // The selection array is sized from the zone list on first use, so drawElement must
        // already have built that list.
        if (mAlignPlot == null) {
            mAlignPlot = new int[getPlotZoneList().size()];
            for (int i = 0; i < mAlignPlot.length; i++) {
                mAlignPlot[i] = -1;
            }
        }

        for (int i = 0; i < getPlotZoneList().size(); i++) {
            boolean isSelected = false;
            mCurrentColumn = (ColumnPlotZone) getPlotZoneList().get(i);
            if (mCurrentColumn.getValueList() != null) {
                int valueSize = mCurrentColumn.getValueList().getLength(); // 值个数
                int tempX = 0;
                for (int g = 0; g < valueSize; g++) {
                    Element mValueElement = (Element) mCurrentColumn.getValueList().item(g);
                    mCurrentLi = (Li) mValueElement.getUserData("user_data_view"); // value li
                    tempX = (int) (getStartX() + getXOffset() + mCurrentLi.getLiX()
                            - (mCurrentLi.getLiWidth() >> 1));
                    int width = tempX + mCurrentLi.getLiWidth();
                    // Unlike the tap test, this check never selects bars of height zero.
                    if (mCurrentLi.getLiHeight() > 0) { // 大于零
                        if (x <= width && x >= tempX) {
                            isSelected = true;
                            if (mAlignPlot[i] != g) {
                                mAlignPlot[i] = g;
                                if (mValueElement.hasAttribute("onclick")) {
                                    mCurrentLi.performClick();
                                } else {
                                    if (mToast != null) {
                                        mToast.setText(mValueElement.getAttribute("value"));
                                    } else {
                                        mToast = Toast.makeText(getContext(),
                                                mValueElement.getAttribute("value"),
                                                Toast.LENGTH_SHORT);
                                    }
                                    mToast.show();
                                }
                            }
                            break;
                        }
                    }
                }
                if (!isSelected) {
                    mAlignPlot[i] = -1;
                }
            }
        }
    }

    /**
     * Finds the bar whose centre x is nearest to x across all zones, moves the x scale's arrow to
     * that centre, then clicks or toasts that single bar.
     */
    @Override
    public void stickPlotZoneX(float x) {
        Element mValueElement = null;
        // -1 means no candidate yet. The first bar with non-negative height always replaces it;
        // later bars replace the candidate only at a strictly smaller distance, so ties keep the
        // earlier bar.
        float delta = -1;
        float tempX = 0;
        if (mAlignPlot == null) {
            mAlignPlot = new int[getPlotZoneList().size()];
            for (int i = 0; i < mAlignPlot.length; i++) {
                mAlignPlot[i] = -1;
            }
        }
        for (int i = 0; i < getPlotZoneList().size(); i++) {
            mCurrentColumn = (ColumnPlotZone) getPlotZoneList().get(i);
            if (mCurrentColumn.getValueList() != null) {
                int valueSize = mCurrentColumn.getValueList().getLength(); // 值个数
                for (int g = 0; g < valueSize; g++) {
                    Element tempElement = (Element) mCurrentColumn.getValueList().item(g);
                    mCurrentLi = (Li) tempElement.getUserData("user_data_view"); // value li
                    // Uses the bar centre, without the half-width shift that the span tests apply.
                    int currentX = (int) (getStartX() + getXOffset() + mCurrentLi.getLiX());
                    if (mCurrentLi.getLiHeight() >= 0) {
                        float currentLength = Math.abs(x - currentX);
                        if (delta == -1 || currentLength < delta) {
                            mValueElement = tempElement;
                            tempX = currentX;
                            // An entry changes only when a bar of that zone becomes the running
                            // nearest; other entries keep their earlier value.
                            mAlignPlot[i] = g;
                            delta = currentLength;
                        }

                    }
                }
            }
        }
        // Nothing happens when no zone has a bar with non-negative height.
        if (mValueElement != null) {
            this.getXScale().setArrowLocation(tempX);
            this.getXScale().postInvalidate();
            if (mValueElement.hasAttribute("onclick")) {
                Li li = (Li) mValueElement.getUserData("user_data_view");
                li.performClick();
            } else {
                if (mToast != null) {
                    mToast.setText(mValueElement.getAttribute("value"));
                } else {
                    mToast = Toast.makeText(getContext(),
                            mValueElement.getAttribute("value"),
                            Toast.LENGTH_SHORT);
                }
                mToast.show();
            }
        }
    }

    /**
     * The base pass runs first: it builds the zone list, sets each zone's group size and sets this
     * zone's y rule. Every bar's geometry is then computed from its li style and value. Elements
     * without style user data are skipped and keep whatever geometry they had.
     */
    @Override
    public void drawElement(Rect selfRect, List<Element> list) {
        super.drawElement(selfRect, list);
        for (int i = 0; i < getPlotZoneList().size(); i++) {
            mCurrentColumn = (ColumnPlotZone) getPlotZoneList().get(i);
            if (mCurrentColumn.getValueList() != null) {
                int valueSize = mCurrentColumn.getValueList().getLength(); // 值个数
                for (int g = 0; g < valueSize; g++) {
                    // li的数据
                    Element mValueElement = (Element) mCurrentColumn.getValueList().item(g);
                    mCurrentLi = (Li) mValueElement.getUserData("user_data_view"); // value li
                    Layout styleMap = (Layout) mValueElement
                            .getUserData("user_data_style");
                    if (styleMap != null) {
                        // Color.parseColor throws IllegalArgumentException for an unrecognised
                        // background-color.
                        int color = Color.parseColor(styleMap.getStyleByName("background-color"));
                        String mProgid = styleMap.getStyleByName("filter");
                        int width = Utils.defaultToScreen(
                                styleMap.getStyleByName("width")); // 柱子的宽度
                        // An empty value attribute counts as height 0. Any other non-numeric text
                        // throws NumberFormatException.
                        double value = Double.parseDouble(mValueElement.getAttribute("value")
                                .equals("") ? "0" : mValueElement.getAttribute("value")); // 高度
                        // Pixel height = value times the y rule, truncated toward zero by the
                        // cast; negative values give negative heights, which the hit tests skip.
                        int height = (int) (value * this.getYRule());
                        /**
                         * 居中:(x轴刻度间距marginTop-(单组直方图宽度总和))/2
                         * 起点为前面组数相对应的总宽度+X轴偏移量
                         * 组内第n个直方图再加上n*(SMALL_MARGIN+宽度)
                         **/
                        int itow = mCurrentColumn.getGroupSize() * width + (mCurrentColumn.getGroupSize() - 1) * SMALL_MARGIN;
                        // Each group of bars is centred in one x tick slot. With slot width 100,
                        // group size 2, bar width 20 and SMALL_MARGIN 2, the group is 42 wide and
                        // paddingLeft is 29. Value g = 3 falls in group 1 at position 1, so vx =
                        // 100 + 29 + 22 = 151 and the stored centre is 161.
                        int paddingLeft = (getXScale().getMarginTop() - itow) / 2;
                        int gc = g / mCurrentColumn.getGroupSize();
                        int ic = g % mCurrentColumn.getGroupSize();
                        int vx = gc
                                * getXScale().getMarginTop() + paddingLeft + ic * (SMALL_MARGIN + width);
                        // Bars stand on the bottom of the rect, so the top y is the rect height
                        // minus the bar height.
                        int vy = selfRect.height();
                        int dy = vy - height;
                        mCurrentLi.setLiX(vx + (width >> 1));
                        mCurrentLi.setLiY(dy);
                        mCurrentLi.setLiWidth(width);
                        mCurrentLi.setLiHeight(height);
                        mCurrentLi.setLiColor(color);
                        mCurrentLi.setLiProgid(mProgid);
                    }
                }
            }
        }
    }
}
