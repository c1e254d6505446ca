package com.zalnolia.emp;

import android.widget.TextView;

import com.zalnolia.emp.dom.css.SegmentLayout;

/**
 * Sets the segment background as the left drawable with no padding, and asks for a redraw.
 */
public class CompoundDrawableClearer implements Runnable
{
    final SegmentLayout owner;
    final TextView button;

    public CompoundDrawableClearer(SegmentLayout segmentlayout, TextView button)
    {
        owner = segmentlayout;
        this.button = button;
    }

    public void run()
    {
        button.setCompoundDrawables(SegmentLayout.getBgDrawable(owner), null, null, null);
        button.setCompoundDrawablePadding(0);
        button.postInvalidate();
    }
}
