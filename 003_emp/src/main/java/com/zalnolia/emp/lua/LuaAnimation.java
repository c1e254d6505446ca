/*
 * Static bridge that lets Lua scripts build and drive two kinds of animation: tween animations
 * made as SkewTransformAnimation, and frame sequences made as FrameAnimationDrawable. Each setter
 * checks the runtime type and ignores objects it does not recognize. The expected order is create,
 * then set frame, duration, curve and repeat count, then add to a view, then play. add records the
 * host view in the static animationViews table, which play and detachView both read. The stop
 * callbacks installed at creation are DetachingCallback, which drops that mapping and removes or
 * clears the host before calling Lua by index.
 */
package com.zalnolia.emp.lua;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import com.zalnolia.emp.AnimationCallback;
import com.zalnolia.emp.FrameAnimationDrawable;
import com.zalnolia.emp.SkewTransformAnimation;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * lua动画
 * 动画对象，包含了逐帧动画，补间动画功能。
 */
public class LuaAnimation {
	public static final String TAG = "LuaAnimation";
	// key为动画，value为承载动画的View
	private static Hashtable animationViews = new Hashtable();
	
	// 曲线枚举类型
	enum Curve {
		/**
		 * Ordinals are the numbers Lua passes to setCurve: 0 linear, 1 ease-in, 2 ease-out, 3
		 * ease-in-out.
		 */
		LINEAR, // 均匀的通过整个动画的动画过渡
		EASE_IN, // 慢慢地开始，然后逐渐加快的动画过渡
		EASE_OUT, // 快速开始，但逐渐减慢的动画过渡
		EASE_INOUT // 慢慢地开始，加速度中间变得更快然后慢慢结束的动画过渡
		;
		/**
		 * Returns a copy of the values array, so the caller gets its own array.
		 */
		public static Curve[] copyValues() {
			return (Curve[]) values().clone();
		}
	};

	/**
	 * 创建一个动画，
	 * 
	 * @return Animation对象
	 */
	public static Object newAnimation(int luaIndex, int onAnimationStopIndex) {
		// The cancel callback is a DetachingCallback, so a cancelled tween always detaches from
		// its view before Lua is called. setStopListener can later replace the Lua indexes stored
		// here.
		Object object = null;
		object = new SkewTransformAnimation();
		// 设置停止动画回调
		((SkewTransformAnimation) object).setCancelCallback(new DetachingCallback());
		((SkewTransformAnimation) object).setCancelValue(luaIndex, onAnimationStopIndex);
		return object;
	}

	/**
	 * 创建一序列帧动画
	 * 
	 * @return AnimationDrawable对象
	 */
	public static Object newFrames(CLEntity frameNames) {
		FrameAnimationDrawable animationDrawable = new FrameAnimationDrawable();
		// Every frame drawable is added to the shared allAnimations list as soon as it is created.
		FrameAnimationDrawable.allAnimations.add(animationDrawable);
		animationDrawable.setStopCallback(new DetachingCallback());
		if(null != frameNames){
			// Rewinds the Lua table iterator so the names are read from the first entry, keeping
			// their order. A null table leaves the drawable with no frame names.
			frameNames.reset();
			ArrayList list = new ArrayList();
			while (frameNames.next()) {
				list.add(frameNames.getValue());
			}
			animationDrawable.setFrameNames(list);
		}
		return animationDrawable;
	}

	/**
	 * 设置显示区域,并负责初始化操作
	 * 
	 * @param object
	 *            Animation/FrameAnimationDrawable
	 * @param rect
	 *            ：Cltable：x，y，width，height
	 */
	public static void setFrame(Object object, CLEntity rect) {
		// Missing keys and blank strings become 0. Present values go through String.valueOf, so
		// numbers and numeric strings are both accepted.
		HashMap rectObject = rect.toHashMap();
		String xi = rectObject.get("x") == null ? null : String.valueOf(rectObject.get("x"));
		String yi = rectObject.get("y") == null ? null : String.valueOf(rectObject.get("y"));
		String wi = rectObject.get("width") == null ? null : String.valueOf(rectObject.get("width"));
		String hi = rectObject.get("height") == null ? null : String.valueOf(rectObject.get("height"));

		float x = 0;
		float y = 0;
		float w = 0;
		float h = 0;
		try {
			// Each value is parsed as a float, cut to an int, then scaled by
			// Utils.defaultToScreen. For example, "10.7" becomes 10 before scaling.
			x = (xi != null && !"".equals(xi.trim())) ? Utils.defaultToScreen((int) Float.parseFloat(xi)) : 0;
			y = (yi != null && !"".equals(yi.trim())) ? Utils.defaultToScreen((int) Float.parseFloat(yi)) : 0;
			w = (wi != null && !"".equals(wi.trim())) ? Utils.defaultToScreen((int) Float.parseFloat(wi)) : 0;
			h = (hi != null && !"".equals(hi.trim())) ? Utils.defaultToScreen((int) Float.parseFloat(hi)) : 0;
		} catch (Exception e) {
			// On any parse failure, width and height become -1. Coordinates parsed before the
			// failure keep their values.
			w = -1;
			h = -1;
			Utils.printLog(TAG, "数据格式有误");
			Utils.printException(e);
		}

		// Frame drawables store the scaled float bounds. Tween animations receive the four values
		// as ints.
		if (object instanceof FrameAnimationDrawable) {
			((FrameAnimationDrawable) object).setFrameBounds(x, y, w, h);
		} else if (object instanceof Animation) {
			((Animation) object).initialize((int) x, (int) y, (int) w, (int) h);
		}
	}

	/**
	 * 设置播放时间
	 * 
	 * @param object
	 *            Animation/FrameAnimationDrawable
	 * @param frames
	 *            Lua索引 (逐帧动画按它找到页面)
	 * @param duration
	 *            毫秒
	 */
	public static void setDuration(Object object, int frames, int duration) {
		// For frame drawables the first argument is passed to loadFrames together with the
		// duration. Tweens only take the duration in milliseconds.
		if (object instanceof FrameAnimationDrawable) {
			((FrameAnimationDrawable) object).loadFrames(frames, duration);
		} else if (object instanceof Animation) {
			((Animation) object).setDuration(duration);
		}
	}

	/**
	 * 曲线：lua端传来的数字，对应曲线枚举索引
	 * 
	 * @param object
	 *            Animation
	 * @param curveIndex
	 *            曲线数字
	 */
	public static void setCurve(Object object, int curveIndex) {
		if (object instanceof Animation) {
			Animation animation = (Animation) object;
			Curve[] curves = Curve.copyValues();

			// curveIndex must be 0 to 3. Any other value throws ArrayIndexOutOfBoundsException
			// from the array lookup, before the switch is reached.
			switch (curves[curveIndex]) {
			case LINEAR:
				animation.setInterpolator(new LinearInterpolator());
				break;
			case EASE_IN:
				animation.setInterpolator(new AccelerateInterpolator());
				break;
			case EASE_OUT:
				animation.setInterpolator(new DecelerateInterpolator());
				break;
			case EASE_INOUT:
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				break;
			default:

				break;
			}
		}
	}

	/**
	 * 设置重复次数
	 * 
	 * @param object
	 *            Animation/FrameAnimationDrawable
	 * @param repeatCount
	 *            重复次数
	 */
	public static void setRepeatCount(Object object, int repeatCount) {
		if (object instanceof FrameAnimationDrawable) {
			// Any count of 1 or less becomes 1, except -1, which is passed through. For example, 0
			// and -5 both become 1, while 5 stays 5.
			if (repeatCount <= 1 && repeatCount != -1) {
				((FrameAnimationDrawable) object).setRepeatCount(1);
			} else {
				((FrameAnimationDrawable) object).setRepeatCount(repeatCount);
			}
		} else if (object instanceof Animation) {
			// The tween branch applies the same rule. The -1 kept here equals Animation.INFINITE.
			if (repeatCount <= 1 && repeatCount != -1) {
				((Animation) object).setRepeatCount(1);
			} else {
				((Animation) object).setRepeatCount(repeatCount);
			}
		}
	}

	// 添加到图层，一个显示对象可以更换不同的动画。
	public static void add(final Object object, LuaMetatable metatable) {
		// A null object returns at once, since Hashtable rejects null keys.
		if (null == object) {
			return;
		}
		
		// Any earlier host of this animation is detached first, so one animation object is bound
		// to at most one view at a time.
		detachView(object);
		
		final View view = metatable.getView();

		if (object instanceof FrameAnimationDrawable) {
			final FrameAnimationDrawable animationDrawable = (FrameAnimationDrawable) object;
			int w = animationDrawable.right;
			int h = animationDrawable.bottom;
			int x = animationDrawable.left;
			int y = animationDrawable.top;
			
			// Sizes below 0, such as the -1 that setFrame writes on bad input, leave the drawable
			// unattached and unrecorded, so a later play does nothing.
			if (w < 0 || h < 0) {
				// 宽度为－1，说明没设置大小，不显示
				return;
			}
			ViewGroup group;
			// If the view is a container, the frame is placed inside it at the drawable's own left
			// and top.
			if (view instanceof ViewGroup) {
				group = (ViewGroup) view;
			} else {
				// 非容器控件添加到父容器中，坐标加上控件的显示区域偏移
				group = (ViewGroup) view.getParent();
				// A plain view places the frame in its parent, offset by the view's display space.
				// For example, left 10 with a display-space left of 50 gives x = 60.
				x = animationDrawable.left + metatable.getLayout().getDisplaySpace().left;
				y = animationDrawable.top + metatable.getLayout().getDisplaySpace().top;
			}
			// The parent's layout type decides how the wrapper is positioned: AbsoluteLayout uses
			// absolute coordinates and LinearLayout uses margins. Any other parent, or no parent
			// at all, falls through to setting the drawable as the view's own background.
			if (group instanceof AbsoluteLayout) {
				final AbsoluteLayout parent = (AbsoluteLayout) group;
				AbsoluteLayout.LayoutParams lp1 = new AbsoluteLayout.LayoutParams(animationDrawable.right, animationDrawable.bottom, x, y);
				// 创建容器，将动画背景作为容器背景添加
				final AbsoluteLayout layout = new AbsoluteLayout(view.getContext());
				layout.setLayoutParams(lp1);
				layout.setBackgroundDrawable(animationDrawable);
				// addView is posted through the metatable, while the mapping is stored right away.
				// play and detachView can therefore find the wrapper before it is actually
				// attached.
				metatable.post(new Runnable() {
					@Override
					public void run() {
						parent.addView(layout);
					}
				});
				animationViews.put(object, layout);
				
			} else if (group instanceof LinearLayout) {
				final LinearLayout parent = (LinearLayout) group;
				// 创建容器，将动画背景作为容器背景添加
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(animationDrawable.right, animationDrawable.bottom);
				lp1.leftMargin = x;
				lp1.topMargin = y;
				final LinearLayout layout = new LinearLayout(view.getContext());
				layout.setLayoutParams(lp1);
				layout.setBackgroundDrawable(animationDrawable);
				metatable.post(new Runnable() {
					@Override
					public void run() {
						parent.addView(layout);
					}
				});
				animationViews.put(object, layout);
			} else {
				// The view itself becomes the host, so detachView later clears its animation
				// instead of removing anything.
				metatable.post(new Runnable() {
					@Override
					public void run() {
						view.setBackgroundDrawable(animationDrawable);
					}
				});
				animationViews.put(object, view);
			}
		} else if (object instanceof Animation) {
			// The tween is set on the view directly, not posted, and the view itself is recorded
			// as the host.
			view.setAnimation((Animation) object); 
			animationViews.put(object, view);
		}
	}

	/**
	 * 开始显示动画
	 * @param renderIndex renderId
	 * @param animation
	 *            动画对象
	 */
	public static void play(int renderIndex, final Object animation) {
		// Without a recorded host, because add was never called, was refused, or was undone by
		// detachView, play does nothing.
		View view = (View) animationViews.get(animation);
		if (view != null) {
			EMPRender.get(renderIndex).getGUIFactory().addGUITask(new AnimationPlayRunnable(view, animation));
		}
	}

	/**
	 * 停止动画
	 * @param renderIndex renderId
	 * @param object
	 *            动画对象
	 */
	public static void stop(final int renderIndex, final Object object) {
		// Stop works only on the object itself and leaves animationViews untouched. Types other
		// than these two are ignored.
		if (object instanceof AnimationDrawable) {
			((AnimationDrawable) object).stop();
		} else if (object instanceof Animation) {
			((Animation) object).cancel();
		}
	}

	/**
	 * 设置开始播放时回调函数
	 * 
	 * @param object
	 *            动画对象
	 * @param renderIndex
	 *            LUA索引
	 * @param index
	 *            回调函数索引
	 */
	public static void setStartListener(final Object object, int renderIndex, final int index) {
		// The start hook is a plain CallbackListener, so starting only calls Lua and never
		// detaches the view.
		CallbackListener callback = new CallbackListener();
		if (object instanceof SkewTransformAnimation) {
			((SkewTransformAnimation) object).setStartCallback(renderIndex, index, callback);
		} else if (object instanceof FrameAnimationDrawable) {
			((FrameAnimationDrawable) object).setStartCallback(renderIndex, index, callback);
		}
	}

	/**
	 * 设置播放完成回调函数
	 * 
	 * @param object
	 *            动画对象
	 * @param renderIndex
	 *            LUA索引
	 * @param index
	 *            回调函数索引
	 */
	public static void setStopListener(final Object object, int renderIndex, final int index) {
		// Only the Lua indexes are replaced. The DetachingCallback installed at creation stays in
		// place.
		if(object instanceof SkewTransformAnimation){
			((SkewTransformAnimation) object).setCancelValue(renderIndex, index);
		}else if(object instanceof FrameAnimationDrawable){
			((FrameAnimationDrawable) object).setStopTime(renderIndex, index);
		}
	}

	private static void detachView(Object object) {
		View animView = (View) animationViews.get(object);
		// The mapping is removed before the UI work is posted, so a following add or play no
		// longer sees the old host.
		animationViews.remove(object);
		if (null != animView) {
			// 检查是否是帧动画的容器
			if (object instanceof FrameAnimationDrawable && (animView instanceof AbsoluteLayout || animView instanceof LinearLayout) && null != animView.getParent()) {
				// The if above matches wrapper containers that add created for frame drawables and
				// that are still attached. These wrappers are removed from their parent on the UI
				// thread.
				final ViewGroup parent = (ViewGroup) animView.getParent();
				final View view = animView;
				parent.post(new Runnable() {
					@Override
					public void run() {
						parent.removeView(view);
					}
				});
			} else {
				final View view = animView;
				// Tweens, and frame drawables used as a view's own background, are handled by
				// clearing the view's animation on its thread.
				animView.post(new Runnable() {
					@Override
					public void run() {
						view.clearAnimation();
					}
				});
			}
		}
	}

	/**
	 * 对于动画完成事件，进行解绑View的工作
	 * 
	 */
	static class DetachingCallback extends CallbackListener {

		/**
		 * Detaching runs before the Lua callback, so the host is already unbound when the script
		 * receives the event.
		 */
		@Override
		public void onAnimationEvent(Object object, int luaIndex, int index) {
			// 解绑View
			detachView(object);
			super.onAnimationEvent(object, luaIndex, index);
		}
	}

	static class CallbackListener implements AnimationCallback {

		/*
		 * @param object
		 *            动画对象
		 * @param renderIndex
		 *            LUA索引
		 * @param index
		 *            回调函数索引
		 */
		@Override
		public void onAnimationEvent(Object object, int renderIndex, int index) {
			// Exceptions from the lookup or from Lua are logged and swallowed, so they never
			// propagate back into the animation code.
			try {
				EMPLua eMPLua = EMPLuaFactory.getEMPLua(renderIndex);
				// An index of 0 or less means no Lua function was registered, and the callback is
				// skipped.
				if(eMPLua != null && index > 0){
					eMPLua.callback(index);
				}
			} catch (Exception e) {
				Utils.printException(e);
			}
		}
	}
}
