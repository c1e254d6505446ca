/*
 * Moves a view from one point to another by rewriting its AbsoluteLayout position on every
 * animation frame rather than through the transformation matrix.
 */
package com.zalnolia.emp;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.tool.Utils;

public class PositionAnimation extends Animation
{
    private View view = null;
    private int fromX = 0;
    private int fromY = 0;
    private int toX = 0;
    private int toY = 0;

    public PositionAnimation(View view, float x1, float y1, float x2, float y2)
    {
        super();
        this.view = view;
        // Coordinates are truncated to int at construction, so fractional positions are lost.
        this.fromX = (int) x1;
        this.toX = (int) x2;
        this.fromY = (int) y1;
        this.toY = (int) y2;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Linear interpolation, truncated: from 10 to 110 at interpolatedTime 0.25 gives 10 + 100
        // * 0.25 = 35.
        int newX = (int) (fromX + (toX - fromX) * interpolatedTime);
        int newY = (int) (fromY + (toY - fromY) * interpolatedTime);
        ViewGroup.LayoutParams lp = this.view.getLayoutParams();
        // Views with other layout params are not moved; each frame only logs a message.
        if (lp instanceof AbsoluteLayout.LayoutParams)
        {
            AbsoluteLayout.LayoutParams newLp = (AbsoluteLayout.LayoutParams) lp;
            newLp.x = newX;
            newLp.y = newY;
            view.setLayoutParams(newLp);
            view.invalidate();
        }
        else
        {
            Utils.printLog("EmpXYAnimation", "Not AbsoluteLayout!  This Class can not handle it!!");
        }
    }

    @Override
    public void initialize(int child_width, int child_height, int parent_width, int parent_height)
    {
        super.initialize(child_width, child_height, parent_width, parent_height);
    }
}
