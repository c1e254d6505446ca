/*
 * Converts an HTML string into Android styled text. A TagSoup parser feeds SAX start, end and
 * character events into this handler, which appends text to one SpannableStringBuilder. Opening
 * tags add paragraph breaks or zero-length marker spans. Closing tags find the latest marker of
 * the matching kind, remove it, and apply a real style span over the text appended since the tag
 * opened. Font colors inside a link are recorded in static offsets so closeLink can re-apply them
 * over the link colors. Link clicks run Lua through a static render set by setRender. After
 * parsing, build() trims and widens paragraph spans.
 */
package com.zalnolia.emp;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.ParagraphStyle;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Only startElement, endElement and characters do any work; the other ContentHandler callbacks are
 * empty.
 */
class HtmlSpannableBuilder implements ContentHandler {

    /**
     * Marker types like this one are placed as zero-length spans when a tag opens. endSpan finds
     * them by class, so each distinct style needs its own type, while tags sharing a style
     * (b/strong, i/em/cite/dfn) share one.
     */
    static class BoldTag {
        private BoldTag() {
        }
    }

    static class ItalicTag {
        private ItalicTag() {
        }
    }

    static class BigTag {
        private BigTag() {
        }
    }

    static class SmallTag {
        private SmallTag() {
        }
    }

    static class UnderlineTag {
        private UnderlineTag() {
        }
    }

    static class SuperscriptTag {
        private SuperscriptTag() {
        }
    }

    static class SubscriptTag {
        private SubscriptTag() {
        }
    }

    static class BlockquoteTag {
        private BlockquoteTag() {
        }
    }

    static class MonospaceTag {
        private MonospaceTag() {
        }
    }

    /**
     * Keeps the raw font attribute strings until closeFont interprets them; any of the three may
     * be null.
     */
    static class FontAttributes {
        public String color;

        public String face;

        public String size;

        public FontAttributes(String color, String face, String size) {
            this.color = color;
            this.face = face;
            this.size = size;
        }

        public boolean hasSize() {
            return !Utils.isEmpty(size);
        }

        /**
         * Extracts a number from the size string with Utils.getNumberFromValue and maps it through
         * Utils.getFontSize. closeFont calls this only after hasSize is true.
         */
        public int getSizePx() {
            int sizeValue = Utils.getNumberFromValue(size);
            return Utils.getFontSize(sizeValue);
        }
    }

    /**
     * Link span whose click runs Lua code when some is given, otherwise falls back to normal URL
     * handling.
     */
    static class LuaUrlSpan extends URLSpan {
        public LuaUrlSpan(String url, String luaCode) {
            super(url);
            this.luaCode = luaCode;
        }

        boolean visited = false;

        String luaCode;

        /**
         * Always underlined; blue until this span instance is clicked, purple afterwards.
         */
        @Override
        public void updateDrawState(TextPaint ds) {

            ds.setUnderlineText(true);

            if (!visited) {
                ds.setColor(Color.parseColor("#0000FF"));
            } else {
                ds.setColor(Color.parseColor("#800080"));
            }
        }

        @Override
        public void onClick(View widget) {
            // Lua code takes precedence over the href. With both empty the click does nothing
            // except mark the span visited and redraw. The Lua path needs the static render to
            // have been set with setRender beforehand.
            if (!Utils.isEmpty(luaCode)) {
                HtmlSpannableBuilder.render.doLua(luaCode);
            } else if (!Utils.isEmpty(getURL())) {
                super.onClick(widget);
            }
            visited = true;
            widget.invalidate();
        }

    }

    /**
     * Level 0 to 5, used as an index into HEADING_SIZES.
     */
    static class HeadingSpan {
        private int level;

        public HeadingSpan(int level) {
            this.level = level;
        }
    }

    /**
     * openLink replaces a missing href with an empty string, so href is not null when created
     * there.
     */
    static class LinkAnchor {
        public String href;

        public LinkAnchor(String href) {
            this.href = href;
        }
    }

    private String html;

    private SpannableStringBuilder builder;

    private RichTextParser.ImageGetter imageProvider;

    private XMLReader reader;

    private RichTextParser.TagHandler tagHandler;

    /**
     * Indexed by heading level minus one, so h1 uses 45 and h6 uses 20; the value goes through
     * Utils.getFontSize before use.
     */
    private static final int[] HEADING_SIZES = {
            45,
            40,
            35,
            30,
            25,
            20
    };

    /**
     * Maps lowercase color names to 24-bit RGB Integers with no alpha. parseColor lowercases its
     * input before the lookup, and closeFont adds full alpha afterwards.
     */
    private static HashMap COLOR_NAMES = createColorMap();

    private static HashMap createColorMap() {
        HashMap map = new HashMap();
        map.put("aqua", 0x00FFFF);
        map.put("black", 0x000000);
        map.put("blue", 0x0000FF);
        map.put("fuchsia", 0xFF00FF);
        map.put("green", 0x008000);
        map.put("grey", 0x808080);
        map.put("lime", 0x00FF00);
        map.put("maroon", 0x800000);
        map.put("navy", 0x000080);
        map.put("olive", 0x808000);
        map.put("purple", 0x800080);
        map.put("red", 0xFF0000);
        map.put("silver", 0xC0C0C0);
        map.put("teal", 0x008080);
        map.put("white", 0xFFFFFF);
        map.put("yellow", 0xFFFF00);
        return map;
    }

    /**
     * The TagSoup Parser is kept only as an XMLReader. The builder starts empty and accumulates
     * all text and spans for this instance.
     */
    public HtmlSpannableBuilder(String html, RichTextParser.ImageGetter imageProvider, RichTextParser.TagHandler tagHandler, Parser reader) {
        this.html = html;
        this.builder = new SpannableStringBuilder();
        this.imageProvider = imageProvider;
        this.tagHandler = tagHandler;
        this.reader = reader;
    }

    /**
     * Parses the HTML source and returns the resulting styled text.
     */
    public Spanned build() {

        // Registers this handler so that parse events call back into openTag, closeTag and
        // characters.
        reader.setContentHandler(this);

        try {
            reader.parse(new InputSource(new StringReader(html)));
        } catch (IOException e) {
            // We are reading from a string. There should not be IO problems.
            throw new RuntimeException(e);
        } catch (SAXException e) {
            // TagSoup doesn't throw parse exceptions.
            throw new RuntimeException(e);
        }

        /**
         * The handler vends out styled spannables and expects an implementation 
         * that accounts for all the styles on a particular range. We perform 
         * our own compaction here after all the tags are balanced.
         * 
         * Loop over the spans to get all the paragraph spans. Remove them if 
         * they are completely empty (start == end). Otherwise make them span 
         * an entire line by managing the newlines around them.
         */
        Object[] spans = builder.getSpans(0, builder.length(), ParagraphStyle.class);
        // Example: a span over "abc\n\n" with start 0 and end 5 has newlines at offsets 4 and 3,
        // so end becomes 4. The span then covers "abc\n".
        for (int i = 0; i < spans.length; i++) {
            int start = builder.getSpanStart(spans[i]);
            int end = builder.getSpanEnd(spans[i]);

            /**
             * If the last line of the range is blank, back off by one.
             */
            if (end - 2 >= 0) {
                if (builder.charAt(end - 1) == '\n' &&
                        builder.charAt(end - 2) == '\n') {
                    end--;
                }
            }

            // Zero-length spans are dropped; all others are reset with SPAN_PARAGRAPH over the
            // trimmed range.
            if (end == start) {
                builder.removeSpan(spans[i]);
            } else {
                builder.setSpan(spans[i], start, end, Spanned.SPAN_PARAGRAPH);
            }
        }

        return builder;
    }

    private void openTag(String tag, Attributes attributes) {
        // The newline for br is added in closeTag, so a br reported as open plus close yields
        // exactly one newline.
        if (tag.equalsIgnoreCase("br")) {
            // do nothing
        } else if (tag.equalsIgnoreCase("p")) {
            appendParagraphBreak(builder);
        } else if (tag.equalsIgnoreCase("div")) {
            appendParagraphBreak(builder);
        } else if (tag.equalsIgnoreCase("strong")) {
            startSpan(builder, new BoldTag());
        } else if (tag.equalsIgnoreCase("b")) {
            startSpan(builder, new BoldTag());
        } else if (tag.equalsIgnoreCase("em")) {
            startSpan(builder, new ItalicTag());
        } else if (tag.equalsIgnoreCase("cite")) {
            startSpan(builder, new ItalicTag());
        } else if (tag.equalsIgnoreCase("dfn")) {
            startSpan(builder, new ItalicTag());
        } else if (tag.equalsIgnoreCase("i")) {
            startSpan(builder, new ItalicTag());
        } else if (tag.equalsIgnoreCase("big")) {
            startSpan(builder, new BigTag());
        } else if (tag.equalsIgnoreCase("small")) {
            startSpan(builder, new SmallTag());
        } else if (tag.equalsIgnoreCase("font")) {
            openFont(builder, attributes);
        } else if (tag.equalsIgnoreCase("blockquote")) {
            // The break comes before the marker so the quote starts on a fresh line.
            appendParagraphBreak(builder);
            startSpan(builder, new BlockquoteTag());
        } else if (tag.equalsIgnoreCase("tt")) {
            startSpan(builder, new MonospaceTag());
        } else if (tag.equalsIgnoreCase("a")) {
            openLink(builder, attributes);
        } else if (tag.equalsIgnoreCase("u")) {
            startSpan(builder, new UnderlineTag());
        } else if (tag.equalsIgnoreCase("sup")) {
            startSpan(builder, new SuperscriptTag());
        } else if (tag.equalsIgnoreCase("sub")) {
            startSpan(builder, new SubscriptTag());
        } else if (tag.length() == 2 &&
                Character.toLowerCase(tag.charAt(0)) == 'h' &&
                tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            appendParagraphBreak(builder);
            startSpan(builder, new HeadingSpan(tag.charAt(1) - '1'));
        } else if (tag.equalsIgnoreCase("img")) {
            // Images are handled completely on open; closeTag ignores img.
            appendImage(builder, attributes, imageProvider);
        } else {
            // Unknown tags go to the optional tagHandler with opening set to true. Without a
            // handler the tag is dropped, but its text is still appended by characters.
            if (tagHandler != null) {
                tagHandler.handleTag(true, tag, builder, reader);
            }
        }
    }

    private void closeTag(String tag) {
        if (tag.equalsIgnoreCase("br")) {
            appendLineBreak(builder);
        } else if (tag.equalsIgnoreCase("p")) {
            appendParagraphBreak(builder);
        } else if (tag.equalsIgnoreCase("div")) {
            appendParagraphBreak(builder);
        } else if (tag.equalsIgnoreCase("strong")) {
            endSpan(builder, BoldTag.class, new StyleSpan(Typeface.BOLD));
        } else if (tag.equalsIgnoreCase("b")) {
            endSpan(builder, BoldTag.class, new StyleSpan(Typeface.BOLD));
        } else if (tag.equalsIgnoreCase("em")) {
            endSpan(builder, ItalicTag.class, new StyleSpan(Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("cite")) {
            endSpan(builder, ItalicTag.class, new StyleSpan(Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("dfn")) {
            endSpan(builder, ItalicTag.class, new StyleSpan(Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("i")) {
            endSpan(builder, ItalicTag.class, new StyleSpan(Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("big")) {
            endSpan(builder, BigTag.class, new RelativeSizeSpan(1.25f));
        } else if (tag.equalsIgnoreCase("small")) {
            endSpan(builder, SmallTag.class, new RelativeSizeSpan(0.8f));
        } else if (tag.equalsIgnoreCase("font")) {
            closeFont(builder);
        } else if (tag.equalsIgnoreCase("blockquote")) {
            // The break is appended before endSpan, so the QuoteSpan includes the trailing
            // newlines; build() later trims a blank last line.
            appendParagraphBreak(builder);
            endSpan(builder, BlockquoteTag.class, new QuoteSpan());
        } else if (tag.equalsIgnoreCase("tt")) {
            endSpan(builder, MonospaceTag.class, new TypefaceSpan("monospace"));
        } else if (tag.equalsIgnoreCase("a")) {
            closeLink(builder);
        } else if (tag.equalsIgnoreCase("u")) {
            endSpan(builder, UnderlineTag.class, new UnderlineSpan());
        } else if (tag.equalsIgnoreCase("sup")) {
            endSpan(builder, SuperscriptTag.class, new SuperscriptSpan());
        } else if (tag.equalsIgnoreCase("sub")) {
            endSpan(builder, SubscriptTag.class, new SubscriptSpan());
        } else if (tag.length() == 2 &&
                Character.toLowerCase(tag.charAt(0)) == 'h' &&
                tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            // The break is appended first; closeHeading then backs off those newlines so size and
            // bold cover only the heading text.
            appendParagraphBreak(builder);
            closeHeading(builder);
        } else if (tag.equalsIgnoreCase("img")) {
            // do nothing
        } else {
            if (tagHandler != null) {
                tagHandler.handleTag(false, tag, builder, reader);
            }
        }
    }

    /**
     * Makes the text end in a blank line. "ab" becomes "ab\n\n", "ab\n" becomes "ab\n\n", and
     * "ab\n\n" is unchanged. An empty builder gets nothing, so the output never starts with blank
     * lines.
     */
    private static void appendParagraphBreak(SpannableStringBuilder builder) {
        int length = builder.length();

        if (length >= 1 && builder.charAt(length - 1) == '\n') {
            if (length >= 2 && builder.charAt(length - 2) == '\n') {
                return;
            }

            builder.append("\n");
            return;
        }

        if (length != 0) {
            builder.append("\n\n");
        }
    }

    private static void appendLineBreak(SpannableStringBuilder builder) {
        builder.append("\n");
    }

    /**
     * Takes the last span in getSpans order as the most recently opened marker of that kind;
     * returns null when none exists.
     */
    private static Object findLastSpan(Spanned text, Class kind) {
        /**
         * This knowingly ignores the case where the span is 0 length; the 
         * caller is always going to check that.
         */
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0) {
            return null;
        } else {
            return objs[objs.length - 1];
        }
    }

    /**
     * A zero-length SPAN_MARK_MARK marker keeps its start at the offset where the tag opened while
     * text is appended after it.
     */
    private static void startSpan(SpannableStringBuilder builder, Object span) {
        int length = builder.length();
        builder.setSpan(span, length, length, Spanned.SPAN_MARK_MARK);
    }

    /**
     * Replaces the latest marker of kind with repl from the marker's start to the current end. An
     * element with no text, such as "<b></b>", gives where == len and adds no span.
     */
    private static void endSpan(SpannableStringBuilder builder, Class kind, Object repl) {
        int len = builder.length();
        Object obj = findLastSpan(builder, kind);
        int where = builder.getSpanStart(obj);

        builder.removeSpan(obj);

        if (where != len) {
            builder.setSpan(repl, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Appends U+FFFC as a one-character placeholder and covers it with an ImageSpan that keeps src
     * as its source. A drawable from the provider is used with whatever bounds the provider gave
     * it.
     */
    private static void appendImage(SpannableStringBuilder builder, Attributes attributes, RichTextParser.ImageGetter imageProvider) {
        String src = attributes.getValue("", "src");
        Drawable drawable = null;
        if (imageProvider != null) {
            drawable = imageProvider.getImageDrawable(attributes);
        }
        // Without a provider drawable, the launcher icon is used at its intrinsic size, so an
        // image still occupies space.
        if (drawable == null) {
            // Fall back to the launcher icon when no image could be provided.
            int invalidImageDrawableId = Utils.getResourcesId(AndroidEMPBuilder.mContext,
                    "ic_launcher", "drawable");
            drawable = AndroidEMPBuilder.mContext.getResources().getDrawable(invalidImageDrawableId);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
        }
        int len = builder.length();
        builder.append("\uFFFC");

        ImageSpan image = new ImageSpan(drawable, src);
        builder.setSpan(image, len, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Only records the raw attributes in a marker; they are interpreted in closeFont, once the
     * covered range is known.
     */
    private static void openFont(SpannableStringBuilder builder, Attributes attributes) {
        String color = attributes.getValue("", "color");
        String face = attributes.getValue("", "face");
        String size = attributes.getValue("", "size");

        int len = builder.length();

        builder.setSpan(new FontAttributes(color, face, size), len, len, Spanned.SPAN_MARK_MARK);
    }

    private static void closeFont(SpannableStringBuilder builder) {
        int len = builder.length();
        Object obj = findLastSpan(builder, FontAttributes.class);
        int where = builder.getSpanStart(obj);

        builder.removeSpan(obj);

        if (where != len) {
            FontAttributes attributes = (FontAttributes) obj;

            if (!TextUtils.isEmpty(attributes.color)) {
                // The text after "@" is looked up as a color resource name in the android package.
                // An unknown name yields id 0 and no span.
                if (attributes.color.startsWith("@")) {
                    Resources res = Resources.getSystem();
                    int colorRes = res
                            .getIdentifier(attributes.color.substring(1), "color", "android");
                    if (colorRes != 0) {
                        ColorStateList csl = res.getColorStateList(colorRes);
                        builder.setSpan(new TextAppearanceSpan(null, 0, 0, csl, null),
                                where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    // parseColor returns -1 when the color is not recognized. ORing with
                    // 0xFF000000 forces full alpha, so "red" (0xFF0000) becomes 0xFFFF0000.
                    int c = parseColor(attributes.color);
                    if (c != -1) {
                        builder.setSpan(new ForegroundColorSpan(c | 0xFF000000),
                                where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // Inside an open link, each colored font range is recorded as a start and end
                // pair, so closeLink can re-apply the color after adding the link span.
                if (linkOffsets != null) {
                    linkOffsets.add(where);
                    linkOffsets.add(len);
                }
            }

            // The face string is passed unchanged as the TypefaceSpan family name.
            if (attributes.face != null) {
                builder.setSpan(new TypefaceSpan(attributes.face), where, len,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (attributes.hasSize()) {
                builder.setSpan(new AbsoluteSizeSpan(attributes.getSizePx(), false), where, len,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Static, so shared by all instances. openLink creates it and closeLink nulls it, and while
     * set it holds alternating start and end Integers of colored font ranges.
     */
    private static List linkOffsets;

    /**
     * The onclick attribute of the most recently opened link; closeLink consumes it and resets it
     * to "".
     */
    private static String linkOnClick;

    private static void openLink(SpannableStringBuilder builder,
            Attributes attributes) {
        // Each opening link starts a fresh list, so only font ranges recorded since the latest
        // link opened are considered.
        linkOffsets = new ArrayList();
        String linkValueFromHref = attributes.getValue("", "href");
        if (linkValueFromHref == null) {
            linkValueFromHref = "";
        }
        int len = builder.length();
        builder.setSpan(new LinkAnchor(linkValueFromHref), len, len, Spanned.SPAN_MARK_MARK);

        linkOnClick = attributes.getValue("", "onclick");
    }

    private static void closeLink(SpannableStringBuilder builder) {
        // for lua run;
        String linkRun = linkOnClick;
        linkOnClick = "";

        int len = builder.length();
        Object obj = findLastSpan(builder, LinkAnchor.class);
        int where = builder.getSpanStart(obj);

        builder.removeSpan(obj);
        if (where != len) {
            LinkAnchor attributes = (LinkAnchor) obj;
            if (attributes.href != null) {
                builder.setSpan(new LuaUrlSpan(attributes.href,
                        linkRun), where, len,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Each recorded pair, for example [3, 7, 10, 12], gives the ranges 3..7 and
                // 10..12. In each range the first font color span is removed and added again,
                // which places it after the link span. It is then applied later when drawing, so
                // the font color is kept instead of the link's blue or purple.
                if (linkOffsets != null && !linkOffsets.isEmpty()) {
                    int start = 0;
                    for (int i = 0; i < linkOffsets.size(); i++) {
                        if (i % 2 == 0) {
                            start = (Integer) linkOffsets.get(i);
                        } else {
                            ForegroundColorSpan[] colorSpans = (ForegroundColorSpan[]) builder
                                    .getSpans(start, (Integer) linkOffsets.get(i), ForegroundColorSpan.class);
                            if (colorSpans != null && colorSpans.length > 0) {
                                int color = colorSpans[0].getForegroundColor();
                                builder.removeSpan(colorSpans[0]);
                                builder.setSpan(new ForegroundColorSpan(color), start,
                                        (Integer) linkOffsets.get(i),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }

            }

        }
        // Cleared so that font tags outside any link are no longer recorded.
        linkOffsets = null;
    }

    private static void closeHeading(SpannableStringBuilder builder) {
        int len = builder.length();
        Object obj = findLastSpan(builder, HeadingSpan.class);
        int where = builder.getSpanStart(obj);

        builder.removeSpan(obj);

        // Back off not to change only the text, not the blank line.
        while (len > where && builder.charAt(len - 1) == '\n') {
            len--;
        }

        if (where != len) {
            HeadingSpan h = (HeadingSpan) obj;
            // Headings get an absolute size from HEADING_SIZES plus bold, both over the same
            // trimmed range.
            builder.setSpan(
                    new AbsoluteSizeSpan(Utils.getFontSize(HEADING_SIZES[h.level]), false),
                    where,
                    len,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    where,
                    len,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void setDocumentLocator(Locator locator) {

    }

    public void startDocument() throws SAXException {

    }

    public void endDocument() throws SAXException {

    }

    public void startPrefixMapping(String s, String s1) throws SAXException {

    }

    public void endPrefixMapping(String s) throws SAXException {

    }

    /**
     * Dispatches on the local name; the namespace URI and qualified name are ignored, and likewise
     * in endElement.
     */
    public void startElement(String s, String s1, String s2, Attributes attributes) throws SAXException {
        openTag(s1, attributes);
    }

    public void endElement(String s, String s1, String s2) throws SAXException {
        closeTag(s1);
    }

    /**
     * Collapses runs of whitespace before appending the chunk. At the start of the document, or
     * after a space or newline already in the builder, leading whitespace is dropped.
     */
    public void characters(char[] buff, int off, int len) throws SAXException {
        StringBuilder sb = new StringBuilder();

        /**
         * Ignore whitespace that immediately follows other whitespace;
         * newlines count as spaces.
         */

        for (int i = 0; i < len; i++) {
            char c = buff[i + off];

            // Only space and '\n' count as whitespace; tabs and '\r' are kept as ordinary
            // characters. Each whitespace character becomes one space unless the previous
            // character is already a space or newline. For example, "a \n b" becomes "a b".
            if (c == ' ' || c == '\n') {
                char pred;
                int sblen = sb.length();
                if (sblen == 0) {
                    int len2 = builder.length();

                    if (len2 == 0) {
                        pred = '\n';
                    } else {
                        pred = builder.charAt(len2 - 1);
                    }
                } else {
                    pred = sb.charAt(sblen - 1);
                }

                if (pred != ' ' && pred != '\n') {
                    sb.append(' ');
                }
            } else {
                sb.append(c);
            }
        }

        builder.append(sb);
    }

    public void ignorableWhitespace(char[] chars, int i, int i1) throws SAXException {

    }

    public void processingInstruction(String s, String s1) throws SAXException {

    }

    public void skippedEntity(String s) throws SAXException {

    }

    /**
     * Static, so the last render set is used by every LuaUrlSpan click in any instance.
     */
    private static EMPRender render;

    public static void setRender(EMPRender er) {
        render = er;
    }

    /**
     * Named colors are tried first. Otherwise Utils.convertValueToInt is used with -1 as its
     * default, and -1 signals no usable color to closeFont.
     */
    private static int parseColor(String colorString) {
        Integer colorInt = (Integer) COLOR_NAMES.get(colorString.toLowerCase());
        if (colorInt != null) {
            return colorInt.intValue();
        } else {
            try {
                colorInt = Utils.convertValueToInt(colorString, -1);
                return colorInt.intValue();
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

}
