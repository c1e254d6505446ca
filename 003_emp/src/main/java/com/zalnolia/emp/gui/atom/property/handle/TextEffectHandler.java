package com.zalnolia.emp.gui.atom.property.handle;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.zalnolia.emp.tool.Utils;

/**
 * this handle has three special mode, this is not normal effects 1. fixed line
 * number: "numlines", "linebreakmode".
 * 2. loop : "loop", "velocity" 3. EFFECT_SHADOW : "shadowoffset", "shadowcolor"
 * 
 */
public class TextEffectHandler {

	public enum BreakMode {
		head, tail, middle, none
	}

	public enum Effect {
		FIXEDLINENUM, LOOP, SHOWDOW
	}

	/**
	 * fixed lines effect
	 */
	private int lineNum = -1;
	private boolean fixedLineNumEnabled = false;
	private static String ellipsisChars = "...";

	// head tail style, default is tail
	private BreakMode breakMode = null;
	private BreakMode defaultBreakMode = BreakMode.tail;
	
	/**
	 * loop effect
	 */
	private boolean looping = false;
	private boolean loopEnabled = false;
	private int scrollOffset = 0;
	private long lastScrollTime = -1;
	private int scrollStep = 1;
	private int scrollInterval = 50;
	// default velocity
	private int scrollSpeed = 20;

	/**
	 * shadow properties
	 */
	private boolean shadowEnabled = false;
	private boolean shadowRequested = false;
	private int shadowRadius = 1;
	private int shadowX = 0;
	private int shadowY = -1;
	private int shadowColor = 0;

	/**
	 * return -reversed- text from tail with targetCount
	 * 
	 * @param text
	 * @param targetCount
	 * @return
	 */
	private String reverseTail(String text, int targetCount) {
		StringBuffer rtn = new StringBuffer();
		int length = text.length();
		for (int i = 0; i < targetCount; i++) {
			rtn.append(text.charAt(length - 1 - i));
		}
		return rtn.toString();
	}

	/**
	 * check the parameters and return state for this effect
	 * 
	 * @return If return true, then support, else return false
	 */
	public boolean checkSpecialEffect(Effect type) {
		if (type.equals(Effect.FIXEDLINENUM)) {
			// Must be called before handleFixedLineNum, which reads the flag cached here. The
			// effect is on when either a positive line count or a break mode is set.
			fixedLineNumEnabled = lineNum > 0 || null != breakMode;
			return fixedLineNumEnabled;
		} else if (type.equals(Effect.LOOP)) {
			// Scrolling needs both loop on and exactly one line, yet the return value reports only
			// whether loop was requested.
			looping = loopEnabled && 1 == lineNum;
			return loopEnabled;
		} else if (type.equals(Effect.SHOWDOW)) {
			// Needs a request, a non-zero color and a non-zero offset. The default shadowY of -1
			// satisfies the offset check on its own.
			shadowEnabled = shadowRequested && 0 != shadowColor
					&& (0 != shadowX || 0 != shadowY);
			return shadowEnabled;
		}
		return false;
	}

	/**
	 * handle fixed line number , if needed .
	 * 
	 * @param text
	 * @param mPaint
	 * @param width
	 * @param height
	 * @return
	 */
	public String handleFixedLineNum(String text, Paint mPaint, int width,
			int height) {
		if (!fixedLineNumEnabled) {
			return text;
		}
		String[] paragraph = Utils.getParagraph(text, mPaint, width);
		if (lineNum > 0 && null == breakMode) {
			if (lineNum >= paragraph.length) {
				return joinLines(paragraph);
			} else {
				return ellipsizeLines(text, paragraph, mPaint, width, lineNum,
						defaultBreakMode);
			}
		} else if (lineNum <= 0 && null != breakMode) {
			// Lines that fit in the height, found by dividing the height by the line height
			// (bottom minus ascent); fewer than one is raised to 1.
			int targetLineNum = (int) (height / (mPaint.getFontMetrics().bottom - mPaint
					.getFontMetrics().ascent));
			targetLineNum = targetLineNum <= 1 ? 1 : targetLineNum;
			if (targetLineNum >= paragraph.length) {
				// enough lines to display all text
				return joinLines(paragraph);
			} else {
				return ellipsizeLines(text, paragraph, mPaint, width,
						targetLineNum, breakMode);
			}
		} else {
			// (lineNum > 0 && null != breakMode)
			int heightLines = (int) (height / (mPaint.getFontMetrics().bottom - mPaint
					.getFontMetrics().ascent));
			// With both a line count and a break mode set, the smaller of the count and what fits
			// in the height wins.
			int targetLineNum = heightLines < lineNum ? Math.max(heightLines, 1) : lineNum;
			if (targetLineNum >= paragraph.length) {
				return joinLines(paragraph);
			} else {
				return ellipsizeLines(text, paragraph, mPaint, width,
						targetLineNum, breakMode);
			}
		}
	}

	/**
	 * join lines with \n
	 * 
	 * @param paragraph
	 * @return
	 */
	private String joinLines(String[] paragraph) {
		String rtn = "";
		for (int i = 0; i < paragraph.length - 1; i++) {
			rtn += paragraph[i] + "\n";
		}
		rtn += paragraph[paragraph.length - 1];
		return rtn;
	}

	/**
	 * return ellipsis lines with specific BreakMode
	 * 
	 * @param text
	 * @param paragraph
	 * @param mPaint
	 * @param width
	 * @param targetLineNum
	 * @param mode
	 * @return
	 */
	private String ellipsizeLines(String text, String[] paragraph,
			Paint mPaint, int width, int targetLineNum, BreakMode mode) {
		String rtn = new String();
		// Characters per line are estimated from the width of "a"; for example, a width of 300 and
		// an "a" 10 wide give 30.
		int maxWordCount = (int) (width / mPaint.measureText("a"));
		switch (mode) {
		case head:
			// re-calculate paragraph
			paragraph = Utils.getParagraph(reverseTail(text, Math.min(
					maxWordCount * targetLineNum + maxWordCount / 2,
					text.length())), mPaint, width);
			CharSequence target = reverseTail(
					paragraph[targetLineNum - 1],
					paragraph[targetLineNum - 1].length());
			for (int i = 1; i < targetLineNum - 1; i++) {
				rtn += reverseTail(paragraph[targetLineNum - 1 - i],
						paragraph[targetLineNum - 1 - i].length())
						+ "\n";
			}
			rtn = targetLineNum > 1
					? rtn
							+ reverseTail(paragraph[0],
									paragraph[0].length())
					: rtn;
			int start = 0;
			// Drops characters from the front of the first line until it and the leading ellipsis
			// fit the width.
			while (mPaint.measureText(target.subSequence(start, target.length())
					.toString()) > width - mPaint.measureText(ellipsisChars)
					&& start < target.length()) {
				start++;
			}
			rtn = targetLineNum > 1 ? "\n" + rtn : rtn;
			rtn = ellipsisChars.concat(
					target.subSequence(start, target.length()).toString())
					.concat(rtn);
			break;
		case middle:
			// integer halving of the line count is intended here
			int targetWordCount = (int) (maxWordCount * (targetLineNum
					/ 2 + 0.5f));
			int effectiveLength = Math.min(targetWordCount, text.length());
			String tailReversedString = reverseTail(text, effectiveLength);
			String[] headParagraph = Utils.getParagraph(
					text.substring(0, effectiveLength - 1), mPaint, width);
			String[] tailReversedParagraph = Utils.getParagraph(
					tailReversedString, mPaint, width);
			String head = "", tail = "";
			for (int i = 0; i < (targetLineNum - 1) / 2; i++) {
				head += headParagraph[i] + "\n";
			}
			for (int i = (targetLineNum - 1) / 2 + 1; i < targetLineNum - 1; i++) {
				tail += reverseTail(
						tailReversedParagraph[targetLineNum - 1 - i],
						tailReversedParagraph[targetLineNum - 1 - i].length())
						+ "\n";
			}
			tail = targetLineNum > 1
					? tail
							+ reverseTail(tailReversedParagraph[0],
									tailReversedParagraph[0].length())
					: tail;
			int index = (targetLineNum - 1) / 2;
			CharSequence subHead = headParagraph[index];
			// With an even line count, the line at the middle index keeps its start and ends in
			// the ellipsis. With an odd count, that line joins head and tail pieces of equal
			// length around the ellipsis.
			if (0 == targetLineNum % 2) {
				// Even
				// find the end index that leaves room for the ellipsis
				int end = subHead.length();
				start = 0;
				while (mPaint.measureText(
						subHead.subSequence(start, end).toString()) > width
						- mPaint.measureText(ellipsisChars) && end > start) {
					end--;
				}
				rtn = head.concat(subHead.subSequence(start, end).toString()
						.concat(ellipsisChars).concat("\n"))
						.concat(tail);
			} else {
				// Odd
				CharSequence subTail = reverseTail(tailReversedParagraph[targetLineNum
						- 1 - index],
						tailReversedParagraph[targetLineNum - 1 - index].length());
				int minLen = Math.min(subHead.length(), subTail.length());
				subHead = subHead.subSequence(0, minLen);
				subTail = subTail.subSequence(subTail.length() - minLen,
						subTail.length());

				// shrink head end and tail start until both fit with the ellipsis
				int end = minLen;
				start = 0;
				while (mPaint.measureText(
						subHead.subSequence(0, end).toString())
						+ mPaint.measureText(subTail.subSequence(start, minLen)
								.toString()) > width
						- mPaint.measureText(ellipsisChars)
						&& end >= 0 && start < minLen) {
					end--;
					start++;
				}
				tail = targetLineNum > 1 ? "\n" + tail : tail;
				rtn = head
						.concat(subHead.subSequence(0, end).toString()
								.concat(ellipsisChars).concat(subTail
										.subSequence(start, minLen).toString()))
						.concat(tail);
			}
			break;
		case tail:
			String[] temp = paragraph;
			for (int i = 0; i < targetLineNum - 1; i++) {
				rtn += temp[i] + "\n";
			}
			CharSequence text1 = temp[targetLineNum - 1];
			int end = text1.length();
			// Trims the last kept line from its end until the text plus the ellipsis fit the
			// width.
			while (mPaint.measureText(
					text1.subSequence(0, end).toString()) > width
					- mPaint.measureText(ellipsisChars) && end > 0) {
				end--;
			}
			rtn = rtn
					+ text1.subSequence(0, end).toString().concat(
							ellipsisChars);
			break;
		default:
			// no ellipsis, just drop the extra lines
			for (int i = 0; i < targetLineNum - 1; i++) {
				rtn += paragraph[i] + "\n";
			}
			rtn = rtn + paragraph[targetLineNum - 1];
			break;
		}
		return rtn;
	}
	
	/**
	 * mock marquee loop effect
	 * @param v
	 * @param text
	 * @param mPaint
	 * @param width
	 */
	public void loop(View v, String text, Paint mPaint, int width) {
		if (!looping) {
			return;
		}
		// Advances at most once every scrollInterval ms. Once the text has scrolled fully out of
		// view, it wraps to enter again from the other side.
		if (-1 == lastScrollTime || (Math.abs(
				System.currentTimeMillis() - lastScrollTime) >= scrollInterval)) {
			if (text.length() > 0) {
				scrollOffset += scrollStep;
				lastScrollTime = System.currentTimeMillis();
				if ((scrollStep > 0) && scrollOffset >= mPaint.measureText(text)) {
					scrollOffset = -width;
				} else if (scrollStep < 0 && scrollOffset <= -width) {
					scrollOffset = (int) mPaint.measureText(text);
				}
				v.scrollTo(scrollOffset, 0);
			}
		}
		// Forces another redraw so that loop is called again and the scrolling keeps going.
		v.postInvalidate();
	}

	/**
	 * make shadow effect with system interface.
	 * @param holder
	 */
	public void shadow(TextView holder) {
		if (!shadowEnabled) {
			return;
		}
		holder.setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor);
	}
	
	/**
	 * getter/setter.
	 */
	public int getLineNum() {
		return lineNum;
	}

	public void setLineNum(int lineNum) {
		this.lineNum = lineNum;
	}

	public void setLoop(boolean loop) {
		this.loopEnabled = loop;
	}

	public int getScrollSpeed() {
		return scrollSpeed;
	}

	public void setScrollSpeed(int velocity) {
		this.scrollSpeed = velocity;
		scrollStep = Integer.signum(velocity);
		// One step every scrollInterval ms; for example, 20 px/s gives 1*1000/20 = 50 ms.
		// Intervals under 5 ms are clamped and the step is enlarged instead, so 400 px/s gives 2
		// px every 5 ms. The step follows the sign of the velocity; a velocity of 0 keeps the text still.
		scrollInterval = velocity == 0 ? scrollInterval : scrollStep * 1000 / velocity;
		if (scrollInterval < 5) {
			scrollInterval = 5;
			scrollStep = velocity * scrollInterval / 1000;
		}
	}
	
	public static void setEllipsisChars(String ellipsisChars) {
		TextEffectHandler.ellipsisChars = ellipsisChars;
	}

	public BreakMode getBreakMode() {
		return breakMode;
	}

	public void setBreakMode(BreakMode mode) {
		this.breakMode = mode;
	}
	
	public void setDefaultBreakMode(BreakMode defaultBreakMode) {
		this.defaultBreakMode = defaultBreakMode;
	}
	
	public int getShadowRadius() {
		return shadowRadius;
	}

	public void setShadowRadius(int shadowRadius) {
		this.shadowRadius = shadowRadius;
	}
	
	public int getShadowX() {
		return shadowX;
	}

	public void setShadowX(int shadowX) {
		this.shadowX = shadowX;
	}

	public int getShadowY() {
		return shadowY;
	}

	public void setShadowY(int shadowY) {
		this.shadowY = shadowY;
	}

	public int getShadowColor() {
		return shadowColor;
	}

	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
	}

	public void setShadow(boolean shadow){
		shadowRequested = shadow;
	}
}
