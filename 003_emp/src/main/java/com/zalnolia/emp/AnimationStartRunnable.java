package com.zalnolia.emp;

import android.view.animation.Animation;

import com.zalnolia.emp.lua.LuaAnimation$5;

public class AnimationStartRunnable implements Runnable {
	final LuaAnimation$5 outer;

	public AnimationStartRunnable(LuaAnimation$5 animation) {
        outer = animation;
	}
	public void run() {
		// Handles frame-drawable and view animations. Any other type is ignored.
		if(outer.val$a$ instanceof FrameAnimationDrawable ){
			((FrameAnimationDrawable)outer.val$a$).start();
		}else if(outer.val$a$ instanceof Animation){
			((Animation)outer.val$a$).start();
		}
	}
}
