/*
 * Represents a line break as an invisible, disabled view whose layout decides where the next
 * content starts. Its RowLayout looks back past hidden, empty and floating siblings to the nearest
 * earlier element. After inline content the break takes no space and becomes a zero-width point at
 * the end of the current line. After a br, table, form or block div, or with no earlier sibling,
 * it fills a row of its own at the left margin and adds that row to the parent's row blocks. In
 * both cases the next control is told to start on a new line.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.dom.css.EmptyLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.RowLayout;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class Br extends View implements GUIView {

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Constructors //
	//
	// //////////////////////////////////////////////////////////////////////////////

	public Br(Context context) {
		super(context);

		// Disabled and unfocusable so the break never takes touches or focus.
		setEnabled(false);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setBackgroundColor(Color.TRANSPARENT); // 穿透, 有利于父背景
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Overrides - GUIView //
	//
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public void onBindElement(Element element) {

	}

	/**
	 * A new layout object is built on each call; its height is the configured break height passed
	 * through defaultToScreenPositive.
	 */
	@Override
	public Layout onBuildLayout() {
		// use row layout to adjust row.
		return new RowLayout(ViewGroup.LayoutParams.WRAP_CONTENT, Utils
				.defaultToScreenPositive(ControlConfig.Br.DEF_HEIGHT)) {

			@Override
			public void adjustPosition(Rect outRect, Rect refRect,
					Rect lastLayoutRect) {

				 // Hidden, empty-layout and floating siblings do not count as earlier content, so
				 // the walk continues past them; it stops at a sibling with no stored style.
				 Element previous = ElementIndexer
				.previousElementSibling(mElement);
				Layout style = null ; 
				if(previous != null){
					 style = (Layout) previous
					.getUserData("user_data_style");
					// skip gone, empty and floating siblings
					while (previous != null && style != null
							&& (style.getVisibility() == View.GONE
									|| style instanceof EmptyLayout
									|| style.isFloatView())) {

						previous = ElementIndexer
								.previousElementSibling(previous);
						if (previous != null) {
							style = (Layout) previous
									.getUserData("user_data_style");
						}
					}
				}
				boolean newLine = false;// change line

				if (previous != null) {
					String name = previous.getNodeName();
					// br,table,form newline
					if (name.equals("br")
							|| name.equals("table")
							|| name.equals("form")) {
						newLine = true;
					} 
					else if (name.equals("div") && style != null) {
						// div in line, use in
						// inline-block
						newLine = !"inline".equals(style
								.getStyleByName("inline-block"));
					}
					// Example: after text ending at x=200 in a row spanning y 100 to 120, outRect
					// becomes the zero-width rect (200, 100, 200, 120) and lastLayoutRect takes
					// the same value.
					if (!newLine) {
						// append to endpoint
						outRect.left = lastLayoutRect.right;
						outRect.right = outRect.left;
						// keep outRect same as lastLayoutRect
						outRect.top = lastLayoutRect.top;
						outRect.bottom = lastLayoutRect.bottom;
						lastLayoutRect.set(outRect); // give anchor return to
														// lastLayoutRect
						mIsNextControlNewLine = true;
						return;
					}
				}

				// With no parent layout the new row goes into a list that is then discarded;
				// otherwise mLineNumber starts from the parent's current row count.
				ArrayList<Rect> childRowBlocks = null;
				Rect lastBlock = null;
				// rowlayout
				if (mParentLayout == null) {
					childRowBlocks = new ArrayList<Rect>();
					lastBlock = new Rect();
				} else {
					// rowLayout
					childRowBlocks = mParentLayout.getChildRowBlocks();
					mLineNumber = childRowBlocks.size();
					if (mLineNumber != 0) {
						lastBlock = childRowBlocks
								.get(childRowBlocks.size() - 1);
					} else {
						lastBlock = new Rect();
					}
				}
				// newline
				outRect.offsetTo(mMarginRect.left, lastLayoutRect.bottom);
				outRect.right = outRect.left + 1;
				lastLayoutRect.set(outRect);
				lastLayoutRect.bottom -= mSpacingY; // space for anchor can end
													// of line
				mLineNumber++;
				lastBlock = new Rect(outRect);
				// A copy of outRect is recorded as this break's row block.
				childRowBlocks.add(lastBlock);
				mIsNextControlNewLine = true;
			}
		};

	}
}
