/*
 * Starts an Animation on a View when run. If the animation has a scale or position part, any
 * animation already on the view is cleared first; otherwise the new one is started directly.
 */
package com.zalnolia.emp;

import android.view.View;
import android.view.animation.Animation;

public class AnimationStarter implements Runnable {
	final boolean hasScale, hasPosition;
	final View view;
	final Animation animation;

		public AnimationStarter(boolean hasScale, boolean hasPosition, View view, Animation animation) {
			this.hasScale = hasScale;
			this.hasPosition = hasPosition;
			this.view = view;
			this.animation = animation;
		}

		public void run() {

			if (hasScale || hasPosition) {

				if (view.getAnimation() != null) {
					view.clearAnimation();
				}

			}

			view.startAnimation(animation);
		}
	}
