package com.zalnolia.emp.gui.atom.property;

import android.text.TextUtils;
import android.widget.TextView;

import com.zalnolia.emp.dom.css.FontLayout;
import com.zalnolia.emp.gui.atom.property.handle.TextEffectHandler;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

/**
 * this handle has three special mode, this is not normal effects
 * 1.fixed line number: "numlines", "linebreakmode"
 * 2.loop  : "loop", "velocity"
 * 3.EFFECT_SHADOW : "shadowoffset", "shadowcolor"
 *
 */
public class ProprotyTextEffects {
	
	private TextEffectHandler handler = null;
	
	public ProprotyTextEffects(TextEffectHandler handler) {
		this.handler = handler;
	}
	
	public void checkEffectsProperty(Element element, TextView holder, FontLayout layoutMethod) {
		
		// EFFECT_SHADOW
		if (element.hasAttribute("shadowcolor")) {
			handler.setShadow(true);
			int shadowColor = Utils.getColorFromStr(element.getAttribute("shadowcolor"));
			handler.setShadowColor(shadowColor);
		}
		// Setting only an offset still marks shadow as requested, but the shadow is applied only
		// once a non-zero color has also been set.
		if (element.hasAttribute("shadowoffset")) {
			handler.setShadow(true);
			String temp = element.getAttribute("shadowoffset");  // specified as a string such as "(3,4)"
			if (temp.startsWith("(") && temp.endsWith(")") && temp.contains(",")) {
				String [] tempSplit = temp.split(",");
				// Strips the leading "(" from the first part and the trailing ")" from the second,
				// so "(3,4)" gives 3 and 4 before scaling to screen units. A non-numeric part
				// throws NumberFormatException, and a third comma-separated value is ignored.
				int shadowX = Utils.defaultToScreen(Integer.parseInt(tempSplit[0].substring(1, tempSplit[0].length())));
				int shadowY = Utils.defaultToScreen(Integer.parseInt(tempSplit[1].substring(0, tempSplit[1].length() - 1)));
				handler.setShadowX(shadowX);
				handler.setShadowY(shadowY);
			}
		}
		
		// 1. fixed line number
		if (element.hasAttribute("numlines")) {
			// Parsed without a guard, so a non-numeric value throws. The same count goes to both
			// the handler and the layout so that they agree on the height.
			int num = Integer.parseInt(element.getAttribute("numlines"));
			handler.setLineNum(num);
			layoutMethod.setLineNumber(num);
		}
		if (element.hasAttribute("linebreakmode")) {
			String value = element.getAttribute("linebreakmode");
			// valueOf is case-sensitive and throws for anything but head, tail, middle or none.
			handler.setBreakMode(TextEffectHandler.BreakMode.valueOf(value));
		}
		
		// 2. loop
		if (element.hasAttribute("loop")) {
			// without numlines, loop text is kept on a single line
			if (!element.hasAttribute("numlines")) {
				// Without numlines the line count stays -1, so looping only runs if something else
				// sets the line count to exactly 1.
				holder.setSingleLine(true);
			}
			boolean loop = Boolean.parseBoolean(element.getAttribute("loop"));
			handler.setLoop(loop);
		}
		if (element.hasAttribute("velocity")) {
			// Speed is scaled to the screen before the handler derives its step and interval from
			// it; a value of 0 keeps the text still.
			int speed = Utils.defaultToScreen(Integer.parseInt(element.getAttribute("velocity")));
			handler.setScrollSpeed(speed);
		}
	}
	
	/**
	 * apply showdow effect
	 * @param holder
	 */
	public void applyShadow(TextView holder) {
		if (handler.checkSpecialEffect(TextEffectHandler.Effect.SHOWDOW))
			handler.shadow(holder);
	}
	
	/**
	 * apply fixed line number effect
	 * @param text
	 * @param holder
	 * @param width
	 * @param height
	 * @return display text
	 */
	public String applyLineNum(String text, TextView holder, int width, int height) {
		String displayText = "";
		if (handler.checkSpecialEffect(TextEffectHandler.Effect.FIXEDLINENUM)) {
			displayText = handler.handleFixedLineNum(text, holder.getPaint(), width, height);
		} else {
			String[] temp = Utils.getParagraph(text, holder.getPaint(), width);
			if (null != temp) {
				// Joins the wrapped lines with newlines and adds no trailing newline; an empty
				// array would fail at temp.length - 1.
				for (int i = 0; i < temp.length - 1; i ++) {
					displayText += temp[i] + '\n';
				}
				displayText += temp[temp.length - 1];
			}
		}
		holder.setText(displayText);
		return displayText;
	}
	
	public void setEllipsize(TextUtils.TruncateAt where) {
		if (null == where) {
			handler.setBreakMode(TextEffectHandler.BreakMode.none);
		} else {
			// MARQUEE turns on looping and leaves the break mode as it was. END and any other
			// value fall through to tail.
			if (where.equals(TextUtils.TruncateAt.MARQUEE)) {
				handler.setLoop(true);
			} else if (where.equals(TextUtils.TruncateAt.MIDDLE)) {
				handler.setBreakMode(TextEffectHandler.BreakMode.middle);
			} else if (where.equals(TextUtils.TruncateAt.START)) {
				handler.setBreakMode(TextEffectHandler.BreakMode.head);
			} else {
				handler.setBreakMode(TextEffectHandler.BreakMode.tail);
			}
		}
		
	}
	
	public void setSingleLine(FontLayout layoutMethod) {
		// Also fixes the line count to 1, which is the condition the loop effect needs in order to
		// scroll.
		handler.setLineNum(1);
		layoutMethod.setLineNumber(1);
	}
}
