/*
 * Sets a text view's four compound drawables, running directly on the thread with id 1 and
 * otherwise posting the work to the render's activity with runOnUiThread. It also keeps a static
 * counter that nextCounter increments and resetCounter clears.
 */
package com.zalnolia.emp;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.gui.atom.InputText;
import com.zalnolia.emp.tool.ControlConfig;

public class TextDrawableHelper
{
    private static int counter = 0;

    /**
     * Increments first, so the first call after a reset returns 1.
     */
    static int nextCounter()
    {
        counter++;
        return counter;
    }

    public static void resetCounter()
    {
        counter = 0;
    }

    public static void setCompoundDrawables(final TextView view, final Drawable left,
            final Drawable top, final Drawable right, final Drawable bottom)
    {
        // Thread id 1 is taken as the UI thread; other threads hand the work to the activity and
        // also request a redraw.
        if (Thread.currentThread().getId() == 1)
            applyCompoundDrawables(left, top, right, bottom, view);
        else
        {
            Activity act = AndroidEMPBuilder
                    .getActivity(AndroidResources.getInstance().getEMPRender());
            act.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    applyCompoundDrawables(left, top, right, bottom, view);
                    view.postInvalidate();
                }
            });
        }
    }

    private static void applyCompoundDrawables(Drawable left, Drawable top, Drawable right,
            Drawable bottom, TextView view)
    {
        // For an InputText with default left padding 0, a non-null left drawable zeroes the left
        // padding; a null one leaves it as is.
        if (view instanceof InputText && ControlConfig.InputText.DEF_PADDING_LEFT == 0)
        {
            int paddingLeft = (left == null) ? view.getPaddingLeft() : 0;
            view.setPadding(paddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        }
        view.setCompoundDrawables(left, top, right, bottom);
    }
}
