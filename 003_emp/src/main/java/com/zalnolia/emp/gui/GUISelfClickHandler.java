/*
 * Adds a boolean click handler to the selfClick contract it inherits.
 */
package com.zalnolia.emp.gui;

/**
 * 该接口主要用于接管原生的onclick事件
 * */
public interface GUISelfClickHandler extends GUISelfOnClick {
    boolean handleClick();
}
