/*
 * Declares what a platform builder must supply to the engine: a renderer setter, factory methods
 * that each return one subsystem object, and calls for closing the keyboard, clearing the cache
 * and tearing down. The interface itself sets no order for these calls.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.data.attachment.Attachment;
import com.zalnolia.emp.device.DeviceManager;
import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.gui.atom.keyboard.KeyBoardManager;
import com.zalnolia.emp.js.EMPJsFactory;
import com.zalnolia.emp.render.EMPRender;

public interface EMPBuilder {

    public void setEMPRender(EMPRender were);
    public GUIFactory buildGUIFactory();
    public Resources buildResources();
    public EMPJsFactory buildEMPJsFactory();
    public Attachment buildAttachment();
    public DeviceManager buildDeviceManager();
    public KeyBoardManager buildKeyBoardManager();
    public void closeKeyboard();
    public void clearCache();
    public void destroy();

}
