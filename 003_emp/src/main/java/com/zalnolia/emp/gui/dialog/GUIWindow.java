/*
 * Puts one element's view over the page, and attachTo must hand it the decor view first, or show
 * does nothing. show takes the view stored in the element's "user_data_view" user data and sizes
 * and places it by the display space of the "user_data_style" Layout. It puts the view on a layer
 * built on first use and added to the decor view once. hide takes the layer off and empties it but
 * keeps it, so a later show reuses the same layer.
 */
package com.zalnolia.emp.gui.dialog;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.EMPBuilder;
import com.zalnolia.emp.dom.css.Layout;

import org.w3c.dom.Element;

/**
 * A window over the page: the view drawn for one element, placed where its layout put it, on a
 * full-screen layer of the activity's decor view. With a shade the layer is dimmed and takes every
 * touch outside the window; without one, touches outside the window reach the page below.
 */
@SuppressWarnings("deprecation")
public class GUIWindow {

	/**
	 * ARGB colour of the shade: black with alpha 0x80, so the page shows through dimmed.
	 */
	private static final int SHADE_COLOR = 0x80000000;

	private static final long ANIMATION_DURATION = 300;

	private final Element windowElement;

	private final boolean withShade;

	private int windowId;

	private ViewGroup decorView = null;

	private AbsoluteLayout layer = null;

	public GUIWindow(Element windowElement, boolean withShade) {
		this.windowElement = windowElement;
		this.withShade = withShade;
	}

	public void setWindowId(int windowId) {
		this.windowId = windowId;
	}

	public Element getWindowElement() {
		return windowElement;
	}

	public void attachTo(View decorView) {
		this.decorView = (ViewGroup) decorView;
	}

	/**
	 * Shows the element's view on the layer; a non-zero animation fades it in.
	 */
	public void show(int animation, EMPBuilder builder) {
		if (decorView == null || windowElement == null) {
			return;
		}
		View view = (View) windowElement.getUserData("user_data_view");
		if (view == null) {
			return;
		}
		if (layer == null) {
			layer = new AbsoluteLayout(decorView.getContext());
			if (withShade) {
				layer.setBackgroundColor(SHADE_COLOR);
				layer.setClickable(true);
			}
		}
		// A view can have only one parent, so it is taken off any earlier one; addView would
		// otherwise throw IllegalStateException.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		Layout layout = (Layout) windowElement.getUserData("user_data_style");
		Rect space = layout != null ? layout.getDisplaySpace() : null;
		if (space == null) {
			// Without a computed space the view fills the decor view, e.g. 0,0 to 1080x1920;
			// before the decor view is laid out this gives 0x0.
			space = new Rect(0, 0, decorView.getWidth(), decorView.getHeight());
		}
		layer.addView(view, new AbsoluteLayout.LayoutParams(space.width(), space.height(),
				space.left, space.top));
		// Checked so that showing again while the layer is still attached adds only the view, not
		// a second layer.
		if (layer.getParent() == null) {
			decorView.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Any non-zero value gives the same fade; it runs on the whole layer, shade included, over
		// ANIMATION_DURATION milliseconds.
		if (animation != 0) {
			AlphaAnimation fade = new AlphaAnimation(0f, 1f);
			fade.setDuration(ANIMATION_DURATION);
			layer.startAnimation(fade);
		}
	}

	/**
	 * Takes the layer off the decor view.
	 */
	public void hide(int animation) {
		if (layer != null && decorView != null) {
			// Stops a fade that may still be running before the layer leaves the view tree.
			layer.clearAnimation();
			decorView.removeView(layer);
			// Emptying the layer frees the element's view to take a new parent on the next show.
			layer.removeAllViews();
		}
	}
}
