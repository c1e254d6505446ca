/*
 * Lays out a segmented control: the segments of one group split the group's rectangle into
 * equal-width slices placed side by side on an AbsoluteLayout. onSetStyle positions the slices
 * from the display space, and requestPosition does the same from the rectangle stored in the style
 * repository. requstLayout recomputes coordinates, stores the new display space and asks the GUI
 * factory to update every segment. setStyleByName parses background colors into three-element
 * arrays, which onApplyStyle turns into a RoundedStateDrawable. onAdjustStyle loads an optional
 * title image as the button's left compound drawable.
 */
package com.zalnolia.emp.dom.css;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.zalnolia.emp.CompoundDrawableClearer;
import com.zalnolia.emp.RoundedStateDrawable;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.gui.atom.InputSegment;
import com.zalnolia.emp.gui.atom.atomrela.SetBg;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * <p>Title: Android平台：分段式按钮（自定义布局）</p>
 */
public class SegmentLayout extends SwitchLayout {

    public SegmentLayout(List segmentList, int width, int height) {
        super(segmentList, width, height);
    }

    /**
     * The default size from ControlConfig is converted to screen units before reaching
     * SwitchLayout.
     */
    public SegmentLayout(List segmentList) {

        // 若是没有在xml写入宽高，则设置默认的
        super(segmentList, Utils.defaultToScreenPositive(ControlConfig.InputSegment.DEF_WIDTH),
                Utils.defaultToScreenPositive(ControlConfig.InputSegment.DEF_HEIGHT));
    }

    /**
     * 分段等分
     */
    @Override
    protected void onSetStyle(String layerValue) {

        // 子元素个数
        List elements = mElements;
        int count = elements.size();

        // 布局相对当前布局空间
        Rect rect = getDisplaySpace();
        if (rect != null) {

            // 获得每段布局的实际大小
            int eachCardWidth = (int)((rect.width()) / count);
            // Integer division drops the remainder. A 301-wide rectangle with 4 segments gives
            // 75-wide slices at offsets 0, 75, 150 and 225 from rect.left, leaving the last pixel
            // unused.
            AbsoluteLayout.LayoutParams lp;

            // 依次设置布局
            for (int k = 0; k < count; k++) {
                Element element = (Element)elements.get(k);
                View child = (View)element.getUserData("user_data_view");
                lp = (AbsoluteLayout.LayoutParams)child.getLayoutParams();

                // 每段x：当前布局定位容器左边偏移 + 等分宽
                lp.x = (rect.left + k * eachCardWidth);
                lp.width = eachCardWidth;

                // 每段y：当前布局定位容器上偏移
                lp.y = rect.top;
                // Every segment takes the group's top edge and full height.
                lp.height = rect.height();
                // With "bottom", each segment is brought to the front in list order, so later
                // segments end up above earlier ones.
                if (layerValue.equals("bottom")) {
                    child.bringToFront();
                }

                // 重新布局
                child.requestLayout();
            }
        }
    }

    /**
     * 实现布局的实际大小
     */
    @Override
    protected void requestPosition(Element element, View contentView, BaleRepository baleRepository) {

        // Only InputSegment views are repositioned; other views keep their layout params.
        if (contentView instanceof InputSegment) {
            int count = mElements.size();
            // The slice index is the element's position in the group list shared by all segments.
            int index = mElements.indexOf(element);

            // The rectangle comes from the repository's null-key slot, which is where
            // baleStyle(Object) stores the display space in requstLayout.
            Rect rect = baleRepository.getRect(null);
            if (rect != null) {
                // 获得每段布局的实际大小
                int eachCardWidth = (int)((rect.width()) / count);
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)contentView.getLayoutParams();

                // Coordinates are made relative to the parent. Its left border padding is removed
                // from x, and the fixed body offset plus the top border padding are removed from
                // y.
                lp.x = (rect.left + index * eachCardWidth - mParentBorderPaddingLeft);
                lp.width = eachCardWidth;
                lp.y = (rect.top) - mBodyFixedTop - mParentBorderPaddingTop;
                lp.height = rect.height();

                contentView.requestLayout();
            }
        }
    }

    /**
     * 设置标题图标
     */
    @Override
    public void onAdjustStyle(Element element, BaleRepository baleRepository) {
        super.onAdjustStyle(element, baleRepository);

        // 按钮
        final TextView button = (TextView)(element).getUserData("user_data_view");
        Layout style = (Layout)(element).getUserData("user_data_style");
        if (button == null) {
            return;
        }

        // Each image gets one segment's share of the style width but the full control height.
        final int width = style.getWidth() / mElements.size();// 按每个button的宽度算
        final int height = style.getHeight();// 这是按按钮全部高度算

        if (element.hasAttribute("titleimg")) {
            String image = element.getAttribute("titleimg");
            final Resources resources = AndroidResources.getInstance();

            // The bitmap arrives through the SetBg callback, possibly on another thread, which is
            // why the view update below checks which thread it is on.
            resources.getStyleImage(image, new SetBg() {

                @Override
                public void setBgDrawable(boolean isUrl, Bitmap bm) {
                    if (bm != null) {

                        // 图片按每段宽度设置边界
                        final Drawable drawable = new BitmapDrawable(bm);
                        // Bounds are inset by one pixel on each side of the segment width, so a
                        // 75-wide segment gives 1 to 74.
                        drawable.setBounds(new Rect(1, 0, width - 1, height));

                        // 备注：设置控件一定要在主线程中
                        long threadId = Thread.currentThread().getId();
                        // Thread id 1 is taken as the UI thread. On any other thread, the update
                        // is posted through the activity's runOnUiThread as a
                        // CompoundDrawableClearer built from the drawable and the button.
                        if (threadId == 1) {

                            button.setCompoundDrawables(drawable, null, null, null);
                            button.setCompoundDrawablePadding(0);
                        } else {
                            Activity page = AndroidEMPBuilder.getActivity(resources.getEMPRender());
                            page.runOnUiThread(new CompoundDrawableClearer(drawable, button));
                        }
                    }
                }
            });
        }
    }

    @Override
    public Style setStyleByName(String name, String value) {

        Style style = super.setStyleByName(name, value);
        if (null != style) {
            return style;
        }

        // 背景颜色
        if ("background-color".equals(name)) {

            // 颜色字符串转化成整数
            int color = Utils.getColorFromStr(value);
            // The same color is repeated three times to match the three-element arrays that
            // onApplyStyle passes on. baleStyle stores the array under the property name and sets
            // STYLE_USE.
            int[] data = new int[] { color, color, color };
            baleStyle(name, data);
            return this;
        } else if ("background-color_active".equals(name)) {
            // 颜色字符串转化成整数
            int color = Utils.getColorFromStr(value);
            int[] data = new int[] { color, color, color };

            baleStyle(name, data);
            return this;
        }

        return null;
    }

    @Override
    public void onApplyStyle(Element element, View view, BaleRepository baleRepository) {
        super.onApplyStyle(element, view, baleRepository);

        if (view instanceof InputSegment) {

            // 常规样式 | 点击样式
            if (baleRepository.containsKey("background-color_active")
                    || baleRepository.containsKey("background-color")) {

                // Either array may be null when only one of the two keys was set; missing active
                // colors fall back to the tint array built below.
                int[] onCornorTintColor = (int[])baleRepository.get("background-color_active");
                int[] offCornorTintColor = (int[])baleRepository.get("background-color");

                InputSegment btn = (InputSegment)view; // 分段式控制器|切换按钮
                List n_siblings = btn.getBrother();//同一组的按钮
                // currentNum is the 1-based position within the group and is passed with the group
                // size g; an element missing from the list yields 0.
                int currentNum = n_siblings.indexOf(element) + 1;

                // 默认使用内置颜色
                int size = ControlConfig.InputSegment.DEF_ON_TINT_COLOR.length;
                int[] color = new int[size];
                for (int i = 0; i < size; i++) {
                    color[i] = Utils.getColorFromStr(ControlConfig.InputSegment.DEF_ON_TINT_COLOR[i]);
                }

                // 元素定义了被选中颜色时覆盖默认颜色
                if (element.hasAttribute("ontintcolor")) {
                    // ontintcolor replaces the whole default array with its single color repeated
                    // three times.
                    int tintColorStr = Utils.getColorFromStr(element.getAttribute("ontintcolor"));

                    color = new int[] { tintColorStr, tintColorStr, tintColorStr };
                }

                // 兄弟按钮总数量
                int g = n_siblings.size();

                // 设定常规与点击样式
                Drawable normalDrawable = new RoundedStateDrawable(g, currentNum,
                        onCornorTintColor != null ? onCornorTintColor : color, offCornorTintColor,
                        ControlConfig.InputSegment.DEF_CORNER_RADIUS, color[0]);
                btn.setBackgroundDrawable(normalDrawable);
            }
        }
    }

    /**
     * 应用到主体界面布局
     */
    @Override
    public void requstLayout() {

        // This runs only when REFRESH_MYSELF is set, and the flag is not cleared here.
        if (isEffect(REFRESH_MYSELF)) {

            // 再次定位
            applyCoordinate(mDisplaySpace, getParentSpace(), getUsedSpace());

            // 更新样式
            baleStyle(mDisplaySpace);

            // 更新子元素分段布局大小
            for (int i = 0; i < mElements.size(); i++) {
                // Segment updates run after the new display space has been baled, one call per
                // element in group order.
                mEMPRender.getGUIFactory().onUpdateElement((Element)mElements.get(i));
            }
        }
    }

}
