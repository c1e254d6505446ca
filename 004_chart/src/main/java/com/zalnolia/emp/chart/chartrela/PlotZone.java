/*
 * Base chart plotting area: a Div that draws axes, grid lines, subclass content and an optional
 * highlight line, and lets the user pan the grid by dragging. drawElement must run before content
 * drawing or touch handling. It derives pixels per y unit from the first two y scale values, takes
 * the line colour from the parent element's style, and gathers the view of every listed element
 * into a zone list, setting a group size on each. During a drag, clamped offsets are pushed to
 * both scales; on release they are folded into the start position. A release within 200 ms also
 * runs the click and snap hooks that subclasses override.
 */
package com.zalnolia.emp.chart.chartrela;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.chart.atom.ULXscale;
import com.zalnolia.emp.chart.atom.ULYscale;
import com.zalnolia.emp.chart.layout.PlotEmptyLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.atom.Div;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 图表绘图区域基类
 */
public class PlotZone extends Div implements PlotElement {

    /**
     * Half-transparent blue used for the highlight line.
     */
    public static int            COLOR_BLOCK        = Color.argb(128, 0, 0, 255);

    private List<PlotZone>       mPlotZoneList      = null; // 多个图
    private Paint                mPaint             = null; // 画笔
    private NodeList             mValueList         = null; // value数组
    private int                  mLineColor         = Color.BLACK; // 线条颜色
    // x轴 y轴坐标
    private ULYscale             mYScale            = null;
    private ULXscale             mXScale            = null;
    // 拖动时的偏移值
    private int                  mXOffset           = 0;
    private int                  mYOffset           = 0;
    // Y轴比例
    private double               mYRule             = 1; // 默认值
    // 每个X轴刻度对应的值个数
    private int                  mGroupSize         = 1;
    // 直方图间距
    public static final int      SMALL_MARGIN       = Utils.defaultToScreen(2);
    // 定义线条宽度
    public static final int      GRID_WIDTH         = Utils.defaultToScreen(1);
    /** 按下时间 **/
    private double               mPressedTime       = 0;

    // 选中横坐标
    private float                mBlockLineLocation = -1;
    /**
     * Touch-down point and committed pan position; the start values add up the offset of each
     * finished gesture.
     */
    private float                mOldX              = 0;
    private float                mOldY              = 0;
    private float                mStartX            = 0;
    private float                mStartY            = 0;

    public List<PlotZone> getPlotZoneList() {
        return mPlotZoneList;
    }

    public NodeList getValueList() {
        return mValueList;
    }

    public double getYRule() {
        return mYRule;
    }

    public void setGroupSize(int groupSize) {
        mGroupSize = groupSize;
    }

    public int getGroupSize() {
        return mGroupSize;
    }

    public void setYScale(ULYscale yScale) {
        this.mYScale = yScale;
    }

    public void setXScale(ULXscale xScale) {
        this.mXScale = xScale;
    }

    public ULXscale getXScale() {
        return mXScale;
    }

    public int getXOffset() {
        return mXOffset;
    }

    public int getYOffset() {
        return mYOffset;
    }

    public float getStartX() {
        return this.mStartX;
    }

    public float getStartY() {
        return mStartY;
    }

    /**
     * -1 hides the highlight line; any other value is the x where onDraw draws it.
     */
    public void setBlockLineLocation(float blockLineLocation) {
        this.mBlockLineLocation = blockLineLocation;
    }

    /**
     * Starts disabled and not focusable, with a transparent background so only the drawn lines
     * show.
     */
    public PlotZone(Context context) {
        super(context);
        // 去除锯齿状
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // 默认不可聚焦 不可编辑
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        this.setEnabled(false);
        this.setBackgroundColor(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The colour is reset every frame because drawing the highlight line at the end of the
        // previous frame left the shared paint blue.
        mPaint.setColor(mLineColor);
        // Axis lines are inset by half the stroke width so the whole stroke lies inside the view.
        mPaint.setStrokeWidth(GRID_WIDTH);
        // left 竖线
        canvas.drawLine(GRID_WIDTH / 2, 0, GRID_WIDTH / 2, getHeight(), mPaint);
        // bottom 横线
        canvas.drawLine(0, getHeight() - GRID_WIDTH / 2,
                getWidth(), getHeight() - GRID_WIDTH / 2, mPaint);
        if (mXScale != null) {
            // 竖线网格
            int xLineNumber = mXScale.getValues().getLength();
            int xLineMargin = mXScale.getMarginTop();
            for (int i = 0; i < xLineNumber; i++) {
                // One vertical line per x scale value, centred in its tick slot and shifted by the
                // pan. With spacing 100, start 0 and no offset, the lines fall at 50, 150 and 250,
                // the slot centres that single bars use in ColumnPlotZone.
                canvas.drawLine(mStartX + i * xLineMargin + (xLineMargin >> 1) + mXOffset, 0,
                        mStartX + i * xLineMargin + (xLineMargin >> 1) + mXOffset,
                        getHeight(), mPaint);
            }
        }
        if (mYScale != null) {
            // 横线网格
            int yLineNumber = mYScale.getValues().getLength();
            // Line spacing is the y scale's margin plus its text height, the same distance
            // drawElement divides by for the y rule; lines step upward from the bottom edge.
            int yLineMargin = (int) (mYScale.getMarginTop() + mYScale.getTextHeight());
            for (int i = 0; i < yLineNumber; i++) {
                canvas.drawLine(0, getHeight() + mStartY
                        - i * yLineMargin + mYOffset,
                        getWidth(), getHeight() + mStartY - i * yLineMargin + mYOffset,
                        mPaint);
            }
        }
        // Subclass content is drawn over the grid and under the highlight line.
        drawContent(canvas);
        if (mBlockLineLocation != -1) {
            mPaint.setColor(COLOR_BLOCK);
            canvas.drawLine(mBlockLineLocation, 0, mBlockLineLocation, getHeight(),
                    mPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Asks the parent not to intercept on down (action 0) and allows it again on up (action
        // 1), so a drag here reaches onTouchEvent instead of scrolling the parent.
        ViewGroup vg = (ViewGroup) getParent();
        if (vg == null) {
            return super.onInterceptTouchEvent(event);
        }
        if (event.getAction() == 0) {
            vg.requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == 1) {
            vg.requestDisallowInterceptTouchEvent(false);
        } else if (event.getAction() == 2) {
            // 移动时不处理
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Always returns true so the whole gesture stays with this view. Move and up use both scales
     * without null checks, so both must be set first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 获取x轴初始值 y轴初始值
                mOldX = event.getX();
                mOldY = event.getY();
                // 开始时间
                mPressedTime = new Date().getTime();
                break;
            case MotionEvent.ACTION_MOVE:
                // 获取触点坐标
                final float newX = event.getX();
                final float newY = event.getY();
                // 通过逻辑运算 获取左右及上下偏移值 重新绘制
                mXOffset = (int) (newX - mOldX);
                mYOffset = (int) (newY - mOldY);
                // With view width 300, x total width 800 and start 0, a drag of +50 clamps to 0
                // and a drag of -600 clamps to -500; when the view is wider than the content, the
                // offset is forced to 0.
                mXOffset = (int) (mStartX + mXOffset > 0 ? -mStartX : mXOffset);
                mXOffset = (int) (mStartX + mXOffset < getWidth()
                        - mXScale.getTotalWidth() ? getWidth() - mXScale.getTotalWidth()
                        - mStartX : mXOffset);
                mXOffset = getWidth() > mXScale.getTotalWidth() ? 0 : mXOffset;
                // Keeps start plus offset between 0 and total height minus view height, and uses 0
                // when the content fits.
                mYOffset = (int) (mStartY + mYOffset < 0 ? -mStartY : mYOffset);
                mYOffset = (int) (mStartY + mYOffset > mYScale.getTotalHeight()
                        - getHeight() ? mYScale.getTotalHeight() - getHeight()
                        - mStartY : mYOffset);
                mYOffset = getHeight() > mYScale.getTotalHeight() ? 0
                        : mYOffset;
                // 刷新视图
                postInvalidate();
                // The scales follow the live offset so the axis labels move with the grid.
                mXScale.setXOffset(mXOffset);
                mXScale.postInvalidate();
                mYScale.setYOffset(mYOffset);
                mYScale.postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                double thisPressTime = new Date().getTime() - mPressedTime;
                // Any release within 200 ms of touch-down counts as a tap, however far the finger
                // moved, and runs the tap hit test followed by the nearest-value snap.
                if (thisPressTime < 200) {
                    // 联动 相关坐标值
                    final float x = event.getX();
                    final float y = event.getY();
                    clickedPlotZone(x, y);
                    stickPlotZoneX(x);
                }
                // 结束移动
                mStartX += mXOffset;
                mStartY += mYOffset;
                postInvalidate();
                mXScale.setStartX(mXOffset);
                mXScale.setXOffset(0);
                mXScale.postInvalidate();
                mYScale.setStartY(mYOffset);
                mYScale.setYOffset(0);
                mYScale.postInvalidate();
                mXOffset = 0;
                mYOffset = 0;
                break;
        }
        return true;
    }

    /**
     * Must be called before drawElement: keeps the element and all its descendant li elements as
     * the value list that group sizing and subclasses read.
     */
    public void init(Element ele) {
        this.mElement = ele;
        this.mValueList = ele.getElementsByTagName("li");
    }

    public void onBindElement(Element e) {
    }

    public Layout onBuildLayout() {
        return new PlotEmptyLayout();
    }

    /* 绘制实际内容 */
    public void drawContent(Canvas canvas) {
    }

    /**
     * 点击后选中对应的元素值 有onclick则触发 否则提示数值
     *
     * @param x
     * @param y
     */
    public void clickedPlotZone(float x, float y) {
    }

    /**
     * 自由移动后匹配选中对应的X值 方便提示数据
     *
     * @param x
     */
    public void alignPlotZoneX(float x) {
    }

    /**
     * 点击后 对齐最近的元素
     *
     * @param x
     */
    public void stickPlotZoneX(float x) {
    }

    /**
     * 重新定义大小 位置
     */
    @Override
    public void adjustSize(Rect selfRect) {
        // Updates the existing AbsoluteLayout params in place, or creates them from the rect;
        // requestLayout applies the new bounds. Params of another type make the cast throw
        // ClassCastException.
        AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) getLayoutParams();
        if (param != null) {
            param.x = selfRect.left;
            param.y = selfRect.top;
            param.width = selfRect.width();
            param.height = selfRect.height();
        } else {
            param = new AbsoluteLayout.LayoutParams(selfRect.width(),
                    selfRect.height(), selfRect.left, selfRect.top);
            setLayoutParams(param);
        }
        requestLayout();
    }

    @Override
    public void drawElement(Rect selfRect, List<Element> list) {
        // 计算Y轴比例
        int yValue = mYScale.getValues().getLength(); // Y轴上数据个数
        // With fewer than two y values, the rule keeps its previous value (1 at first). Otherwise
        // pixels per unit = (margin + text height) / |v0 - v1|; e.g. margin 30, text height 20 and
        // values 0 and 100 give 0.5.
        if (yValue > 1) {
            Double v0 = Double.parseDouble(
                    mYScale.getValues().item(0).getTextContent());
            Double v1 = Double.parseDouble(
                    mYScale.getValues().item(1).getTextContent());
            mYRule = (mYScale.getMarginTop() + mYScale.getTextHeight())
                    / Math.abs(v0 - v1);
        }
        // N个图表显示 方便等级计算
        mPlotZoneList = new ArrayList<PlotZone>();
        for (int i = 0; i < list.size(); i++) {
            Element ele = list.get(i);
            PlotZone plotZone = (PlotZone) ele.getUserData("user_data_view");
            // The line colour is read once, from the style of this zone's parent element;
            // Color.parseColor throws IllegalArgumentException for an unrecognised colour.
            if (i == 0) {
                Node parent = mElement.getParentNode();
                Layout parentStyleMap = (Layout) parent
                        .getUserData("user_data_style");
                mLineColor = Color
                        .parseColor(parentStyleMap.getStyleByName("color"));
            }
            // Values per x tick = li count / x value count with integer division: 6 over 3 gives
            // 2, 5 over 3 gives 1, and zero x values throws ArithmeticException.
            plotZone.setGroupSize(plotZone.getValueList().getLength()
                    / mXScale.getValues().getLength());
            mPlotZoneList.add(plotZone);
        }

    }

}
