package com.zalnolia.emp.gui.atom.keyboard;

/**
 * Callback fired when a wheel starts and stops scrolling.
 */
public interface OnWheelScrollListener {
    
    /**
     * 回调接口，滚动开始了
     * @param wheel 滚动的滚轴
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * 回调接口，滚动停止了
     * @param wheel 滚动的滚轴
     */
    void onScrollingFinished(WheelView wheel);
    
}
