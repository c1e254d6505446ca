/*
 * Starts the animation held by an AnimationPlayRunnable as either a FrameAnimationDrawable or an
 * Android Animation. Any other type is ignored.
 */
package com.zalnolia.emp;

import android.view.animation.Animation;

import com.zalnolia.emp.lua.AnimationPlayRunnable;

public class AnimationStartRunnable implements Runnable {
	final AnimationPlayRunnable outer;

	public AnimationStartRunnable(AnimationPlayRunnable animation) {
        outer = animation;
	}
	public void run() {
		if(outer.animation instanceof FrameAnimationDrawable ){
			((FrameAnimationDrawable)outer.animation).start();
		}else if(outer.animation instanceof Animation){
			((Animation)outer.animation).start();
		}
	}
}
