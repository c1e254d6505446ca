/*
 * Callback that receives an animation object, its numeric id and a time value.
 */
package com.zalnolia.emp;

public interface AnimationCallback
{
    public void onAnimationEvent(Object animation, int animationId, int time);
}
