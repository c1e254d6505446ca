/*
 * A list view that paints one row, chosen by index, with an opaque highlight color and every other
 * visible row fully transparent, recoloring the rows on each scroll callback it registers for
 * itself. At construction it also sets a framed gradient background, padding, row spacing and a
 * selector. setHighlightIndex only records the index and scrolls to it; onScroll does the
 * coloring.
 */
package com.zalnolia.emp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zalnolia.emp.tool.Utils;

public class HighlightListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * The row colors are not changed here; onScroll applies them using the stored index.
	 */
	public void setHighlightIndex(int index) {
		this.highlightIndex = index;
		setSelection(index);
	}
	
	private int highlightIndex = 0;

	public HighlightListView(Context context) {
		super(context);

		applyBackground();
		applyListStyle();
		setOnScrollListener(this);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// When every item fits on screen, each child index is compared directly with the highlight
		// index.
		if (visibleItemCount == totalItemCount) {
			for (int i = 0; i < view.getChildCount(); i++) {
				View v = view.getChildAt(i);
				v.setBackgroundColor(highlightIndex == i ? 0xFF2C7BE5
						: 0x00FFFFFF);
			}
			return;
		}
		// Children are numbered from the first visible row, so child i is adapter position
		// firstVisibleItem plus i; with row 3 at the top, child 2 is position 5.
		if (visibleItemCount < totalItemCount) {
			for (int i = 0; i < view.getChildCount(); i++) {
				View v = view.getChildAt(i);
				v.setBackgroundColor(highlightIndex == firstVisibleItem + i ? 0xFF2C7BE5
						: 0x00FFFFFF);
			}
		}
	}

	private void applyBackground() {
		final GradientDrawable outer = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xFF333333, 0xFFDDDDDD,
						0xFF333333 });
		final GradientDrawable inner = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xFFAAAAAA, 0xFFffffff,
						0xFFAAAAAA });
		final LayerDrawable drawable = new LayerDrawable(new Drawable[] { outer,
				inner });
		// The inner gradient is inset 3 units left and right and 1 unit top and bottom, so the
		// outer dark-light-dark gradient shows around it as a frame.
		drawable.setLayerInset(1, Utils.defaultToScreen(3), Utils
				.defaultToScreen(1), Utils.defaultToScreen(3), Utils
				.defaultToScreen(1));
		setBackgroundDrawable(drawable);
	}

	private void applyListStyle() {
		// A zero cache color hint keeps the list from filling rows with a solid color over the
		// background while scrolling.
		setCacheColorHint(0);
		setVerticalFadingEdgeEnabled(false);
		setVerticalScrollBarEnabled(false);
		// All four color arrays passed to the selector are identical.
		setSelector(new ButtonStateDrawable(new int[] { 0xFFDBDBDB ,0xFFE0E0E0, 0xFFFDFDFD},
				new int[] { 0xFFDBDBDB ,0xFFE0E0E0, 0xFFFDFDFD},
				new int[] { 0xFFDBDBDB ,0xFFE0E0E0, 0xFFFDFDFD},
				new int[] { 0xFFDBDBDB ,0xFFE0E0E0, 0xFFFDFDFD},
				0));
		// With no divider drawable, the divider height set next only leaves an empty gap between
		// rows.
		setDivider(null);
		setDividerHeight(Utils.defaultToScreen(1));
		setPadding(Utils.defaultToScreen(5), Utils.defaultToScreen(5), Utils
				.defaultToScreen(5), Utils.defaultToScreen(5));
	}
}
