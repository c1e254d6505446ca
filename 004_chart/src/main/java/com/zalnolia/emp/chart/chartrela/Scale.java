/*
 * Base axis view. drawElement walks the axis elements and configures each attached Scale view with
 * a paint built from the element's font-size, font-weight and color styles, a spacing taken from
 * margin-top, the paint's text height, and the element's li values. PlotZone reads these back: the
 * x scale's margin is the width of one tick slot, and the y scale's margin plus text height is the
 * gap between horizontal grid lines and the basis of the y rule.
 */
package com.zalnolia.emp.chart.chartrela;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.chart.layout.PlotEmptyLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.atom.Div;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 坐标基类
 */
public class Scale extends Div implements PlotElement {

    /**
     * Views configured by the most recent drawElement call, in element order.
     */
    private List<Scale> mScaleList  = null;
    private int         mMarginTop  = 0; // 距离值
    private Paint       mPaint      = null; // 画笔
    private double        mTextHeight = 0; // 文本高度
    private NodeList    mValues     = null;

    public List<Scale> getScaleList() {
        return mScaleList;
    }

    public int getMarginTop() {
        return mMarginTop;
    }

    public void setMarginTop(int marginTop) {
        this.mMarginTop = marginTop;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public void setPaint(Paint paint) {
        this.mPaint = paint;
    }

    public double getTextHeight() {
        return mTextHeight;
    }

    public void setTextHeight(double textHeight) {
        this.mTextHeight = textHeight;
    }

    public NodeList getValues() {
        return mValues;
    }

    public void setValues(NodeList values) {
        this.mValues = values;
    }

    /**
     * 坐标类
     */
    public Scale(Context context) {
        super(context);
        this.setBackgroundColor(0);
    }


    public Layout onBuildLayout() {
        return new PlotEmptyLayout();
    }


    @Override
    public void adjustSize(Rect selfRect) {
        // Same placement as PlotZone.adjustSize: updates the AbsoluteLayout params in place or
        // creates them, then requests layout.
        AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) getLayoutParams();
        if (param != null) {
            param.x = selfRect.left;
            param.y = selfRect.top;
            param.width = selfRect.width();
            param.height = selfRect.height();
        } else {
            param = new AbsoluteLayout.LayoutParams(selfRect.width(), selfRect.height(),
                    selfRect.left, selfRect.top);
            setLayoutParams(param);
        }
        requestLayout();
    }

    @Override
    public void drawElement(Rect selfRect, List<Element> list) {
        // Each element must carry both view and style user data; a missing style throws
        // NullPointerException, and Color.parseColor throws IllegalArgumentException for an
        // unrecognised color.
        mScaleList = new ArrayList<Scale>();
        for (int i = 0; i < list.size(); i++) {
            Element ele = list.get(i);
            Scale scale = (Scale) ele.getUserData("user_data_view");
            Layout styleMap = (Layout) ele.getUserData("user_data_style");
            // 绘图
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // 字体大小
            int fontSize = Utils.getNumberFromValue(
                    styleMap.getStyleByName("font-size"));
            paint.setTextSize(Utils.defaultToScreen(fontSize));
            // 字体加粗
            paint.setFakeBoldText("bold".equals(styleMap.getStyleByName(
                    "font-weight")));
            // 字体颜色
            paint.setColor(Color
                    .parseColor(styleMap.getStyleByName("color")));
            // 间距
            int mg = Utils.defaultToScreen(
                    styleMap.getStyleByName("margin-top"));
            // 文本高度
            double textHeight = getTextHeight(paint);
            scale.setMarginTop(mg);
            scale.setPaint(paint);
            scale.setTextHeight(textHeight);
            scale.setValues(ele.getElementsByTagName("li"));
            // 加入集合
            mScaleList.add(scale);
        }
    }

    /**
     * Height = ceil(descent - ascent). Ascent is negative, so both extents add up: ascent -18.5
     * and descent 4.2 give 22.7, which rounds up to 23.
     */
    private double getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return Math.ceil(fm.descent - fm.ascent);
    }

}
