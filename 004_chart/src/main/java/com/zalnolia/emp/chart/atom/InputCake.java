/*
 * Draws an interactive pie chart from a run of sibling input elements of type cake, each bound to
 * its own InputCake. The first element of a run owns the shared slice list, start angle and drag
 * state, and only it draws. Later ones find it through the previous sibling's view and append
 * their element. When the run ends, the start angle is set to centre a checked slice, or a lone
 * slice, at 90 degrees. Dragging rotates the pie; releasing snaps the slice covering 90 degrees,
 * straight below the centre, into place and clicks that slice's view when the selection changes.
 */
package com.zalnolia.emp.chart.atom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zalnolia.emp.chart.layout.PlotEmptyLayout;
import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.atom.Div;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InputCake extends Div {
	/**
	 * This paint is shared by wedges and labels; drawCake sets its colour, text size and bold flag
	 * again for every slice.
	 */
	private Paint mPaint = null;
	/**
	 * These are the pie bounds, created from the view size at the first draw and kept afterwards.
	 */
	private RectF mZone = null;
	/** 是否为第一个饼图元素 */
	private boolean mIsFirstCake = false;
	/** 当前类对应的第一个饼图元素，存放全局信息 */
	private InputCake mFirstCake = null;
	/** 绘制该饼图所有的饼块元素，只有第一个饼图元素该属性才不为空 */
	private List<Element> mDataList = null;
	/** 绘制该饼图的起始角度 */
	private int mStartAngle = 0;
	/** 移动时，滑动的角度*/
	private int mAngleOffset = 0;
	/** 按下时，手指按下位置所对应的角度*/
	private int mOldAngle = 0;
	/** 按下时，时间 */
	private double mPressedTime = 0;
	/** 默认字体大小 */
	private int mDefaultTextSize = 16;
	/** 当前被选中的饼块索引*/
	private int mCurrentIndex = 0;

	public int getStartAngle() {
		return mStartAngle;
	}

	public void setStartAngle(int startAngle) {
		this.mStartAngle = startAngle;
	}

	public List<Element> getDataList() {
		return mDataList;
	}

	public void setDataList(List<Element> dataList) {
		this.mDataList = dataList;
	}

	public InputCake getFirstCake() {
		return mFirstCake;
	}

	public void setFirstCake(InputCake firstCake) {
		this.mFirstCake = firstCake;
	}

	public InputCake(Context context) {
		super(context);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// 0xFFFFFF has a zero alpha byte, so the background is fully transparent.
		this.setBackgroundColor(0xFFFFFF);
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);
		// Only the run's first cake holds mDataList, so the other cake views draw nothing
		// themselves.
		if (mIsFirstCake) {
			if (mZone == null) {
				mZone = new RectF(0, 0, this.getWidth(), this.getHeight());
			}
			drawCake(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		/**
		 * 业务逻辑:正方形上下左右，都能滑动切换到对应的扇形块 
		 * 技术点:保证自己及上级parent，能进入onTouchEvent
		 */
		// 为了防止被父级的ScrollView拦截
		ViewGroup parent = (ViewGroup) getParent();
		// 不拦截父级
		if (parent == null) {
			return super.onInterceptTouchEvent(ev);
		}

		// Blocking parent interception from press to release keeps drags in this view instead of a
		// scrolling parent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 按下的时候，不让父级拦截
			parent.requestDisallowInterceptTouchEvent(true);

		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// 松开的时候，让父级能拦截
			parent.requestDisallowInterceptTouchEvent(false);

		} else {
			ev.getAction();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 这里的getWidth和getHeight一定要获取当前的View
		int centerX = this.getWidth() >> 1;
		int centerY = this.getHeight() >> 1;
		switch (event.getAction()) {
		// 如果按下的时候
		case MotionEvent.ACTION_DOWN:
			float downX = event.getX() - (this.getWidth() >> 1);// 新坐标系
			float downY = event.getY() - (this.getHeight() >> 1);// 新坐标系
			mOldAngle = getAngle(downX, downY);// 获取起始角度
			
			mPressedTime = new Date().getTime();// 按下时的时间
			break;
		// 只要离开后放手后就更新
		case MotionEvent.ACTION_UP:
			float upX = event.getX() - centerX;
			float upY = event.getY() - centerY;

			double upTime = new Date().getTime() - mPressedTime;

			// This is the rotation including the drag. Each slice's start and end are folded once
			// into -180..180 (200 becomes -160) to match getAngle and isContains.
			int mCheckStartAngle = mStartAngle+mAngleOffset;
			float mCurrentTotalPercent = 0f;
			for (int i = 0; i < mDataList.size(); i++) {
				float mPercent = Float.parseFloat(mDataList.get(i).getAttribute("percent"));
				int cakeStartAngle = (int) (mCheckStartAngle + (mCurrentTotalPercent*360));
				int cakeOverAngle = (int) (mCheckStartAngle + ((mPercent+mCurrentTotalPercent)*360));
				cakeStartAngle = cakeStartAngle>180?cakeStartAngle-360:cakeStartAngle;
				cakeStartAngle = cakeStartAngle<-180?cakeStartAngle+360:cakeStartAngle;
				cakeOverAngle = cakeOverAngle>180?cakeOverAngle-360:cakeOverAngle;
				cakeOverAngle = cakeOverAngle<-180?cakeOverAngle+360:cakeOverAngle;
				
				// A slice covering 90 degrees is rotated so its midpoint sits at 90. With percents
				// 0.25 and 0.5 and the second one hit, the start angle becomes 90 - 90 - 90 = -90.
				if(isContains(cakeStartAngle, cakeOverAngle, 90)){
					mStartAngle = (int) (90-(((mPercent*360)/2)+(mCurrentTotalPercent*360)));
					postInvalidate();
					//与当前索引相同，则不触发事件
					if(i!=mCurrentIndex){
						InputCake targetCake = (InputCake)mDataList.get(i).getUserData("user_data_view");
						// The selection is delivered by clicking the slice's own view.
						// mCurrentIndex starts at 0, so landing on the first slice clicks nothing
						// until another slice has been chosen.
						targetCake.performClick();
						mCurrentIndex = i;
					}
					break;
				}
				mCurrentTotalPercent += mPercent;
			}
			// The offset is cleared whether or not a slice was hit; without a hit, the rotation
			// shown during the drag is dropped.
			mAngleOffset = 0;
			break;

		case MotionEvent.ACTION_MOVE:
			float moveX = event.getX() - centerX;
			float moveY = event.getY() - centerY;

			int moveAngle = getAngle(moveX, moveY);// 获得当前的角度
			// The offset is relative to the press angle and is drawn live; mStartAngle itself
			// changes only on release.
			mAngleOffset = moveAngle - mOldAngle;// 扇形移动的角度
			postInvalidate();
		}
		// Consuming every event keeps the move and up events coming to this view.
		return true;
	}

	public void onBindElement(final Element pElement) {
		// Elements must be bound in document order, because a later cake reads the InputCake
		// already stored as "user_data_view" on its previous sibling; one whitespace text node
		// between siblings is skipped.
		Node lPreviousNode = pElement.getPreviousSibling();
		if (lPreviousNode != null
				&& lPreviousNode.getNodeType() == Node.TEXT_NODE) {
			lPreviousNode = lPreviousNode.getPreviousSibling();
		}
		// 如果是第一个饼图元素
		if (!isCakeNode(lPreviousNode)) {
			mIsFirstCake = true;
			mFirstCake = this;
			mDataList = new ArrayList<Element>();
		} else {
			mIsFirstCake = false;
			mFirstCake = ((InputCake) lPreviousNode
					.getUserData("user_data_view")).getFirstCake();
		}
		appendCake(pElement);
	}

	public Layout onBuildLayout() {
		// Only the first cake takes space, a 200 by 200 default-unit box converted by
		// Utils.defaultToScreen; the rest get PlotEmptyLayout.
		if (mIsFirstCake) {
			return new ComplexLayout(Utils.defaultToScreen(200),
					Utils.defaultToScreen(200));
		} else {
			return new PlotEmptyLayout();
		}
	}

	private boolean isCakeNode(Node testNode) {
		boolean result = false;
		// Returns true only for an element named input whose type attribute is cake; a null node
		// gives false.
		if (testNode != null && "input".equals(testNode.getNodeName())
				&& testNode.getAttributes() != null
				&& testNode.getAttributes().getNamedItem("type") != null
				&& "cake".equals(testNode.getAttributes().getNamedItem("type")
						.getNodeValue())) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Expects angles in -180..180 and tests whether target lies on the arc running from min
	 * through increasing angles to max, where max below min means it wraps past 180. For example,
	 * 36..144 contains 90, but 150..-150 does not.
	 */
	private boolean isContains(int min, int max, int target) {
		boolean isLogic = false;// 是否是逻辑区间
		if (min <= 0) { // 第三象限和第四象限
			if (target >= min) { // 大于左边
				if (max >= target || max < min) {
					isLogic = true;
				}
			} else if (target <= min) { // 第四象限，小于左边边界
				if (max < min && max >= target) {
					isLogic = true;
				}
			}
		} else if (min >= 0) { // 第一象限和第二象限
			if (target >= min) {// 大于左边
				if (max >= target || max <= 0 || (max >= 0 && max < min)) {
					isLogic = true;
				}
			} else if (target <= min) {// 小于左边边界
				if (max < min && max >= target) {
					isLogic = true;
				}
			}
		}
		return isLogic;
	}

	private float getTextHeight(Paint pPaint) {
		float lTextHeight;
		Paint.FontMetrics lFontMetrics = pPaint.getFontMetrics();
		// Ascent is negative, so the difference is the full line height, rounded up.
		lTextHeight = (float) Math.ceil(lFontMetrics.descent
				- lFontMetrics.ascent);
		return lTextHeight;
	}
	
	/**
	 * 得到触屏点的反正切角度
	 */
	private int getAngle(float x, float y) {
		// On the y axis atan is undefined, so y >= 0 maps to 90 (straight down) and negative y to
		// -90.
		if (x == 0) {
			return y >= 0 ? 90 : -90;
		}

		int lTempDegrees = (int) Math.toDegrees(Math.atan(y / x));
		// atan covers only -90..90, so left half-plane results are shifted by 180 to match atan2
		// in degrees, truncated; for example, (-10,-10) gives 45 - 180 = -135.
		lTempDegrees = (x < 0 && y < 0) ? lTempDegrees - 180 : lTempDegrees;
		lTempDegrees = (x < 0 && y >= 0) ? lTempDegrees + 180 : lTempDegrees;

		return lTempDegrees;
	}
	
	/**
	 * 追加饼图元素
	 * @param currentCakeElement
	 */
	public void appendCake(Element currentCakeElement) {
		// Every bound cake appends itself, but the start angle is computed only once the next
		// sibling, after skipping one text node, is not a cake, that is, when the run is complete.
		mFirstCake.getDataList().add(currentCakeElement);
		Node nextNode = currentCakeElement.getNextSibling();
		if (nextNode != null && nextNode.getNodeType() == Node.TEXT_NODE) {
			nextNode = nextNode.getNextSibling();
		}
		if (!isCakeNode(nextNode)) {
			float totalPrecent = 0;
			List<Element> dataList = mFirstCake.getDataList();
			for (int i = 0; i < dataList.size(); i++) {
				Element cakeElement = (Element) dataList.get(i);
				float cakePrecent = Float.parseFloat(cakeElement
						.getAttribute("percent"));
				// mIsFirstCake is this instance's flag, true only for a single-cake run; otherwise
				// the last checked slice wins, and with none the angle stays 0. Percents 0.2, 0.3,
				// 0.5 with the second checked give 90 - 54 - 72 = -36, centring it at 90.
				if (mIsFirstCake|| "checked".equals(cakeElement.getAttribute("checked"))) {
					mFirstCake.setStartAngle((int) (90 - ((cakePrecent * 360) / 2)
							- (totalPrecent * 360)));
				}
				totalPrecent += cakePrecent;
			}
			mFirstCake.postInvalidate();
		}
	}
	
	/**
	 * 绘制饼图
	 * @param canvas
	 */
	private void drawCake(Canvas canvas) {
		// The start includes the live drag offset, so the pie follows the finger before
		// mStartAngle is updated.
		float startAngle = mStartAngle + mAngleOffset;
		float currentTotalArea = 0f;
		// This is an exact float comparison; only when the percents sum to exactly 1 does the last
		// slice sweep whatever remains of 360, so the circle closes.
		boolean finalDraw = getTotalPercent() == 1f ? true : false;
		for (int i = 0; i < mDataList.size(); i++) {
			Element cake = mDataList.get(i);
			Layout cakeStyle = ((Layout) cake.getUserData("user_data_style"));
			Float cakePercent = Float.parseFloat(cake.getAttribute("percent"));
			// 绘制底色
			int alpha = getAlpha(cakeStyle);
			// Color.parseColor throws IllegalArgumentException when background-color or color is
			// not a recognised colour string.
			int cakeBg = Color.parseColor(cakeStyle
					.getStyleByName("background-color"));
			mPaint.setColor(Color.argb(alpha, Color.red(cakeBg),
					Color.green(cakeBg), Color.blue(cakeBg)));
			// 绘制扇形区域，总和为100%时最后一块补齐剩余角度
			if (i == mDataList.size()-1&& finalDraw) {
				canvas.drawArc(mZone, startAngle,
						360 - currentTotalArea, true, mPaint);
			} else {
				canvas.drawArc(mZone, startAngle, cakePercent * 360, true, mPaint);
			}

			//绘制文字
			String cakeContent = cake.getAttribute("value");
			int cakeColor = Color.parseColor(cakeStyle.getStyleByName("color"));
			
			//设置文字大小
			if (cakeStyle.getStyleByName("font-size") != null) {
				// The font-size style string goes straight to Utils.defaultToScreen; without one,
				// the 16-unit default is used.
				mPaint.setTextSize(Utils.defaultToScreen(cakeStyle.getStyleByName("font-size")));
			} else {
				mPaint.setTextSize(Utils.defaultToScreen(this.mDefaultTextSize));
			}
			//设置是否为加粗模式
			if (cakeStyle.getStyleByName("font-weight") != null) {
				mPaint.setFakeBoldText("bold".equals(cakeStyle
						.getStyleByName("font-weight")) ? true : false);
			} else {
				mPaint.setFakeBoldText(false);
			}

			float lTextWidth = mPaint.measureText(cakeContent);
			float lTextHeight = getTextHeight(mPaint);
			
			//三角函数算法
			/**
			 * cosa = x1/半径
			 * 		Math.cos(Math.toRadians(角度))*半径;
			 * sina = y1/半径      
			 * 		Math.sin(Math.toRadians(角度))*半径;
			 * 
			 * 圆心坐标+切点偏移坐标 = 画圆点
			 */
			int degree = (int) (startAngle + (cakePercent * 360) / 2);
			// Labels sit a quarter of the view width from the centre along the slice's middle
			// angle; a 200 by 200 view at 90 degrees gives (100, 150). The text is centred
			// horizontally, with its baseline lowered by a quarter of its height.
			float textX = (float) (((getWidth() >> 2)* Math.cos(Math.toRadians(degree)))+(getWidth() >> 1)); 
			float textY = (float) (((getWidth() >> 2)* Math.sin(Math.toRadians(degree)))+(getHeight() >> 1)); 
			
			mPaint.setColor(Color.argb(alpha, Color.red(cakeColor),
					Color.green(cakeColor), Color.blue(cakeColor)));
			
			canvas.drawText(cakeContent, textX-lTextWidth/2,
					textY + lTextHeight / 4, mPaint);
			// 增量
			startAngle += cakePercent * 360;
			// This tracks degrees already swept, which the closing slice subtracts from 360.
			currentTotalArea += cakePercent * 360;
		}
	}
	
	private int getAlpha(Layout cakeStyle) {
		// Without a filter starting with progid, the slice is fully opaque (255).
		String progidStr = cakeStyle.getStyleByName("filter");
		int alpha = 255;
		if (progidStr != null && progidStr.startsWith("progid")) {
			progidStr = progidStr.replace("progid", "");
			// After "progid" is removed, the first and last characters are dropped, so
			// "progid(alpha=0.5)" becomes "alpha=0.5". Each comma part starting with alpha sets
			// the value and the last one wins; 0.5 times 255 truncates to 127.
			progidStr = progidStr
					.substring(1, progidStr.length() - 1);
			String[] progidStrs = progidStr.split(",");
			for (int i = 0; i < progidStrs.length; i++) {
				String value = progidStrs[i];
				int endIndex = value.length() - 1;
				if (value.startsWith("alpha")) {
					// Skips the 6 characters of "alpha=" or similar and keeps only the digits and
					// decimal point of the value.
					alpha = (int) (Float.parseFloat(value.substring(
							6, endIndex + 1).replaceAll("[^0-9.]", "")) * 255);
				}
			}
		}
		return alpha;
	}
	
	/**
	 * 得到总百分比
	 * 
	 * @return
	 */
	private float getTotalPercent() {
		// A null list counts as empty and gives 0; every slice needs a numeric percent attribute,
		// or Float.parseFloat throws.
		int lDataSize = mDataList == null ? 0 : mDataList.size();
		float lTotalPercent = 0;
		for (int i = 0; i < lDataSize; i++) {
			lTotalPercent += Float.parseFloat(mDataList.get(i).getAttribute(
					"percent"));
		}
		return lTotalPercent;
	}

}
