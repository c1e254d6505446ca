/*
 * Declares a click hook that receives the EMPRender to act on.
 */
package com.zalnolia.emp.gui;

import com.zalnolia.emp.render.EMPRender;

public interface GUISelfOnClick {

    void selfClick(EMPRender respond);
}
