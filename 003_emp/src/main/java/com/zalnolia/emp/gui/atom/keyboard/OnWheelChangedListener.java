package com.zalnolia.emp.gui.atom.keyboard;

/**
 * Callback fired when a wheel's current value changes.
 */
public interface OnWheelChangedListener {

    /**
     * 回调接口，值改变
     * @param wheel 改变的滚轴
     * @param oldValue 旧值
     * @param newValue 新值
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
    
}
