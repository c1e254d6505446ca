/*
 * Resizes a view by writing interpolated width and height into its layout params on every frame.
 */
package com.zalnolia.emp;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zalnolia.emp.tool.Utils;

public class SizeAnimation extends Animation
{
    private View view = null;
    private int fromWidth = 0;
    private int fromHeight = 0;
    private int toWidth = 0;
    private int toHeight = 0;

    public SizeAnimation(View view, float radius1, float x1, float radius2, float y2)
    {
        super();
        this.view = view;
        // Arguments map by position: radius1 and radius2 are the start and end widths, x1 and y2
        // the start and end heights.
        this.fromWidth = (int) radius1;
        this.toWidth = (int) radius2;

        this.fromHeight = (int) x1;
        this.toHeight = (int) y2;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // From width 100 to 200 at interpolatedTime 0.3 gives 100 + 100 * 0.3 = 130, truncated to
        // int.
        int newWidth = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
        int newHeight = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        try
        {
            ViewGroup.LayoutParams lp = this.view.getLayoutParams();
            lp.width = newWidth;
            lp.height = newHeight;
            view.setLayoutParams(lp);
            view.invalidate();
        }
        catch (Exception e)
        {
            // Any failure, such as a view without layout params, is printed and that frame is
            // skipped.
            Utils.printException(e);
        }
    }

    @Override
    public void initialize(int child_width, int child_height, int parent_width, int parent_height)
    {
        super.initialize(child_width, child_height, parent_width, parent_height);
    }
}
