package com.zalnolia.emp;

import com.zalnolia.emp.dom.css.SegmentLayout;
import com.zalnolia.emp.dom.css.SegmentLayout$1;

/**
 * Sets the segment background as the left drawable with no padding, and asks for a redraw.
 */
public class CompoundDrawableClearer implements Runnable
{
    final SegmentLayout$1 owner;

    public CompoundDrawableClearer(SegmentLayout$1 segmentlayout)
    {
        owner = segmentlayout;
    }

    public void run()
    {
        owner.val$a$.setCompoundDrawables(SegmentLayout.getBgDrawable(owner.this$0), null, null, null);
        owner.val$a$.setCompoundDrawablePadding(0);
        owner.val$a$.postInvalidate();
    }
}
