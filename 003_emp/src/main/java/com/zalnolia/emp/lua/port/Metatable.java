package com.zalnolia.emp.lua.port;

import org.w3c.dom.Element;

/**
 * A page element as the Lua side sees it: a handle bound to one DOM element, which the bound
 * element can be read from and replaced in.
 */
public interface Metatable {

    /**
     * @return the DOM element this handle is bound to
     */
    Element getElement();

    /**
     * Binds this handle to another DOM element.
     */
    void setElement(Element element);
}
