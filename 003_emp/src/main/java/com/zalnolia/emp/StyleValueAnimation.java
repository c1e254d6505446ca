/*
 * Animates an element's alpha through ViewAlphas.setElementAlpha, interpolating linearly between
 * two values instead of changing the transformation.
 */
package com.zalnolia.emp;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.w3c.dom.Element;

public class StyleValueAnimation extends Animation
{
    private View view = null;
    private float fromValue = 1.0f;
    private float toValue = 1.0f;
    private Element element = null;

    public StyleValueAnimation(View view, Element e, float fromX, float toX)
    {
        super();
        this.element = e;
        this.view = view;
        this.fromValue = fromX;
        this.toValue = toX;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // From 1.0 to 0.0 at interpolatedTime 0.25 gives 0.75.
        float newAlphaValue = fromValue + (toValue - fromValue)
                * interpolatedTime;
        ViewAlphas.setElementAlpha(element, newAlphaValue);
    }

    /**
     * Tells the framework this animation alters neither the matrix nor the bounds.
     */
    public boolean willChangeTransformationMatrix()
    {
        return false;
    }

    public boolean willChangeBounds()
    {
        return false;
    }

    @Override
    public void initialize(int child_width, int child_height, int parent_width, int parent_height)
    {
        super.initialize(child_width, child_height, parent_width, parent_height);
    }
}
