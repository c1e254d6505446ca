/*
 * The position is currentItem plus a pixel scrollingOffset. Finger drags from the GestureDetector
 * and fling frames from the animation runnable both go through doScroll, which moves whole item
 * steps from the offset into currentItem. When a fling ends or a drag is released, justify
 * animates the leftover offset to zero, and finishScrolling then notifies listeners. itemHeight is
 * known only after onSizeChanged, so scrolling and animated selection wait for a size.
 */
package com.zalnolia.emp.gui.atom.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel showing the items of a {@link WheelAdapter}; the middle row is the current item.
 * It is dragged or flung with a finger and always comes to rest on a whole item, and only a
 * scroll started by the user is reported to the scrolling listeners.
 */
public class WheelView extends View {

	/** 可见条目数，中间一行为当前条目 */
	private static final int VISIBLE_ITEMS = 5;
	/** 停靠动画时长 */
	private static final int JUSTIFY_DURATION = 300;

	/**
	 * A null adapter counts as zero items in every method.
	 */
	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private boolean cyclic = false;

	/** Row height when the wheel may choose its own height, scaled from a 200 dpi base. */
	private final int defaultItemHeight;
	/**
	 * Zero until the first onSizeChanged; doScroll and onDraw do nothing while it is zero.
	 */
	private int itemHeight = 0;
	/** 当前条目相对中线的偏移，正值表示内容下移 */
	private int scrollingOffset = 0;

	/**
	 * Set by startScrolling, so started and finished are each sent once per scroll.
	 * setCurrentItem's animation never sets it and so reports nothing.
	 */
	private boolean scrollingPerformed = false;
	/**
	 * Marks the running scroller pass as the settling pass, so that its end calls finishScrolling
	 * instead of justify again.
	 */
	private boolean justifying = false;
	/**
	 * Scroller position already applied; each frame passes on only the difference since the last
	 * one.
	 */
	private int lastScrollY = 0;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	/** 滚动动画：每帧取出滚动距离，结束后停靠到整条目 */
	private final Runnable animation = new Runnable() {
		public void run() {
			// Advances the scroller to the current time before its position is read.
			scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			if (!scroller.isFinished()) {
				// Runs again on the next UI-thread turn until the scroller is done.
				post(this);
			} else if (justifying) {
				justifying = false;
				finishScrolling();
			} else {
				justify();
			}
		}
	};

	public WheelView(Context context) {
		super(context);
		// Example: at 320 dpi a row is 48 px, giving 240 px for five rows.
		defaultItemHeight = (int) (30 * context.getResources().getDisplayMetrics().densityDpi / 200f);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(defaultItemHeight * 0.6f);
		linePaint.setColor(0xFF7E9DE2);
		linePaint.setStrokeWidth(2);
		setBackgroundColor(Color.WHITE);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling or justification where it is.
				if (!scroller.isFinished()) {
					scroller.forceFinished(true);
					removeCallbacks(animation);
					justifying = false;
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is the previous position minus the current one, so negating it moves
				// the content with the finger.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				// The fling starts from 0, and lastScrollY is reset to match so the first frame's
				// delta is correct.
				lastScrollY = 0;
				justifying = false;
				// The vertical bounds are so wide that the scroller doesn't stop the fling; the
				// ends of a non-cyclic wheel are enforced in doScroll.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
				post(animation);
				return true;
			}
		});
	}

	/** @param cyclic 是否循环滚动（末条之后接首条） */
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/**
	 * A current item beyond the new adapter's last item moves to that last item.
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = adapter != null ? adapter.getItemsCount() : 0;
		// Example: currentItem 7 with a new adapter of 5 items becomes 4; an empty or null adapter
		// gives 0.
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * An index out of range wraps round on a cyclic wheel and is ignored otherwise. Animated, the
	 * wheel rolls to the item; before it has a size it jumps there.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = adapter != null ? adapter.getItemsCount() : 0;
		if (count <= 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// Example with 10 items: -3 gives (-3 + 10) % 10 = 7, and 12 gives 2.
			index = (index % count + count) % count;
		}
		// Any fling or settling pass stops first, so two animations never feed doScroll together.
		scroller.forceFinished(true);
		removeCallbacks(animation);
		if (animated && itemHeight > 0) {
			justifying = true;
			lastScrollY = 0;
			// currentItem changes through doScroll as the frames arrive. Example: from item 2 to 5
			// with 40 px rows and offset 0, the distance is -120, which moves the content up three
			// rows.
			scroller.startScroll(0, 0, 0, (currentItem - index) * itemHeight - scrollingOffset, JUSTIFY_DURATION);
			post(animation);
		} else {
			justifying = false;
			scrollingOffset = 0;
			currentItem = index;
			invalidate();
		}
	}

	/**
	 * Moves the content by delta pixels (positive moves it down, towards earlier items); the
	 * current item follows the row nearest the middle. A non-cyclic wheel stops at its ends.
	 */
	private void doScroll(int delta) {
		int count = adapter != null ? adapter.getItemsCount() : 0;
		if (count <= 0 || itemHeight <= 0) {
			return;
		}
		scrollingOffset += delta;
		// Example with 40 px rows: an offset of 25 rounds to 1 step, so the item becomes
		// currentItem - 1 and the offset becomes 25 - 40 = -15.
		int steps = Math.round((float) scrollingOffset / itemHeight);
		int item = currentItem - steps;
		if (cyclic) {
			item = (item % count + count) % count;
		} else if (item < 0) {
			// At an end the steps are cut to what is actually possible, so the offset keeps the
			// rest instead of skipping rows.
			steps = currentItem;
			item = 0;
		} else if (item >= count) {
			steps = currentItem - (count - 1);
			item = count - 1;
		}
		scrollingOffset -= steps * itemHeight;
		// Stops a non-cyclic wheel from being pulled past its first or last item.
		if (!cyclic && ((item == 0 && scrollingOffset > 0) || (item == count - 1 && scrollingOffset < 0))) {
			scrollingOffset = 0;
		}
		currentItem = item;
		invalidate();
	}

	/** 停靠到最近的整条目 */
	private void justify() {
		removeCallbacks(animation);
		// Already aligned, so listeners are told at once without an animation.
		if (scrollingOffset == 0) {
			finishScrolling();
			return;
		}
		justifying = true;
		lastScrollY = 0;
		// Scrolling by -scrollingOffset brings the offset exactly to zero.
		scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION);
		post(animation);
	}

	private void startScrolling() {
		if (!scrollingPerformed) {
			scrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrollingPerformed) {
			scrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return true;
		}
		// A drag released without a fling comes to rest on the nearest item.
		if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			justify();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int length = adapter != null ? adapter.getMaximumLength() : 0;
		// Room for the longest item, at least two characters, measured with the width of "0".
		int width = (int) (Math.max(length, 2) * textPaint.measureText("0")) + getPaddingLeft() + getPaddingRight();
		int height = defaultItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		// resolveSize lets the parent's exact or maximum size override the wished size.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Five rows share the real height, so 250 px gives 50 px rows with 30 px text.
		itemHeight = h / VISIBLE_ITEMS;
		textPaint.setTextSize(itemHeight * 0.6f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (itemHeight <= 0) {
			return;
		}
		int centerY = getHeight() / 2;
		// 中间一行的上下边线
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Shifts the baseline so the text is centred vertically on y.
		float baselineShift = -(fm.ascent + fm.descent) / 2;
		// With five visible rows half is 3, so seven rows are drawn: the extra row at each edge is
		// the one sliding into view.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = getItemText(currentItem + i);
			if (text == null) {
				continue;
			}
			int y = centerY + i * itemHeight + scrollingOffset;
			// Rows fade as they move away from the middle.
			int alpha = 255 - Math.abs(y - centerY) * 200 / (half * itemHeight);
			textPaint.setAlpha(Math.max(0, Math.min(255, alpha)));
			canvas.drawText(text, getWidth() / 2f, y + baselineShift, textPaint);
		}
		textPaint.setAlpha(255);
	}

	/** @return 该位置条目的文字，没有条目时为 null */
	private String getItemText(int index) {
		int count = adapter != null ? adapter.getItemsCount() : 0;
		if (count <= 0) {
			return null;
		}
		if (cyclic) {
			index = (index % count + count) % count;
		} else if (index < 0 || index >= count) {
			return null;
		}
		Object item = adapter.getItem(index);
		return item != null ? item.toString() : null;
	}
}
