package com.zalnolia.emp;

import com.zalnolia.emp.lua.LuaTransition$7;

public class AnimationStarter implements Runnable {
	final LuaTransition$7 outer;

		public AnimationStarter(LuaTransition$7 outer) {
			this.outer = outer;
		}

		/**
		 * If either flag is set, any running animation is cleared before the new one starts.
		 * Otherwise the new one is started without clearing.
		 */
		public void run() {

			if (outer.val$a$ || outer.val$b) {

				if (outer.val$a$$.getAnimation() != null) {
					outer.val$a$$.clearAnimation();
				}

			}

			outer.val$a$$.startAnimation(outer.val$a$$$);
		}
	}
