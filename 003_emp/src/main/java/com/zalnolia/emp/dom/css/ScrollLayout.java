/*
 * Adds vertical scrolling to a container. After the inherited size adjustment, it compares the
 * content's bottom edge with the element's own height. For Div and Table views it then inserts or
 * removes a scroll view, and it keeps the overflow in scrollYLimit for getScrollYLimit.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;
import android.view.View;

import com.zalnolia.emp.gui.atom.Div;
import com.zalnolia.emp.gui.atom.Table;

// 可滚动
// 备注：对应Android容器.

// (1)内容是否需要滚动?
// (2)内容一般是内部子元素
// ===> ㄨ水平滚动,
// ===> √竖直滚动

public class ScrollLayout extends ComplexLayout {

    public ScrollLayout(int def_width, int def_height) {
        super(def_width, def_height);
    }

    /**
     * 竖直滚动
     */
    @Override
    public void adjustSpace(Rect rect, Rect boundingRect) {
        super.adjustSpace(rect, boundingRect);

        View view = (View)mElement.getUserData("user_data_view");

        // 当前元素没有视图
        if (view == null) {
            // Without a view, scrollYLimit keeps whatever value it had before.
            return;
        }

        // 竖直滚动上限 = 内容下边界 - 自身高度
        scrollYLimit = boundingRect.bottom - rect.height();

        // For example, content ending at 800 in a 480-high element gives a limit of 320 and a
        // scroll view. Content that fits gives zero or less, which is clamped to 0. Other view
        // types keep the raw value.
        if (view instanceof Div) {

            if (scrollYLimit > 0) {

                // 插入竖直滚动
                ((Div)view).insertScrollView();
            } else {
                scrollYLimit = 0;
                ((Div)view).removeScrollView();
            }
        } else if (view instanceof Table) {
            if (scrollYLimit > 0) {
                ((Table)view).insertScrollView();
            } else {
                scrollYLimit = 0;
                ((Table)view).removeScrollView();
            }
        }

    }

    public int getScrollYLimit() {
        return scrollYLimit;
    }

    // 竖直滚动长度限制
    private int scrollYLimit = 0;
}
