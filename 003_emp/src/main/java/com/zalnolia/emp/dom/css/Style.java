/*
 * Base of a style chain: each Style links to a next, cascaded style. Property setting, default and
 * illegal-value lookups, application and adjustment all pass along that chain. baleStyle collects
 * pending values in a BaleRepository and raises the STYLE_USE bit among a few effect flags.
 * applyStyle later hands the repository to onApplyStyle, deepest style first, but only for styles
 * carrying that bit.
 */
package com.zalnolia.emp.dom.css;

import android.view.View;

import com.zalnolia.emp.dom.BaleRepository;

import org.w3c.dom.Element;

public abstract class Style {

    // 样式效果标记

    public static final int REFRESH_MYSELF = 1;

    public static final int REFRESH = 2;

    public static final int REFRESH_BROTHER = 4;

    public static final int STYLE_COPY = 8;

    public static final int STYLE_USE = 16;

    public static final int ADJUST_ALIGN = 32;

    // 效果标记
    private int effectFlags = 0;

    // 级联的下一层样式
    private Style parentStyle = null;

    // 待应用的样式数据
    protected BaleRepository mBaleRepository = new BaleRepository();

    /**
     * Replaces the link to the next style in the chain.
     */
    public void setStyle(Style style) {
        parentStyle = style;
    }

    public Style findStyle(Class clazz) {

        // 沿样式链查找目标类型
        if (parentStyle != null) {

            // The match is on the exact class, so a subclass of clazz is not found, and this style
            // itself is never checked.
            if (parentStyle.getClass().equals(clazz)) {
                return parentStyle;
            } else {
                return parentStyle.findStyle(clazz);
            }
        }

        return null;
    }

    // 获取级联的样式
    public Style getStyle() {
        return parentStyle;
    }

    /**
     * 获取默认样式
     */
    public String getDefaultStyleByName(String styleName) {
        if (parentStyle == null) {
            return null;
        }
        return parentStyle.getDefaultStyleByName(styleName);
    }

    /**
     * 获取非法样式
     */
    public String getIllegalStyleByName(String styleName) {
        if (parentStyle == null) {
            return null;
        }
        return parentStyle.getIllegalStyleByName(styleName);
    }

    /**
     * 交由级联样式处理
     */
    public Style setStyleByName(String prop, String value) {

        // 顶层样式
        if (null == this.parentStyle) {
            // null means no style in the chain accepted the property.
            return null;
        }

        // 内部样式(递归判断)
        else {
            return this.parentStyle.setStyleByName(prop, value);

        }
    }

    public boolean isEffect(final int type) {
        // Given a mask of several bits, this returns true when any one of them is set.
        return (effectFlags & type) > 0;
    }

    /**
     * 置位指定效果标记
     */
    public void setEffect(final int type) {
        effectFlags |= type;
    }

    // 清除指定效果标记
    public void clearEffect(final int type) {
        effectFlags &= ~type;
    }

    public boolean containsStyle(String key) {

        return mBaleRepository.containsKey(key);
    }

    public abstract void onAdjustStyle(Element element, BaleRepository baleRepository);

    public abstract void onApplyStyle(Element element, View view, BaleRepository baleRepository);

    final public void baleStyle(Object obj) {
        // This overload stores under the null key, the slot that layouts read back with
        // getRect(null).
        baleStyle(null, obj);
    }

    /**
     * 收集自身样式数据
     */
    final public synchronized void baleStyle(String key, Object obj) {

        // ! (1)存入自身样式槽
        mBaleRepository.put(key, obj);

        // ! (2)标记样式待应用
        setEffect(STYLE_USE);

    }

    /**
     * 变更样式数据以备后用
     */
    final public synchronized void changeStyle(String key, Object obj) {
        // Unlike baleStyle, this does not set STYLE_USE, so the stored value alone does not make
        // applyStyle call onApplyStyle.
        mBaleRepository.put(key, obj);
    }

    /**
     * The lock on each style in the chain is taken in turn, from this style down to the deepest.
     */
    final public synchronized void applyStyle(Element element, View object) {

        // 先应用级联样式
        if (parentStyle != null) {
            // Because the cascaded style applies first, this style's onApplyStyle runs last and
            // can override values set on the view by deeper styles. STYLE_USE is never cleared
            // here, so every later call applies again.
            parentStyle.applyStyle(element, object);
        }

        // 有待应用的样式时，应用到视图
        if (isEffect(Style.STYLE_USE)) {
            onApplyStyle(element, object, mBaleRepository);
        }
    }

    final public synchronized void reAdjustStyleAndProperty(Element element) {

        if (parentStyle != null) {

            // 先调整级联样式
            parentStyle.reAdjustStyleAndProperty(element);
        }

        // onAdjustStyle runs for every style in the chain, regardless of flags, deepest first.
        onAdjustStyle(element, mBaleRepository);
    }

    /**
     * 从样式库取值
     */
    public Object getStyleInBaleRepository(String key) {
        if (mBaleRepository.containsKey(key)) {
            return mBaleRepository.get(key);
        }
        return null;
    }

    /**
     * @return 是否浮动
     */
    public boolean isFloatView() {
        // A "position" value of -3 counts as floating, while isFixed below accepts -1 or -2.
        if (mBaleRepository.containsKey("position")
                && mBaleRepository.getInt("position") == -3) {
            return true;
        }
        return false;
    }

    /**
     * @return 是否固定定位
     */
    public boolean isFixed() {
        if (mBaleRepository.containsKey("position")
                && (mBaleRepository.getInt("position") == -1 || mBaleRepository
                        .getInt("position") == -2)) {
            return true;
        }
        return false;
    }
}
