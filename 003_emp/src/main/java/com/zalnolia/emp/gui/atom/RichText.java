/*
 * Shows formatted text parsed from an element's text and CDATA children. onBindElement joins those
 * children into the "text" attribute and parses them with RichTextParser. Images come through
 * SizedImageGetter, and del and ins ranges get strikethrough and underline spans. The result is
 * kept in spannableText. formatText then inserts explicit line breaks where the text wraps at the
 * given width, measures the result into the caller's rect, and sets the text on the main thread or
 * through the GUI task queue.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolia.emp.BackgroundSizer;
import com.zalnolia.emp.RichTextParser;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.FormatLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

public class RichText extends TextView implements GUIView {
	
	private FormatLayout formatLayout;
	private SpannableStringBuilder spannableText;
	private Context context;
	
	public RichText(Context context) {
		super(context);
		this.context = context;
		// Enabled with LinkMovementMethod so link spans react to touch, while focus stays off.
		setEnabled(true);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onBindElement(Element elem) {
		// formatLayout is created only here, so onBuildLayout and formatText depend on
		// onBindElement running first.
		formatLayout = new FormatLayout(this, null);
		BgStyle style = new BgStyle(26);
		formatLayout.setStyle(style);
		String xmlText = "";
		NodeList textNodes = elem.getChildNodes();
		int length = textNodes.getLength();
		for (int i = 0; i < length; i++) {
			Node textNode = textNodes.item(i);
			int type = textNode.getNodeType();
			// Only text and CDATA children count, so markup must arrive as text. Example: children
			// "a", <b/>, "c" give "ac".
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				String s = textNode.getNodeValue();
				if (!Utils.isEmpty(s)) {
					xmlText = xmlText.concat(s);
				}
			}
		}
		elem.setAttribute("text", xmlText);
		// start holds the output length at the latest opening del or ins; on closing, the span
		// covers from there to the current end.
		spannableText = new SpannableStringBuilder(RichTextParser.parse(xmlText, new SizedImageGetter(), new RichTextParser.TagHandler() {
			private int	start;
			private int	end;
			private String tagText;
			private SpannableString spannable;
			
			@Override
			public void handleTag(boolean opening, String tag,
					Editable output, XMLReader xmlReader) {
				if (opening) {
					if (tag.equals("del") || tag.equals("ins")) {
						start = output.length();
					}
				} else {
					if (tag.equals("del") || tag.equals("ins")) {
						end = output.length();
						tagText = output.subSequence(start, end).toString();
						spannable = new SpannableString(tagText);
						if (tag.equals("del")) {
							spannable.setSpan(new StrikethroughSpan(),
									0, tagText.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
						} else if(tag.equals("ins")) {
							spannable.setSpan(new UnderlineSpan(),
									0, tagText.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
						}
						// The range is replaced by a copy carrying the span. Example:
						// "ab<del>cd</del>" gives start 2 and end 4, and "cd" is replaced by
						// struck-through "cd".
						output.replace(start, end, spannable);
					}
				}
			}
		}));
		setText(spannableText);
	}

	@Override
	public Layout onBuildLayout() {
		return formatLayout;
	}
	
	public Rect formatText(Rect max) {
		int width = View.MeasureSpec.makeMeasureSpec(max.width(),
				View.MeasureSpec.EXACTLY);
		int height = View.MeasureSpec.makeMeasureSpec(
				ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		TextView textView = new TextView(context);
		// The scratch view gets the same font style, so its wrapping matches what will be shown.
		formatLayout.getFontStyle().applyStyle(null, textView);
		RichTextParser.prepare(formatLayout.getEMPRender());
		CharSequence charSequence = null;
		SpannableString spannable = null;
		// The window [start, end) grows one character at a time; end starts at 1 so the window is
		// never empty.
		int start = 0, end = 1, tagCount = 0;
		List<Integer> breakLine = new ArrayList<Integer>();
		// Record the positions where the text wraps so explicit line breaks can be inserted there.
		while (end <= spannableText.length()) {
			charSequence = spannableText.subSequence(start, end);
			CharSequence sequence = spannableText.subSequence(end - 1, end);
			// A newline in the text starts a new window after it, so existing breaks are not
			// recorded again.
			if (sequence.toString().equals("\n")) {
				start = end;
				end ++;
				continue;
			}
			textView.setText(charSequence);
			textView.measure(width, height);
			int lineCount = textView.getLineCount();
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					textView.getMeasuredWidth(), textView.getMeasuredHeight());
			textView.setLayoutParams(lp);
			// When the window wraps, the break goes before its last character and the next window
			// starts there. Example: width fits 3 characters and the text is "abcdef"; window
			// "abcd" wraps, 3 is recorded, and "def" then fits.
			if (lineCount > 1) {
				breakLine.add(end - 1);
				start = end - 1;
			} else
				end ++;
		}
		for (int i = 0; i < breakLine.size(); i++) {
			// Adding i offsets each position by the newlines already inserted. Example: breaks [3,
			// 6] are inserted at 3 and then 7.
			spannableText.insert(breakLine.get(i) + i, "\n");
		}
		breakLine.clear();
		breakLine = null;
		TextView t = new TextView(context);
		t.setText(spannableText);
		
		int maxWidth = View.MeasureSpec.makeMeasureSpec(-3, 
			View.MeasureSpec.UNSPECIFIED); 
		maxWidth = Math.min(max.width(), maxWidth);
		Rect r = formatLayout.getFontStyle().measureText(t, maxWidth, height);

		// The caller's rect is overwritten with the measured size and also returned.
		max.set(r);
		// Thread id 1 is the main thread; otherwise post the update to the GUI thread.
		if (Thread.currentThread().getId() == 1)
			setText(spannableText);
		else
			formatLayout.getEMPRender().getGUIFactory().addGUITask(new Runnable(){
				@Override
				public void run(){
					// The posted task reads spannableText when it runs, through the static
					// accessor.
					setText(getSpannableText(RichText.this));
				}
			});
		return max;
	}
	
	public static SpannableStringBuilder getSpannableText(RichText view){
		return view.spannableText;
	}

	/**
	 * Image source for the img tags; the sizer it hands to getStyleImage writes the sized picture
	 * into its drawable field.
	 */
	public static class SizedImageGetter implements RichTextParser.ImageGetter {
		public Drawable drawable;

		public Drawable getImageDrawable(Attributes attributes) {
			String src = attributes.getValue("", "src");
			String width = attributes.getValue("", "width");
			String height = attributes.getValue("", "height");
			// Reset first, so the result is null unless the sizer writes a drawable before
			// getStyleImage returns.
			drawable = null;
			AndroidResources.getInstance().getStyleImage(src,
					new BackgroundSizer(this, width, height));
			return drawable;
		}
	}
}
