package com.zalnolia.emp.gui.atom.keyboard;

/**
 * Source of the items a {@link WheelView} shows.
 */
public interface WheelAdapter {

    /**
     * @param index 条目位置
     * @return 该位置的条目，位置越界时为 null
     */
    Object getItem(int index);

    /**
     * @return 条目总数
     */
    int getItemsCount();

    /**
     * @return 最长条目的字符数
     */
    int getMaximumLength();

}
