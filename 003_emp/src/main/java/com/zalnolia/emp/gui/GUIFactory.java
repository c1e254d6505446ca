/*
 * Abstract bridge between rendering and the platform GUI. Subclasses show dialogs and windows,
 * create a GUIView for an element, and draw single elements and root pages. They also run tasks
 * immediately or after a delay, and apply property, element and event-list updates. The EMPRender
 * given to the constructor is kept in a public field.
 */
package com.zalnolia.emp.gui;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.compose.Compose;

import org.w3c.dom.Element;

public abstract class GUIFactory {

    public EMPRender mEMPRender  = null;
    public GUIFactory(EMPRender empRender) {
    	mEMPRender = empRender;
    }
    public abstract void onShowDialog(GUIEventListener eventListener, String... buttons);

    public abstract void onShowGUIWindow(Element element, int width, int height, boolean addToBack);

    public abstract void onHideGUIWindow(int which, int code);

    public abstract GUIView onCreateGUIView(Element element);

    public abstract void onDrawElement(GUIElement guiElement);

    public abstract void onDrawElement(GUIElement guiElement, boolean layout);

    public abstract void onDrawRootElement(GUIElement guiElement, int style, Compose.OnPageListener listener);

    public abstract void addGUITask(Runnable task);

    public abstract void addGUITaskDelayed(Runnable task, long delayMillis);

    public abstract boolean onFinish();

    public abstract void onUpdateProperty(Element element, String property, String value);

    public abstract void onUpdateElement(Element element);

    public abstract void onBindEventList(Element element);

    /**
     * Callback handed to onShowDialog alongside its button labels.
     */
    public interface GUIEventListener {

        void onClick(final Object source, final int which);
    }
}
