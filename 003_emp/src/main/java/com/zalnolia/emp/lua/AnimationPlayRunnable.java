/*
 * Task that LuaAnimation.play queues on the render's GUI factory. When it runs, it posts the start
 * of the animation onto the host view's message queue.
 */
package com.zalnolia.emp.lua;

import android.view.View;

import com.zalnolia.emp.AnimationStartRunnable;

/**
 * 动画播放任务
 */
public final class AnimationPlayRunnable implements Runnable{
	
	
	final View view;
	public final Object animation;
	
	public AnimationPlayRunnable(View view,Object animation) {
		this.view = view;
		this.animation = animation;
	}

	@Override
	public void run() {
		//开始动画
		view.post(new AnimationStartRunnable(this));
	}

}
