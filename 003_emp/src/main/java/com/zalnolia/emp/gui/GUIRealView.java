/*
 * Declares one hook for building a real view from an Android Context.
 */
package com.zalnolia.emp.gui;

import android.content.Context;

public interface GUIRealView {
    void initRealView(Context context);
}
