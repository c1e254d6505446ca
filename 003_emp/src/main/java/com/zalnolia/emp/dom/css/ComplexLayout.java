/*
 * Positions an element by CSS-like left, top, right and bottom offsets, layered on RowLayout's
 * flow. Each offset is stored in screen units, with -1 meaning unset. Setting one side clears the
 * opposite side, so the later of left/right or top/bottom wins. The offsets feed three steps:
 * getDefaultSpace stretches the size between opposite edges, and applyCoordinate moves the display
 * rect. adjustPosition picks computeUsedXY, computeUsedX or computeUsedY by which axes are set,
 * and it grows the shared used space and the parent's row-block list. setStyle and
 * setStyleRefreshUI move an already laid-out element and push the result into its AbsoluteLayout
 * parameters.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ComplexLayout extends RowLayout {
	/**
	 * Offsets in screen units from Utils.defaultToScreen; -1 marks a side as unset, and fixX,
	 * fixY, fixTop, fixBottom and the getters at the end all test for it.
	 */
	private int leftOffset = -1;
	private int rightOffset = -1;
	private int topOffset = -1;
	private int bottomOffset = -1;

	public ComplexLayout(int mode, int degree) {
		super(mode, degree);
	}

	@Override
	public Style setStyleByName(String name, String value) {
		// Names the superclass handles return here. Only names it rejects with null reach the four
		// offset cases, and any other name returns null so the caller can try elsewhere.
		Style result = super.setStyleByName(name, value);
		if (result != null)
			return result;

		if (name.equals("left")) {
			rightOffset = -1;
			leftOffset = Utils.defaultToScreen(value);
			// Effect flag 1 is what requstLayout checks before recomputing coordinates, so each
			// offset change marks this layout for repositioning.
			setEffect(1);
			// Tells the parent whether its child is anchored to the right edge; left clears the
			// flag and right sets it.
			mParentLayout.mHasRightChild = false;
		} else if (name.equals("top")) {
			bottomOffset = -1;
			topOffset = Utils.defaultToScreen(value);
			setEffect(1);
		} else if (name.equals("right")) {
			leftOffset = -1;
			rightOffset = Utils.defaultToScreen(value);
			setEffect(1);
			mParentLayout.mHasRightChild = true;
		} else if (name.equals("bottom")) {
			topOffset = -1;
			bottomOffset = Utils.defaultToScreen(value);
			setEffect(1);
		} else
			return null;

		return this;
	}

	/**
	 * 覆盖样式设置函数,实现setStyle阶段的绝对布局
	 */
	@Override
	public void setStyle(String name, String... input) {
		super.setStyle(name, input);
		String primary = input[0];
		// Starts from the current position so the axis not named here keeps its coordinate;
		// offsetTo later moves the rect without changing its size.
		Rect rect = getDisplaySpace();
		int translateX = rect.left;
		int translateY = rect.top;
		boolean effect = false;

		if (name.equals("left")) {
			rightOffset = -1;
			leftOffset = Utils.defaultToScreen(primary);
			translateX = leftOffset;
			effect = true;
		} else if (name.equals("top")) {
			bottomOffset = -1;
			topOffset = Utils.defaultToScreen(primary);
			translateY = topOffset;
			effect = true;
		} else if (name.equals("right")) {
			leftOffset = -1;
			rightOffset = Utils.defaultToScreen(primary);
			// Right and bottom are turned into a left/top coordinate: with parent width 320,
			// element width 100 and right 20, x = 320 - 100 - 20 = 200.
			translateX = mParentLayout.getWidth() - rect.width() - rightOffset;
			effect = true;
		} else if (name.equals("bottom")) {
			topOffset = -1;
			bottomOffset = Utils.defaultToScreen(primary);
			translateY = mParentLayout.getHeight() - rect.height() - bottomOffset;	
			effect = true;
		}

		if (effect) {
			rect.offsetTo(translateX, translateY);
			// The moved rect is applied only when one of the four offsets was set; other names
			// just pass through super.setStyle.
			baleStyle(null);
		}
	}

	/**
	 * 覆盖样式设置函数,实现setStyleRefreshUI阶段的绝对布局
	 */
	@Override
	public void setStyleRefreshUI(String name, String... input) {
		super.setStyleRefreshUI(name, input);
		onSetStyle(name);
	}

	protected void onSetStyle(String name) {
		// Copies the display position into AbsoluteLayout parameters; views whose params are of
		// any other type are left alone.
		ViewGroup.LayoutParams gviewLayoutParams = mView.getLayoutParams();
		// 防止素有的布局都认为是AbsoluteLayout向下强制转型
		if (gviewLayoutParams == null)
			return;
		if (!(gviewLayoutParams instanceof AbsoluteLayout.LayoutParams))
			return;

		AbsoluteLayout.LayoutParams ll = (AbsoluteLayout.LayoutParams) gviewLayoutParams;
		
		Rect size = getDisplaySpace();
		// Display coordinates include the parent's border and padding, while the AbsoluteLayout
		// params are measured inside them: left 30 with a parent border-plus-padding of 10 gives x
		// = 20. The vertical position also removes mBodyFixedTop.
		ll.x = size.left - mParentBorderPaddingLeft;
		
		ll.y = size.top - mBodyFixedTop
				- mParentBorderPaddingTop;

		if (name.equals("bottom")) {
			// Setting bottom raises the view above its siblings before the relayout.
			mView.bringToFront();
		}
		mView.requestLayout();
	}

	@Override
	public String getStyleByName(String name) {
		// Reports the rendered position rather than the stored offset, converted back with
		// screenToDefault and suffixed with px; before layout, with no display space, each side
		// reads as 0px.
		String defaultValue = null;
		if ("left".equals(name))
			defaultValue = ((mDisplaySpace == null) ? 0 : Utils
					.screenToDefault(mDisplaySpace.left))
					+ "px";
		else if ("right".equals(name))
			defaultValue = ((mDisplaySpace == null) ? 0 : Utils
					.screenToDefault(mParentSpace.width() - mDisplaySpace.right))
					+ "px";
		else if ("top".equals(name))
			defaultValue = ((mDisplaySpace == null) ? 0 : Utils
					.screenToDefault(mDisplaySpace.top))
					+ "px";
		else if ("bottom".equals(name)) {
			// Bottom, like right, is measured from the parent's far edge: parent height 480 and
			// display bottom 400 give 80 before conversion.
			defaultValue = ((mDisplaySpace == null) ? 0 : Utils
					.screenToDefault(mParentSpace.height()
							- mDisplaySpace.bottom))
					+ "px";
		}
		// Names other than the four sides leave defaultValue unset, so only they fall through to
		// the superclass.
		if (Utils.isEmpty(defaultValue))
			defaultValue = super.getStyleByName(name);
		return defaultValue;
	}

	/**
	 * 设计没限制同时设置left,top,right,bottom.接着设置的覆盖首先设置的.
	 */
	@Override
	public Rect getDefaultSpace(Rect parentSpace, Rect usedSpace) {
		// Stretching applies when the width is not fixed, a horizontal offset is set and the
		// default width mode is -3 or -2. The right edge then becomes the parent width minus the
		// left and right offsets, with an unset side counting as 0: parent 320, left 20, right
		// unset gives 300. A non-positive result keeps the superclass width.
		Rect space = super.getDefaultSpace(parentSpace, usedSpace);

		if (!fixWidth()) {
			// 有left或right属性时,需要重新计算.
			if (fixX()) {
				if (mDefaultWidth == -3
						|| mDefaultWidth == -2) {
					int w = parentSpace.width() - getLeft() - getRight();
					if (w > 0) {
						space.right = w;
					}
				}
			}
		}

		// Height follows the same rule with top and bottom offsets, but the result is applied
		// without the positive check.
		if (!fixHeight()) {
			if (fixY()) {
				if (mDefaultHeight == -3
						|| mDefaultHeight == -2) {
					space.bottom = parentSpace.height() - getTop()
							- getBottom();
				}
			}
		}

		return space;
	}

	@Override
	public void applyCoordinate(Rect displaySpace, Rect parentSpace,
			Rect usedSpace) {
		// Left takes precedence over right, and when both are unset the rect keeps its current x.
		int translationx = displaySpace.left;
		if (leftOffset != -1) {
			translationx = leftOffset;
		} else if (rightOffset != -1) {
			if (isFloatView()) {
				// For a float view the right offset is the right-edge coordinate itself: right 300
				// and width 100 give x 200. Otherwise it is a distance from the parent's right
				// edge.
				translationx = rightOffset - displaySpace.width();
			} else {
				translationx = parentSpace.width() - displaySpace.width()
						- rightOffset;
			}
		}

		int translationy = displaySpace.top;
		// When isFixed() holds, the vertical offsets are ignored and y stays as it is.
		if (!isFixed()) {
			if (topOffset != -1) {
				translationy = topOffset;
			} else if (bottomOffset != -1) {
				if (isFloatView()) {
					translationy = bottomOffset - displaySpace.height();
				} else {
					translationy = parentSpace.height() - displaySpace.height()
							- bottomOffset;
				}
			}
		}

		displaySpace.offsetTo(translationx, translationy);
	}

	protected void computeUsedXY(Rect displaySpace, Rect parentSpace,
			Rect usedSpace, ArrayList rowBlocks, Rect lastRowBlock) {
		// When the used area ends above this element, a new used area starts at the element, with
		// its top set to the old bottom plus mSpacingY, and an empty row block is opened. An
		// element straddling the used bottom only stretches the used bottom and right; otherwise
		// the two rects are merged.
		if (usedSpace.bottom < displaySpace.top) {
			int usedBottom = usedSpace.bottom + mSpacingY;
			usedSpace.set(displaySpace);
			usedSpace.top = usedBottom;
			rowBlocks.add(new Rect());
		} else if (usedSpace.bottom > displaySpace.top
				&& usedSpace.bottom < displaySpace.bottom) {
			usedSpace.bottom = displaySpace.bottom;

			if (usedSpace.right < displaySpace.right) {
				usedSpace.right = displaySpace.right;
			}
			// Do not change the row block, if the usedSpace of block is staying
			// in others rows.
		} else {
			// Just merge the parent space by the child space
			usedSpace.union(displaySpace);
		}
	}

	// fixX() is true
	protected void computeUsedX(Rect displaySpace, Rect parentSpace,
			Rect usedSpace, ArrayList mRowBlocks, Rect lastRowBlock) {
		// A used space with right and bottom both 0 means nothing is placed yet, so this element
		// goes to the top margin and opens the first row.
		if (usedSpace.right == 0 && usedSpace.bottom == 0) {
			// Used space.
			displaySpace.offsetTo(displaySpace.left, mMarginRect.top);
			usedSpace.set(displaySpace);
			// The current space is in the new line.
			mLineNumber++;
			// Row blocks in this mode have zero width (right = left), so only their vertical
			// extent is tracked.
			Rect rowBlock = new Rect(displaySpace);
			rowBlock.right = rowBlock.left;
			mRowBlocks.add(rowBlock);
		} else if (usedSpace.right <= displaySpace.left
				&& displaySpace.right <= parentSpace.width()) {
			// The element fits to the right of the used area and inside the parent. It still
			// breaks the line if the previous sibling's Layout, stored as user data under
			// user_data_style, has mIsNextControlNewLine set, as adjustBlockPosition does.
			Element previousElement = ElementIndexer
					.previousElementSibling(mElement);
			if (previousElement != null
					&& ((Layout) previousElement
							.getUserData("user_data_style"))
							.mIsNextControlNewLine) {
				displaySpace.offsetTo(
						displaySpace.left,
						usedSpace.bottom + mSpacingY);
				usedSpace.set(displaySpace);
				// The current space is in the new line.
				mLineNumber++;
				Rect rowBlock = new Rect(displaySpace);
				rowBlock.right = rowBlock.left;
				mRowBlocks.add(rowBlock);
			} else {
				// The current space is staying in the left side of usedSpace.
				displaySpace.offsetTo(displaySpace.left, usedSpace.top);
				// Just merge the parent space by the child space
				usedSpace.union(displaySpace);

				// Compute the row block
				if (lastRowBlock.width() == 0 && lastRowBlock.height() == 0) { // first
					// A block that is still empty takes the element's rect, and one with zero
					// height (just opened by a line break) takes its vertical extent; otherwise
					// the block grows to cover both.
					lastRowBlock.union(displaySpace);
				} else if (lastRowBlock.height() == 0) {
					lastRowBlock.top = displaySpace.top;
					lastRowBlock.bottom = displaySpace.bottom;
				} else {
					lastRowBlock.top = Math.min(lastRowBlock.top,
							displaySpace.top);
					lastRowBlock.bottom = Math.max(lastRowBlock.bottom,
							displaySpace.bottom);
				}
			}
		} else {
			// The current space is throwed to the next line.
			displaySpace.offsetTo(displaySpace.left, usedSpace.bottom
					+ mSpacingY);
			// The element overlapped the used area or spilled past the parent width, so it drops
			// mSpacingY below the used bottom and the used area restarts from it.
			usedSpace.set(displaySpace);
			// The current space is in the new line.
			mLineNumber++;
			Rect rowBlock = new Rect(displaySpace);
			rowBlock.right = rowBlock.left;
			mRowBlocks.add(rowBlock);
		}
	}

	// fixY() is true
	protected void computeUsedY(Rect displaySpace, Rect parentSpace,
			Rect usedSpace, ArrayList mRowBlocks, Rect lastRowBlock) {
		// A bottom-anchored element does not flow: it is merged into the used area and opens its
		// own zero-height row block.
		if (fixBottom()) {
			usedSpace.union(displaySpace);
			// The current space is in the new line.
			mLineNumber++;
			Rect rowBlock = new Rect(displaySpace);
			rowBlock.bottom = rowBlock.top;
			mRowBlocks.add(rowBlock);
		} else {
			Element previousElement = ElementIndexer
					.previousElementSibling(mElement);
			if (previousElement != null
					&& ((Layout) previousElement
							.getUserData("user_data_style"))
							.mIsNextControlNewLine) {
				// A forced line break restarts x at the left margin and starts the used area one
				// row spacing below the old bottom. The bottom is raised to that top when the
				// element sits higher, so the used rect never inverts.
				int savedTop = usedSpace.bottom + mSpacingY;
				displaySpace.offsetTo(mMarginRect.left, displaySpace.top);
				usedSpace.set(displaySpace);
				usedSpace.top = savedTop;
				if (usedSpace.bottom < usedSpace.top) {
					usedSpace.bottom = usedSpace.top;
				}
				// The current space is in the new line.
				mLineNumber++;
				Rect rowBlock = new Rect(displaySpace);
				rowBlock.bottom = rowBlock.top;
				mRowBlocks.add(rowBlock);
			} else {
				// The element overlaps the current row vertically, so it is tried mSpacingX right
				// of the used area. Used right 150, spacing 10 and width 100 put it at 160..260,
				// and it wraps if the parent is narrower than 260.
				if (usedSpace.bottom > displaySpace.top) {
					displaySpace.offsetTo(usedSpace.right + mSpacingX,
							displaySpace.top);
					if (displaySpace.right > parentSpace.width()) {
						int savedTop = usedSpace.bottom + mSpacingY;
						displaySpace.offsetTo(mMarginRect.left,
								displaySpace.top);
						usedSpace.set(displaySpace);
						usedSpace.top = savedTop;
						if (usedSpace.bottom < usedSpace.top) {
							usedSpace.bottom = usedSpace.top;
						}
						// The current space is in the new line.
						mLineNumber++;
						Rect rowBlock = new Rect(displaySpace);
						rowBlock.bottom = rowBlock.top;
						mRowBlocks.add(rowBlock);
					} else {
						// Fitting in the row widens the used area to the element's right edge and,
						// if needed, down to its bottom. The last row block then widens
						// horizontally in the same three cases computeUsedX applies vertically.
						usedSpace.right = displaySpace.right;
						if (usedSpace.bottom < displaySpace.bottom)
							usedSpace.bottom = displaySpace.bottom;
						// Compute the row block
						if (lastRowBlock.width() == 0
								&& lastRowBlock.height() == 0) { // first
							lastRowBlock.union(displaySpace);
						} else if (lastRowBlock.width() == 0) {
							lastRowBlock.left = displaySpace.left;
							lastRowBlock.right = displaySpace.right;
						} else {
							lastRowBlock.left = Math.min(lastRowBlock.left,
									displaySpace.left);
							lastRowBlock.right = Math.max(lastRowBlock.right,
									displaySpace.right);
						}
					}
				} else {
					// The element lies wholly below the used area, so it starts a new row at the
					// left margin.
					int savedTop = usedSpace.bottom + mSpacingY;
					displaySpace.offsetTo(mMarginRect.left, displaySpace.top);
					usedSpace.set(displaySpace);
					usedSpace.top = savedTop;
					// The current space is in the new line.
					mLineNumber++;
					Rect rowBlock = new Rect(displaySpace);
					rowBlock.bottom = rowBlock.top;
					mRowBlocks.add(rowBlock);
				}
			}
		}
	}

	/**
	 * Locate the layout for adjusting the display space and used space.
	 * 
	 * @param displaySpace
	 *            {@link Rect} The current space of the Layout.
	 * @param usedSpace
	 *            {@link Rect} The whole used space
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void adjustPosition(Rect displaySpace, Rect parentSpace,
			Rect usedSpace) {
		// Flow layout is used only when no offset is set; any set side routes through the
		// offset-aware helpers.
		if (!fixX() && !fixY()) {
			// For static and relative.
			super.adjustPosition(displaySpace, parentSpace, usedSpace);
		} else {
			// The old row blocks of this layout.
			ArrayList mRowBlocks = null;
			// Last row block.
			Rect lastRowBlock = null;

			// The default row block is the whole parent space.
			if (mParentLayout == null) {
				mRowBlocks = new ArrayList();
				lastRowBlock = new Rect();
			} else {
				// The list belongs to the parent and is extended in place, so siblings laid out
				// later see this element's rows; mLineNumber restarts from its size. Without a
				// parent the list is a local one.
				mRowBlocks = mParentLayout.getChildRowBlocks();
				// Parent layout didn't have any children layouts.
				mLineNumber = mRowBlocks.size();
				if (mLineNumber != 0) {
					// Use the last row block.
					lastRowBlock = (Rect) mRowBlocks.get(mRowBlocks.size() - 1);
				} else {
					lastRowBlock = new Rect();
				}
			}
			// fixLocation implies both fixX and fixY, so it must be tested first or the X branch
			// would take it.
			if (fixLocation()) {
				// Locates abslute coordinate.
				computeUsedXY(displaySpace, parentSpace, usedSpace, mRowBlocks,
						lastRowBlock);
			} else if (fixX()) {
				// Only the row block will be fixed
				computeUsedX(displaySpace, parentSpace, usedSpace, mRowBlocks,
						lastRowBlock);
			} else if (fixY()) {
				// In fact, the usedSpace will be fixed.
				computeUsedY(displaySpace, parentSpace, usedSpace, mRowBlocks,
						lastRowBlock);
			}
		}
	}

	/**
	 * 计算block元素的位置
	 */
	@SuppressWarnings("unchecked")
	public void adjustBlockPosition(Rect displaySpace, Rect parentSpace,
			Rect usedSpace) {
	// The old row blocks of this layout.
	ArrayList mRowBlocks = null;
	// Last row block.
	Rect lastRowBlock = null;

	// The default row block is the whole parent space.
	if (mParentLayout == null) {
		mRowBlocks = new ArrayList();
		lastRowBlock = new Rect();
	} else {
		mRowBlocks = mParentLayout.getChildRowBlocks();
		// Parent layout didn't have any children layouts.
		mLineNumber = mRowBlocks.size();
		if (mLineNumber != 0) {
			// Use the last row block.
			lastRowBlock = (Rect) mRowBlocks.get(mRowBlocks.size() - 1);
		} else {
			lastRowBlock = new Rect();
		}
	}
	if (fixLocation()) {
		// Locates absolute coordinate.
		computeUsedXY(displaySpace, parentSpace, usedSpace, mRowBlocks,
				lastRowBlock);
	} else if (fixX()) {
		// A block always begins a new row. With a horizontal offset it keeps its x and goes below
		// the used area, or to the top margin when nothing is used yet.
		if (usedSpace.bottom == 0) {
			displaySpace.offsetTo(displaySpace.left, mMarginRect.top);
		} else {
			displaySpace.offsetTo(displaySpace.left, usedSpace.bottom + mSpacingY);
		}
		// The used area restarts at this block, replacing what earlier rows had covered.
		usedSpace.set(displaySpace);
	} else if (fixY()) {
		// With only a vertical offset, y is kept and x returns to the left margin.
		displaySpace.offsetTo(mMarginRect.left, displaySpace.top);
		usedSpace.set(displaySpace);
	} else {
		// With no offset it goes to the left margin, below the used area or at the top margin.
		if (usedSpace.bottom == 0) {
			displaySpace.offsetTo(mMarginRect.left, mMarginRect.top);
		} else {
			displaySpace.offsetTo(mMarginRect.left, usedSpace.bottom + mSpacingY);
		}
		usedSpace.set(displaySpace);
	}

	// In block mode, every block is inline block.
	mIsNextControlNewLine = true;
	// The flag set just above makes computeUsedX and computeUsedY wrap the next sibling. Fully
	// positioned blocks add no row; otherwise the new row block collapses along each fixed axis,
	// for example to zero height when fixY holds.
	if (!fixLocation()) {
		// The current space is in the new line.
		mLineNumber++;
		Rect rowBlock = new Rect(displaySpace);
		if (fixY())
			rowBlock.bottom = rowBlock.top;
		if (fixX())
			rowBlock.right = rowBlock.left;
		mRowBlocks.add(rowBlock);
	}
}

	@Override
	public void requstLayout() {
		// Runs only after setStyleByName marked effect 1. It recomputes coordinates against the
		// current parent and used space, stores the result, then asks the GUI factory to update
		// the element.
		if (isEffect(1)) {
			applyCoordinate(mDisplaySpace, getParentSpace(), getUsedSpace());
			baleStyle(mDisplaySpace);
			mEMPRender.getGUIFactory().onUpdateElement(mElement);
		}
	}

	@Override
	public boolean fixLocation() {
		return fixX() && fixY();
	}

	@Override
	public boolean fixX() {
		return leftOffset != -1 || rightOffset != -1;
	}

	@Override
	public boolean fixY() {
		return topOffset != -1 || bottomOffset != -1;
	}
	
	/**
	 * This checks topOffset, as fixBottom checks bottomOffset.
	 */
	@Override
	public boolean fixTop() {
		return topOffset != -1;
	}

	@Override
	public boolean fixBottom() {
		return bottomOffset != -1;
	}
	/**
	 * Unset sides read as 0 so getDefaultSpace can subtract them directly.
	 */
	public int getLeft() {
		return leftOffset == -1 ? 0 : leftOffset;
	}
	public int getRight() {
		return rightOffset == -1 ? 0 : rightOffset;
	}
	public int getTop() {
		return topOffset == -1 ? 0 : topOffset;
	}
	public int getBottom() {
		return bottomOffset == -1 ? 0 : bottomOffset;
	}
}
