/*
 * Positions a group of switch-type controls that share one element list. The first member records
 * the container's used space at that moment, and every later member is laid out from a copy of
 * that snapshot and takes over the first member's line-break flag. onSetStyle stacks all members
 * at the display space's top-left corner. onApplyStyle keeps the null-key rectangle unchanged
 * across the inherited apply.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.dom.BaleRepository;

import java.util.List;

import org.w3c.dom.Element;

/**
 * 
 * <p>Title: 带有切换功能的表单控件布局（单选按钮、复选框、……）</p>
 */
public class SwitchLayout extends ComplexLayout {

    // 同一个按钮组的保存
    protected List mElements = null;

    // 按钮组整体使用的矩形
    protected Rect mUsedSpace = null;

    public SwitchLayout(List switchList, int width, int height) {
        super(width, height);

        // 选择组全部控件,
        mElements = switchList;
        // mUsedSpace starts empty and is filled when the first member runs adjustPosition.
        mUsedSpace = new Rect();
    }

    @Override
    public Rect getUsedSpace() {
        // A copy is returned so callers cannot alter the stored snapshot.
        return new Rect(mUsedSpace);
    }

    /**
     * 同层元素：布局方式
     */
    @Override
    protected void onSetStyle(String layerValue) {// 分层

        // 子元素个数
        List elements = mElements;
        int count = elements.size();

        // 布局相对当前布局空间
        Rect rect = getDisplaySpace();
        if (rect != null) {

            AbsoluteLayout.LayoutParams lp;

            // 依次设置布局
            for (int k = 0; k < count; k++) {

                Element element = (Element)elements.get(k);
                View child = (View)element.getUserData("user_data_view");
                lp = (AbsoluteLayout.LayoutParams)child.getLayoutParams();

                // Every member gets the same x and y, so the members overlap.
                lp.x = rect.left;
                lp.y = rect.top;
                if (layerValue.equals("bottom")) {
                    child.bringToFront();
                }
                child.requestLayout();
            }
        }
    }

    @Override
    public void adjustPosition(Rect currentRect, Rect parentContainerRect, Rect spaceRect) {

        // 组内第一个元素记录使用空间
        int indexInParent = mElements.indexOf(mElement);
        if (indexInParent == 0) {

            // The snapshot is taken before placement. Since the real spaceRect is passed on, only
            // the first member advances the container's used space.
            mUsedSpace.set(spaceRect);

            // 查找前一个元素节点
            Element element = ElementIndexer.previousElementSibling(mElement);
            if (element != null) {
                Layout layout = (Layout)element.getUserData("user_data_style");

                // 沿用前一个元素的换行标记
                mIsNextControlNewLine = layout.mIsNextControlNewLine;
            }
        }

        // 父容器使用区域，取基准位置
        else {
            // Later members, and an element missing from the list with index -1, work on a copy,
            // so their placement leaves the container's used space unchanged.
            spaceRect = new Rect(mUsedSpace);

            // ==> 沿用组内第一个元素的换行标记
            Element firstOne = (Element)mElements.get(0);
            Layout styleOfFirstOne = (Layout)firstOne.getUserData("user_data_style");
            mIsNextControlNewLine = styleOfFirstOne.mIsNextControlNewLine;
        }

        super.adjustPosition(currentRect, parentContainerRect, spaceRect);
    }

    @Override
    public void onApplyStyle(Element element, View view, BaleRepository baleRepository) {

        // 先取出位置
        Rect rect = baleRepository.getRect(null);
        super.onApplyStyle(element, view, baleRepository);

        // 保存位置
        baleStyle(rect);
    }

}
