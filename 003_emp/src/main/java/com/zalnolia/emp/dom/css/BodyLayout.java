/*
 * Sizes and tracks the root body container. It fixes the body size from configured or screen
 * values, records how far its content can scroll, and keeps the heights of the children fixed to
 * the top or bottom. Children reported after a top-fixed child receive its height as their
 * fixed-top offset, so the order of reports matters.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.gui.atom.Body;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

/**
 * body的容器布局
 */
public final class BodyLayout extends RowLayout {

	/**
	 * 对应的body控件
	 */
	private Body body = null;

	/**
	 * body宽度, 未配置时等于屏幕宽度
	 */
	private int bodyWidth = 0;

	/**
	 * body高度, 未配置时等于应用body高度或屏幕高度
	 */
	private int bodyHeight = 0;

	/**
	 * body的scrollY的最大值
	 */
	private int scrollYLimit = 0;

	/**
	 * Heights of the top- and bottom-fixed children, or 0 while that child is not visible.
	 */
	private int fixedTop = 0;
	private int fixedBottom = 0;

	/**
	 * @param body
	 */
	public BodyLayout(Body body) {
		super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		this.body = body;

		setStyle(new BgStyle());

	}

	public int getBodyWidth() {
		return this.bodyWidth;
	}

	public int getBodyHeight() {
		return this.bodyHeight;
	}

	public int getScrollYLimit() {
		return this.scrollYLimit;
	}

	@Override
	public Rect getDefaultSpace(final Rect space, final Rect parentSpace) {

		/*
		 * body只有宽高, 等待应用body高度初始化完成
		 */

		synchronized (Screen.mFlag) {

			// Blocks until another thread publishes the app body height and notifies Screen.mFlag.
			// It waits only once, so a wake-up with the height still 0 falls through to the
			// screen-height fallback below. An interrupt is only logged.
			if (Screen.mAppBodyHeight == 0) {
				try {
					Screen.mFlag.wait();
				} catch (InterruptedException e) {
					Utils.printException(e);
				}
			}
		}

		// The result sits at the origin with only right and bottom set. A configured width of 0 on
		// a screen 1080 wide gives right = 1080.
		final Rect size = new Rect();

		int width = ((AndroidEMPBuilder) getEMPRender().getEMPBuilder()).getConfigBodyWidth();

		if (width > 0) {
			this.bodyWidth = width;
		} else {
			this.bodyWidth = Screen.mWidth;
		}
		size.right = this.bodyWidth;

		int height = ((AndroidEMPBuilder) getEMPRender().getEMPBuilder()).getConfigBodyHeight();

		if (height > 0) {
			this.bodyHeight = height;
		} else {
			int appBodyHeight = Screen.mAppBodyHeight;
			this.bodyHeight = appBodyHeight == 0 ? Screen.mHeight : appBodyHeight;
		}
		size.bottom = this.bodyHeight;

		return size;
	}

	@Override
	public void adjustSpace(final Rect space, final Rect parentSpace) {
		// A parent bottom of 2000 and a body height of 800 give a limit of 1200.
		this.scrollYLimit = parentSpace.bottom - space.height();
	}

	/**
	 * 屏蔽调用父类方法
	 */
	@Override
	public void adjustPosition(Rect space, Rect parentSpace, Rect myNativeSpace) {

	}

	@Override
	public void reportChildLayout(final Layout childLayout) {
		super.reportChildLayout(childLayout);
		if (childLayout.containsStyle("position")) {

			// Position -1 (top) and -2 (bottom) record the child's height, -3 is skipped, and none
			// of these three gets the fixed-top offset. Any other child, with or without a
			// position, receives the current fixedTop.
			final int position = (Integer) childLayout.getStyleInBaleRepository("position");

			final Rect space = childLayout.getNativeSpace();

			if (position == -1) {
				// 固定在顶部
				if (childLayout.getVisibility() == android.view.View.VISIBLE) {
					setFixedTop(space.height());
				} else {
					setFixedTop(0);
				}
				return;
			} else if (position == -2) {
				// 固定在底部
				if (childLayout.getVisibility() == android.view.View.VISIBLE) {
					setFixedBottom(space.height());
				} else {
					setFixedBottom(0);
				}
				return;
			} else if (position == -3) {
				return;
			}
		}
		childLayout.setBodyFixedTop(fixedTop);
	}
	
	@Override
	public void onApplyStyle(final Element cssElement, final View realView, final BaleRepository data) {
		// 设置背景视图大小
		final Rect region = data.getRect();
		if (region != null && !region.isEmpty()) {
			body.setBackgroundViewSize(region.width(), region.height());
		}

		// Makes the body view fill its parent (-1 is MATCH_PARENT) and requests a new layout; a
		// view without layout params is left as it is.
		final ViewGroup.LayoutParams params = realView.getLayoutParams();
		if (params != null) {
			params.height = -1;// ViewGroup.LayoutParams.MATCH_PARENT;
			params.width = -1;// ViewGroup.LayoutParams.MATCH_PARENT;
			realView.requestLayout();
		}
	}

	public void setFixedBottom(int fixedBottom) {
		this.fixedBottom = fixedBottom;
	}

	public void setFixedTop(int fixedTop) {
		this.fixedTop = fixedTop;
	}

	public int getFixedBottom() {
		return this.fixedBottom;
	}

	public int getFixedTop() {
		return this.fixedTop;
	}
}
