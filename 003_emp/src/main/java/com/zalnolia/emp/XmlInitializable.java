/*
 * Contract for objects that set themselves up from a DOM element.
 */
package com.zalnolia.emp;

import org.w3c.dom.Element;

public interface XmlInitializable
{
    void init(Element descriptor);
}
