package com.zalnolia.emp;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * Sets the segment's own title image as the left drawable with no padding, and asks for a redraw.
 */
public class CompoundDrawableClearer implements Runnable
{
    final Drawable drawable;
    final TextView button;

    public CompoundDrawableClearer(Drawable drawable, TextView button)
    {
        this.drawable = drawable;
        this.button = button;
    }

    public void run()
    {
        button.setCompoundDrawables(drawable, null, null, null);
        button.setCompoundDrawablePadding(0);
        button.postInvalidate();
    }
}
