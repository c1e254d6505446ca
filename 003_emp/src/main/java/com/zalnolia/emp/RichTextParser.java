/*
 * Entry point that turns rich-text HTML into a Spanned. parse builds a new HtmlSpannableBuilder
 * and a new TagSoup Parser for each call. prepare sets the render statically in the builder, so
 * that render applies to every later parse by any caller.
 */
package com.zalnolia.emp;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;

import com.zalnolia.emp.render.EMPRender;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

/**
 * Turns the HTML markup of a rich text into styled text, like android.text.Html, by way of
 * {@link HtmlSpannableBuilder} and the TagSoup parser.
 */
public class RichTextParser {

	/**
	 * Supplies the picture for an &lt;img&gt; tag.
	 */
	public interface ImageGetter {
		/**
		 * @param attributes the tag's attributes (src, width, height)
		 * @return the bounded drawable, or null to show the placeholder
		 */
		Drawable getImageDrawable(Attributes attributes);
	}

	/**
	 * Handles tags the builder does not know.
	 */
	public interface TagHandler {
		void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader);
	}

	/**
	 * The class has only static methods; no instances are made.
	 */
	private RichTextParser() {
	}

	/**
	 * @param source HTML markup
	 * @param imageGetter picture source for &lt;img&gt;, may be null
	 * @param tagHandler handler for unknown tags, may be null
	 */
	public static Spanned parse(String source, ImageGetter imageGetter, TagHandler tagHandler) {
		// A new Parser for each call, so parses never share one.
		return new HtmlSpannableBuilder(source, imageGetter, tagHandler, new Parser()).build();
	}

	/**
	 * Sets the render whose Lua the links in parsed text run.
	 */
	public static void prepare(EMPRender render) {
		HtmlSpannableBuilder.setRender(render);
	}
}
