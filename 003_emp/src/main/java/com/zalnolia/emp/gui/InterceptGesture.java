/*
 * Lets a view accept a GUIGesture object for its gesture handling.
 */
package com.zalnolia.emp.gui;

import com.zalnolia.emp.gui.atom.atomrela.GUIGesture;

public interface InterceptGesture {

    /**
     * 设置手势处理
     */
    void setGUIGesture(GUIGesture gesture);
}
