/*
 * Lays out an inline element by flowing it after its preceding siblings, and moves it to a new row
 * when it no longer fits the container width. CSS width and height arrive through setStyleByName.
 * Once set, they override the constructor defaults in getDefaultSpace and turn off the
 * shrink-to-content step in adjustSpace. adjustPosition works on a "last" rectangle that holds the
 * space used so far, and on the parent's list of row rectangles. It appends a new row whenever the
 * element wraps and otherwise grows the current row in place.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * 行级位置
 */
public class RowLayout extends Layout {

    // 默认的宽高
    protected int mDefaultWidth = -3;
    protected int mDefaultHeight = -3;

    // css样式定义的宽高
    protected int mWidth = -1;
    protected int mHeight = -1;

    /**
     * 宽高是默认值
     */
    public RowLayout(int def_width, int def_height) {

        // 行级布局的宽度
        mDefaultWidth = def_width;
        // 行级布局的高度
        mDefaultHeight = def_height;
    }

    /**
     * 宽高是css定义值
     */
    @Override
    public Style setStyleByName(String prop, String value) {

        // Properties that the cascade chain accepts take precedence, so only width and height fall
        // through to this class; returning null tells the caller that neither handled the
        // property.
        Style stylt = super.setStyleByName(prop, value);
        if (stylt != null) {
            return stylt;
        }
        if (prop.equals("width")) {
            mWidth = Utils.defaultToScreen(value);
            // REFRESH is set so the element is laid out again with its new fixed size.
            setEffect(Style.REFRESH);
            return this;
        } else if (prop.equals("height")) {
            mHeight = Utils.defaultToScreen(value);
            setEffect(Style.REFRESH);
            return this;
        }

        return null;
    }

    @Override
    public String getStyleByName(String prop) {

        // Width and height are read from the measured display space and converted back to default
        // units, giving "0px" before any layout. Because these branches always produce a non-empty
        // string, only other properties reach the superclass.
        String ret = null;
        if ("height".equals(prop)) {
            int height = mDisplaySpace != null ? Utils.screenToDefault(mDisplaySpace.height()) : 0;
            ret = height + "px";
        } else if ("width".equals(prop)) {
            int width = mDisplaySpace != null ? Utils.screenToDefault(mDisplaySpace.width()) : 0;
            ret = width + "px";
        }
        if (Utils.isEmpty(ret)) {
            ret = super.getStyleByName(prop);
        }
        return ret;
    }

    @Override
    public Rect getDefaultSpace(Rect parentSpace, Rect contentSpace) {

        // The rectangle starts at 0,0, so right and bottom hold the width and height.
        Rect space = new Rect();

        // 宽度
        space.right = mDefaultWidth;
        if (fixWidth()) {
            space.right = getCssScreenWidth();
        } else if (mDefaultWidth == -2
                || mDefaultWidth == -3) {
            space.right = parentSpace.width() - mMarginRect.left - mMarginRect.right;
        }

        // 高度
        space.bottom = mDefaultHeight;
        if (fixHeight()) {
            space.bottom = getCssScreenHeight();
        } else if (mDefaultHeight == -2
                || mDefaultHeight == -3) {
            space.bottom = parentSpace.height() - mMarginRect.top - mMarginRect.bottom;
        }

        return space;
    }

    @Override
    public void adjustSpace(Rect dst, Rect content) {

        // Width shrinks to the content only for default -3 with no CSS width and with
        // mHasRightChild false. It becomes the content's right edge plus right padding, so content
        // ending at 120 with padding 8 gives 128; empty content collapses the width to zero.
        if (!fixWidth() && (mDefaultWidth == -3 && !mHasRightChild)) {
            if (content.width() == 0) {
                dst.right = dst.left;
            } else {
                dst.right = dst.left + content.right + mPaddingRect.right;
            }
        }
        // Height shrinks the same way, but without the mHasRightChild condition.
        if (!fixHeight() && (mDefaultHeight == -3)) {
            if (content.height() == 0) {
                dst.bottom = dst.top;
            } else {
                // 当前元素的高度与内容高度一致
                dst.bottom = dst.top + content.bottom + mPaddingRect.bottom;
            }
        }
    }

    /**
     * 
     * @param img : 当前位置的矩形
     * @param container : 容器矩形
     * @param last : 前一个矩形
     */
    @Override
    public void adjustPosition(Rect img, Rect container, Rect last) {

        // rows is the parent's shared list of row rectangles, so a row added here is seen by later
        // siblings. Without a parent, a throwaway list and row are used and mLineNumber keeps its
        // earlier value.
        ArrayList rows;
        Rect rect;
        if (mParentLayout == null) {
            rows = new ArrayList();
            rect = new Rect();
        } else {
            rows = mParentLayout.getChildRowBlocks();
            // mLineNumber becomes the number of rows so far. Each branch that opens a row
            // increments it, so it then equals the new row's 1-based number.
            mLineNumber = rows.size();

            if (mLineNumber != 0) {
                // rect is the list's last row itself rather than a copy, so growing it below
                // updates the parent's row data.
                rect = (Rect)rows.get(rows.size() - 1);
            } else {
                rect = new Rect();
            }
        }

        // A "last" whose right and bottom are both 0 means nothing has been placed yet, so the
        // element starts at its own margins.
        if (last.bottom == 0 && last.right == 0) {
            // 第一行第一个元素
            // 关键：相对父元素定位
            img.offsetTo(mMarginRect.left, mMarginRect.top);
            last.set(img);//更新容器使用空间

            mLineNumber++;
            rows.add(new Rect(img));
        }
        // 判断容器是否能容纳下"目标"元素img =
        // 容器使用宽度+元素宽度+自身右边距
        else if (last.right + mSpacingX + img.width() + mMarginRect.right > container.width()) {
            // 超出右边
            // ==> 换到下一行（最左边）
            img.offsetTo(mMarginRect.left, last.bottom + mSpacingY);
            // Wrapping makes "last" this element alone, so the next sibling measures its fit from
            // the new row. For example, in a 320-wide container with last.right 250, spacing 5,
            // width 60 and right margin 10, the sum 325 exceeds 320 and the element moves down.
            last.set(img); // 换行后更新容器
            mLineNumber++;
            rows.add(new Rect(img));
        } else {
            // 判断前面元素是否设定换行

            Element element = ElementIndexer.previousElementSibling(mElement);
            // If the previous sibling's layout requests a line break, this element goes onto a new
            // row even when it would fit.
            if (element != null) {
                Layout style = (Layout)(element).getUserData("user_data_style");

                // 假如该元素设定换行标记
                if (style.mIsNextControlNewLine) {
                    img.offsetTo(mMarginRect.left, last.bottom + mSpacingY);
                    last.set(img);
                    mLineNumber++;
                    rows.add(new Rect(img));
                    return;
                }
            }

            // 同一行放在前一个元素右侧
            img.offsetTo(last.right + mSpacingX, last.top);

            // 更新父容器所占矩形（宽、高）
            last.union(img);

            // 更新当前行矩形
            if (rect.width() == 0 && rect.height() == 0) {
                // When both sides are zero, union simply takes img's bounds.
                rect.union(img);
            } else if (rect.width() == 0) {
                // Rect.union replaces an empty rectangle outright, so for a zero-width row only
                // the horizontal extent comes from img and the vertical range is merged by hand.
                rect.left = img.left;
                rect.right = img.right;
                rect.top = Math.min(rect.top, img.top);
                rect.bottom = Math.max(rect.bottom, img.bottom);
            } else if (rect.height() == 0) {
                // The same applies to a zero-height row: the vertical extent comes from img and
                // the horizontal range is merged.
                rect.top = img.top;
                rect.bottom = img.bottom;
                rect.left = Math.min(rect.left, img.left);
                rect.right = Math.max(rect.right, img.right);
            }

            else {
                rect.union(img);
            }
        }
    }

    @Override
    public boolean fixSize() {
        // True only when both CSS width and CSS height are set.
        return fixWidth() && fixHeight();
    }

    /**
     * 通过css定义了行级元素的宽度
     */
    @Override
    public boolean fixWidth() {
        return mWidth != -1;
    }

    /**
     * 通过css定义了行级元素的高度
     */
    @Override
    public boolean fixHeight() {
        return mHeight != -1;
    }

    protected boolean fixmHeight() {
        return fixHeight() || mHeight != -1;
    }

    /**
     * 内在高度是否定义了值
     */
    public boolean fixDefaultHeight() {

        // True only for a concrete default height, one that neither fills the parent nor shrinks
        // to the content.
        return mDefaultHeight != -2
                && mDefaultHeight != -3;
    }

    /***
     * 获取style中的宽度，未定义时返回0
     */
    public int getCssScreenWidth() {

        // The unset marker -1 maps to 0, so callers such as getDefaultSpace never receive the
        // marker as a size.
        int v = mWidth == -1 ? 0 : mWidth;
        return v;
    }

    /***
     * 获取style中的高度，未定义时返回0
     */
    public int getCssScreenHeight() {

        int v = mHeight == -1 ? 0 : mHeight;
        return v;
    }
}
