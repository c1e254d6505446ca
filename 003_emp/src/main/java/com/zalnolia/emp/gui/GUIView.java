package com.zalnolia.emp.gui;

import com.zalnolia.emp.dom.css.Layout;

import org.w3c.dom.Element;

public interface GUIView {

    /**
     * 构造视图层数据结构
     *
     * @return 可组合的数据结构
     */
    Layout onBuildLayout();

    /**
     * 将Element与UI元素绑定(监听器/UI携带信息等)
     *
     * @param element 需要构造视图的元素
     */
    void onBindElement(Element element);
}
