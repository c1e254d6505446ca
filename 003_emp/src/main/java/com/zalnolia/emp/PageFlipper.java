/*
 * A view flipper that swaps pages using a pair of in and out animations loaded by name from the
 * app's anim resources. setAnimationStyle picks the pair; pushPage adds a view carrying the out
 * animation, while pushPageWithAnimation adds it with the in animation and remembers it as the
 * pending page. When that in animation ends, the shared end listener moves the pending page out of
 * the flipper into the flipper's own parent, replacing the flipper there. It then reports the
 * finished page to the page listener through a task run on the render's thread pool.
 */
package com.zalnolia.emp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.render.compose.Compose;
import com.zalnolia.emp.tool.Utils;

public class PageFlipper extends ViewFlipper {
	public void setAnimationStyle(int value) {
		switch (value) {
		// Codes 4 to 7 each select one in/out pair; any other value keeps the pair already loaded
		// and simply applies it again.
		case 4:
			inAnimation = AnimationUtils.loadAnimation(context, Utils
					.getResourcesId(context, "page_left_in", "anim"));
			outAnimation = AnimationUtils.loadAnimation(context, Utils
					.getResourcesId(context, "page_right_out", "anim"));
			break;
		case 5:
			inAnimation = AnimationUtils.loadAnimation(context, Utils
					.getResourcesId(context, "page_right_in", "anim"));
			outAnimation = AnimationUtils.loadAnimation(context, Utils
					.getResourcesId(context, "page_left_out", "anim"));
			break;
		case 6:
			inAnimation = AnimationUtils.loadAnimation(context, Utils
					.getResourcesId(context, "page_up_in", "anim"));

			outAnimation = AnimationUtils.loadAnimation(context, Utils
					.getResourcesId(context, "page_down_out", "anim"));
			break;
		case 7:
			inAnimation = AnimationUtils.loadAnimation(context, Utils
					.getResourcesId(context, "page_down_in", "anim"));
			outAnimation = AnimationUtils.loadAnimation(context, Utils
					.getResourcesId(context, "page_up_out", "anim"));
			break;
		}
		setInAnimation(inAnimation);
		setOutAnimation(outAnimation);
	}

	public void pushPage(View view) {
		// A view can have only one parent, so it is detached from any old one before being added
		// here.
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		view.setAnimation(outAnimation);
		addView(view);
	}

	public void pushPageWithAnimation(View view) {
		pendingView = view;
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		// The end listener is set on this view's animation, so setAnimationStyle must already have
		// loaded inAnimation.
		view.setAnimation(inAnimation);
		view.getAnimation().setAnimationListener(animationEndListener);
		addView(view);
	}

	public PageFlipper(Context context) {
		super(context);
		this.context = context;
		// The flipper draws nothing of its own; only its children are drawn.
		setWillNotDraw(true);
		setWillNotCacheDrawing(true);
		animationEndListener = new AnimationEndListener();
	}

	public void setPageListener(Compose.OnPageListener l) {
		pageListener = l;
	}

	public void setRender(EMPRender render) {
		this.render = render;
	}

	private EMPRender render = null;
	private Context context = null;
	private Animation outAnimation = null;
	private Animation inAnimation = null;
	private Compose.OnPageListener pageListener;
	private View pendingView = null;
	private AnimationEndListener animationEndListener = null;

	class AnimationEndListener implements Animation.AnimationListener {

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// once the new page has slid in, it replaces this flipper in its parent
			if (pendingView != null) {
				// The pending page's parent is taken to be this flipper, since
				// pushPageWithAnimation added it there.
				ViewGroup prev = (PageFlipper) pendingView.getParent();
				if (prev != null) {
					ViewParent parent = prev.getParent();
					if (parent != null) {
						// Clears the finished animation so it is not carried along when the page
						// is added to the outer parent.
						pendingView.setAnimation(null);

						// Emptying the flipper first detaches the pending page, which must have no
						// parent before the outer parent can add it.
						prev.removeAllViews();
						((ViewGroup) parent).removeView(prev);
						((ViewGroup) parent).addView(pendingView);
						prev = null;
					}
				}
			}
			try {
				if (pageListener != null) {
					// The page listener is called through the render's task pool rather than
					// directly inside the animation callback, with fixed arguments.
					render.runTask(new EMPThreadPool.Task(0) {

						@Override
						public void doRun() throws Exception {
							pageListener.onPageFinished(0, "");
						}
					});
				}
			} catch (Exception e) {
				// Any exception from scheduling the task is logged here and not rethrown.
				Utils.printException(e);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

	}
}
