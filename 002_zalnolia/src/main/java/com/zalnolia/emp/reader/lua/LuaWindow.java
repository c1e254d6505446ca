/*
 * Opens an attachment path in a browser bound to the render and activity looked up by index, and
 * reports any returned error code through that render's error alert.
 */
package com.zalnolia.emp.reader.lua;

import android.app.Activity;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.reader.AttachmentBrowser;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

public class LuaWindow {

    public static void open(int index, String path) {
        EMPRender render = EMPRender.get(index);
        Activity activity = AndroidEMPBuilder.getActivity(render);
        AttachmentBrowser browser = new AttachmentBrowser(activity, render);
        String errorCode = browser.open(path);
        // An error code that Utils.isEmpty accepts raises no alert; any other code is shown as a
        // one-element array.
        if (!Utils.isEmpty(errorCode)) {
            render.errorAlert(new String[]{errorCode});
        }
    }
}
