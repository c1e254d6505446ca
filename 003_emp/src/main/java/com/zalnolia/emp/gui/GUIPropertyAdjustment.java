package com.zalnolia.emp.gui;

/**
 * <p/>
 * 属性调整接口
 */
public interface GUIPropertyAdjustment {

    /**
     * 根据属性名称，调整属性值
     *
     * @param name  属性名称
     * @param value 属性调整后的值
     * @return 操作成功
     */
    public boolean luaPropertyAdjustment(String name, String value);
}
