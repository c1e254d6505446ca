/*
 * Captures an element's view, style, animation and remove-child objects from its DOM user data at
 * construction. It also captures the parent element's view and clear data, and keeps them all in a
 * holder for later drawing. Reading the remove-child entry also clears it, so a pending value goes
 * only to the first GUIElement built after it was set.
 */
package com.zalnolia.emp.gui;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GUIElement {
    private final Element element;

    private final Object view;
    private final Object style;
    private final Object animation;
    private final Object remove;
    
    private final Object parentView;
    private final Object parentClear;
    /**
     * False unless set through the two-argument constructor; this is the only non-final field.
     */
    private boolean rootElement; //是不是根dom

    public GUIElement(Element element) {
        this.element = element;

        view = element.getUserData("user_data_view");
        style = element.getUserData("user_data_style");
        animation = element.getUserData("user_data_animation");
        remove = element.getUserData("user_data_removeChild");
        // Because the entry is cleared right after the read, a second GUIElement for the same
        // element sees null for remove until the entry is set again.
        element.setUserData("user_data_removeChild", null, null);

        Node parent = element.getParentNode();
        // When the parent is not an Element, such as the Document above the root, both parent
        // fields are null.
        if (parent != null && parent instanceof Element) {
            Element pel = (Element) parent;
            parentView = pel.getUserData("user_data_view");
            parentClear = pel.getUserData("user_data_clear");
        } else {
            parentView = null;
            parentClear = null;
        }
    }

    public GUIElement(Element element, boolean rootElement) {
        this(element);
        this.rootElement = rootElement;
    }

    public Element getElement() {
        return element;
    }

    public Object getView() {
        return view;
    }

    public Object getStyle() {
        return style;
    }

    public Object getAnimation() {
        return animation;
    }

    public Object getRemove() {
        return remove;
    }

    public Object getParentView() {
        return parentView;
    }

    public Object getParentClear() {
        return parentClear;
    }

    public boolean isRootElement() {
        return rootElement;
    }
}
