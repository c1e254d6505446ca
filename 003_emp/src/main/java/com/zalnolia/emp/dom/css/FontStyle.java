/*
 * Turns CSS-like font properties (color, size, horizontal and vertical alignment, weight, italic)
 * into typed values through baleStyle. It then applies them from a BaleRepository to a TextView or
 * InputSegment as colors, pixel sizes, gravity, fake bold and skew. The constructor seeds each
 * property with a default, and the setAlways/setFix methods lock a property so later
 * setStyleByName calls skip it, while defaultStyles and illegalStyles report the locked value.
 * onAdjustStyle rewrites the color's alpha byte from the element's BgStyle, and measureText
 * applies the style to a view before measuring it.
 */
package com.zalnolia.emp.dom.css;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zalnolia.emp.FontSizeAware;
import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.gui.atom.InputSegment;
import com.zalnolia.emp.gui.atom.atomrela.FontSizeStateList;
import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class FontStyle extends Style {

    public static final String DEFAULT_FONT_SIZE = "18px";
    public static final String DEFAULT_FONT_COLOR = "#000000";

    /**
     * 字体倾斜角度
     */
    public static final float ITALIC_ANGLE = -0.3f;

    /**
     * Shared by setStyleByName, setAlwaysItalic and measureText; it only widens the measured box,
     * while drawing reads "font-style" from the repository.
     */
    private boolean isItalic = false;
    private boolean alwaysBold = false;// 设置字体加粗
    private boolean alwaysItalic = false;// 设置字体倾斜
    /**
     * Once true it is never reset here, so every later "text-align" passed to setStyleByName is
     * ignored.
     */
    private boolean fixTextAlign = false;// 禁止外部修改字体对齐方式

    //规定不允许被css修改的样式，这种样式无论在层级上有怎样的变化，都按照第一次的方式显示
    private Map defaultStyles = new HashMap();
    /**
     * Holds values locked by setAlwaysBold, setAlwaysItalic and setFixTextAlign;
     * getIllegalStyleByName falls back to it only when the superclass returns null.
     */
    private HashMap illegalStyles = new HashMap();

    /**
     * Each default is recorded in defaultStyles and also parsed through setStyleByName so a typed
     * value is baled at once, e.g. "18px" goes through Utils.getFontSize.
     */
    public FontStyle() {
        super();
        defaultStyles.put("font-size", FontStyle.DEFAULT_FONT_SIZE);
        setStyleByName("font-size", FontStyle.DEFAULT_FONT_SIZE);

        defaultStyles.put("color", FontStyle.DEFAULT_FONT_COLOR);
        setStyleByName("color", FontStyle.DEFAULT_FONT_COLOR);

        defaultStyles.put("text-align", "left");
        setStyleByName("text-align", "left");

        defaultStyles.put("text-valign", "middle");
        setStyleByName("text-valign", "middle");

        defaultStyles.put("font-weight", "normal");
        setStyleByName("font-weight", "normal");

        defaultStyles.put("font-style", "normal");
        setStyleByName("font-style", "normal");
    }

    @Override
    public String getDefaultStyleByName(String propertyName) {
        // The superclass answer wins; this class's defaults are consulted only when it returns
        // null.
        final String defaultValue = super.getDefaultStyleByName(propertyName);
        return defaultValue != null ?
                (String) defaultValue :
                (String) defaultStyles.get(propertyName);
    }

    @Override
    public String getIllegalStyleByName(String propertyName) {
        final String illegalValue = super.getIllegalStyleByName(propertyName);
        return illegalValue != null ?
                illegalValue :
                (String) illegalStyles.get(propertyName);
    }

    /**
     * 设置 alwaysBold
     */
    public void setAlwaysBold(boolean alwaysBold) {
        // Passing false only clears the flag; the "bold" entries already put into both maps stay.
        this.alwaysBold = alwaysBold;
        if (this.alwaysBold) {
            // Stored as Boolean true, the same form setStyleByName produces for "bold", so
            // getBoolean("font-weight") in onApplyStyle reads it.
            baleStyle("font-weight", Boolean.valueOf(true));
            defaultStyles.put("font-weight", "bold");
            illegalStyles.put("font-weight", "bold");
        }
    }

    /**
     * 设置 alwaysItalic
     */
    public void setAlwaysItalic(boolean alwaysItalic) {
        this.alwaysItalic = alwaysItalic;
        if (this.alwaysItalic) {
            // Set so measureText adds room for the slant; it is only ever set to true here.
            this.isItalic = (alwaysItalic);
            baleStyle("font-style", Boolean.valueOf(alwaysItalic));
            defaultStyles.put("font-style", "italic");
            illegalStyles.put("font-style", "italic");
        }
    }

    /**
     * 设置 对齐方式 ，需要禁止通过外部修改字体对齐方式时，调用该方法
     *
     * @param alignStrValue 一般为"left"， "center"， "right" 其中一个
     */
    public void setFixTextAlign(String alignStrValue) {
        // From now on setStyleByName skips "text-align"; an unknown string still falls back to
        // Gravity.LEFT while the raw string is recorded in both maps.
        this.fixTextAlign = true;
        int alignIntValue = Gravity.LEFT;// left: 3, center: 17, right: 5
        if ("center".equals(alignStrValue)) {
            alignIntValue = Gravity.CENTER;
        } else if ("right".equals(alignStrValue)) {
            alignIntValue = Gravity.RIGHT;
        } else if ("left".equals(alignStrValue)) {
            alignIntValue = Gravity.LEFT;
        }
        baleStyle("text-align", Integer.valueOf(alignIntValue));

        defaultStyles.put("text-align", alignStrValue);
        illegalStyles.put("text-align", alignStrValue);
    }

    public Rect measureText(TextView view) {
        // The size is ignored under UNSPECIFIED, so the view measures to its content in both
        // directions.
        return measureText(view,
                View.MeasureSpec.makeMeasureSpec(-2, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(-2, View.MeasureSpec.UNSPECIFIED));
    }

    public Rect measureText(TextView view, int maxWidth) {
        // An EXACTLY width forces maxWidth, so the italic widening below never applies on this
        // path.
        return measureText(view,
                View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(-2, View.MeasureSpec.UNSPECIFIED));
    }

    public Rect measureText(TextView view, int widthMeasureSpec, int heightMeasureSpec) {
        // Styles are applied first so the measurement reflects the current size, weight and skew;
        // element is passed as null, which onApplyStyle here does not read.
        onApplyStyle(null, view, mBaleRepository);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        // Skewed glyphs lean past the measured box; half of height times 0.3 is added. For height
        // 20 the width grows by 3. The test reads the spec mode, so it is true for UNSPECIFIED or
        // AT_MOST widths and false for EXACTLY, leaving a fixed
        // width unchanged.
        if (isItalic && View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY) {
            // The float sum is cast back to int by the compound assignment, so height 25 adds 3.75
            // and width grows by 3.
            width += height * Math.abs(ITALIC_ANGLE) / 2;
        }
        return new Rect(0, 0, width, height);
    }

    /**
     * 如果StyleName是该类中的style，则调用该方法给该style赋值，如果不是则返回null，由子类或父类继续赋值
     */
    @Override
    public Style setStyleByName(String styleName, String value) {
        // The superclass gets the first chance; a non-null result means it already handled the
        // property.
        Style target = super.setStyleByName(styleName, value);
        if (target != null) {
            return target;
        }
        if (styleName.equalsIgnoreCase("color") ||
                styleName.equalsIgnoreCase("color_active") ||
                styleName.equalsIgnoreCase("color_inactive")) {
            // An empty color leaves whatever color was baled before.
            if (!Utils.isEmpty(value)) {
                baleStyle(styleName, Integer.valueOf(Utils.getColorFromStr(value)));
            }
        } else if (styleName.equalsIgnoreCase("font-size") ||
                styleName.equalsIgnoreCase("font-size_inactive") ||
                styleName.equalsIgnoreCase("font-size_active")) {
            // onApplyStyle uses this number directly as pixels.
            baleStyle(styleName, Integer.valueOf(Utils.getFontSize(value)));
        } else if (styleName.equalsIgnoreCase("text-align") && !fixTextAlign) {
            int alignIntValue = Gravity.LEFT;// left: 3, center: 17, right: 5
            // Any value other than these three, such as "justify", keeps Gravity.LEFT.
            if ("center".equals(value)) {
                alignIntValue = Gravity.CENTER;
            } else if ("right".equals(value)) {
                alignIntValue = Gravity.RIGHT;
            } else if ("left".equals(value)) {
                alignIntValue = Gravity.LEFT;
            }
            baleStyle(styleName, Integer.valueOf(alignIntValue));
        } else if (styleName.equalsIgnoreCase("text-valign")) {
            // Unrecognised values keep centred vertical alignment.
            int alignIntValue = Gravity.CENTER_VERTICAL;
            if ("middle".equals(value)) {
                alignIntValue = Gravity.CENTER_VERTICAL;
            } else if ("top".equals(value)) {
                alignIntValue = Gravity.TOP;
            } else if ("bottom".equals(value)) {
                alignIntValue = Gravity.BOTTOM;
            }
            baleStyle(styleName, Integer.valueOf(alignIntValue));
        } else if (styleName.equals("font-weight") && !alwaysBold) {
            baleStyle(styleName, Boolean.valueOf(value.equalsIgnoreCase("bold")));
        } else if (styleName.equals("font-style") && !alwaysItalic) {
            // Kept in step with the baled flag so measureText follows italic set from CSS.
            isItalic = value.equalsIgnoreCase("italic");
            baleStyle(styleName, Boolean.valueOf(isItalic));
        } else {
            return null;
        }
        return this;
    }

    /**
     * 使用 px 为单位直接设置字体大小
     *
     * @param fontSize
     */
    public void setRealFontSize(int fontSize) {
        // Skips Utils.getFontSize parsing; the number is taken as pixels as it is.
        baleStyle("font-size", Integer.valueOf(fontSize));
    }

    /**
     * 根据背景的透明度调整字体颜色
     */
    @Override
    public void onAdjustStyle(Element element, BaleRepository baleRepository) {
        // Requires element to be non-null and to carry a Layout under "user_data_style", or the
        // cast or call fails.
        final BgStyle bgStyle = (BgStyle) ((Layout) element.getUserData("user_data_style")).findStyle(BgStyle.class);
        if (bgStyle != null) {
            Object alpha = bgStyle.getStyleInBaleRepository("alpha");
            Object alphaAni = bgStyle.getStyleInBaleRepository("animation-alpha");
            // A static alpha takes precedence over animation-alpha; instanceof already rejects
            // null.
            if (alpha != null && alpha instanceof Float) {
                Float newAlpha = (Float) alpha;
                int color = baleRepository.getInt("color");
                int colorR = (color >> 16) & 0xFF;
                int colorG = (color >> 8) & 0xFF;
                int colorB = (color >> 0) & 0xFF;
                // The alpha is scaled to 0-255 and placed in the top byte while RGB is kept from
                // "color", dropping its old alpha: alpha 0.5 with 0xFF336699 gives 127, so
                // 0x7F336699.
                int newColor = (int) (255 * newAlpha) << 24 | (colorR << 16) | (colorG << 8) | colorB;
                baleStyle("color", Integer.valueOf(newColor));
            } else if (alphaAni != null && alphaAni instanceof Float) {
                Float newAlpha = (Float) alphaAni;
                int color = baleRepository.getInt("color");
                int colorR = (color >> 16) & 0xFF;
                int colorG = (color >> 8) & 0xFF;
                int colorB = (color >> 0) & 0xFF;
                int newColor = (int) (255 * newAlpha) << 24 | (colorR << 16) | (colorG << 8) | colorB;
                baleStyle("color", Integer.valueOf(newColor));
            }
        }
    }

    @Override
    public void onApplyStyle(Element element, View view, BaleRepository baleRepository) {
        // Checked first so an InputSegment gets checked-state colors rather than the
        // pressed/enabled list below.
        if (view instanceof InputSegment) {
            final InputSegment inputSegment = (InputSegment) view;

            if (baleRepository.containsKey("color_active")) {
                // ColorStateList picks the first matching spec: unchecked gives color, checked
                // gives colorActive, and the empty spec catches anything else.
                int[][] states = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}, {}};
                int color = baleRepository.getInt("color");
                int colorActive = baleRepository.getInt("color_active");
                int[] colors = {color, colorActive, color};
                inputSegment.setTextColor(new ColorStateList(states, colors));
            } else {
                int color = baleRepository.getInt("color");
                // Without color_active the checked state falls back to the default black.
                int colorActive = Utils.getColorFromStr(DEFAULT_FONT_COLOR);
                int[][] states = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}, {}};
                int[] colors = {color, colorActive, color};
                inputSegment.setTextColor(new ColorStateList(states, colors));
            }

            inputSegment.setTextSize(TypedValue.COMPLEX_UNIT_PX, baleRepository.getInt("font-size"));
            // Vertical and horizontal gravity are combined, e.g. CENTER_VERTICAL | LEFT.
            inputSegment.setGravity(baleRepository.getInt("text-valign") | baleRepository.getInt("text-align"));
            inputSegment.getPaint().setFakeBoldText(baleRepository.getBoolean("font-weight"));
            // A negative skew leans glyphs to the right to imitate italic.
            inputSegment.getPaint().setTextSkewX(baleRepository.getBoolean("font-style") ? ITALIC_ANGLE : 0);
        } else if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            if (baleRepository.containsKey("color_active")
                    || baleRepository.containsKey("color_inactive")) {
                // Order matters because the first matching spec wins: pressed and enabled gives
                // colorActive, any disabled state gives colorInactive, and the empty spec is the
                // final catch-all.
                int[][] states = {
                        {-android.R.attr.state_pressed, android.R.attr.state_enabled}, // enabled
                        {android.R.attr.state_pressed, android.R.attr.state_enabled}, // pressed
                        {android.R.attr.state_pressed, -android.R.attr.state_enabled}, // disabled
                        {-android.R.attr.state_pressed, -android.R.attr.state_enabled}, // disabled
                        {}
                };
                int color = baleRepository.getInt("color");
                int colorActive = baleRepository.containsKey("color_active") ?
                        baleRepository.getInt("color_active") :
                        color;
                int colorInactive = baleRepository.containsKey("color_inactive") ?
                        baleRepository.getInt("color_inactive") :
                        color;
                int[] colors = {color, colorActive, colorInactive, colorInactive, color};
                textView.setTextColor(new ColorStateList(states, colors));
            } else {
                textView.setTextColor(baleRepository.getInt("color"));
            }

            // Only FontSizeAware views get per-state sizes; other views use the plain font-size
            // and the active/inactive sizes are ignored.
            if ((baleRepository.containsKey("font-size_active")
                    || baleRepository.containsKey("font-size_inactive"))
                    && textView instanceof FontSizeAware) {
                int[][] states = {
                        {-android.R.attr.state_pressed, android.R.attr.state_enabled}, // enabled
                        {android.R.attr.state_pressed, android.R.attr.state_enabled}, // pressed
                        {android.R.attr.state_pressed, -android.R.attr.state_enabled}, // disabled
                        {-android.R.attr.state_pressed, -android.R.attr.state_enabled}, // disabled
                        {}
                };

                int font = baleRepository.getInt("font-size");
                int activeFont = baleRepository.containsKey("font-size_active") ?
                        baleRepository.getInt("font-size_active") :
                        font;
                int inactiveFont = baleRepository.containsKey("font-size_inactive") ?
                        baleRepository.getInt("font-size_inactive") :
                        font;
                // Indexes line up with the states array above, mirroring the color list.
                int[] fontSizes = new int[]{font, activeFont, inactiveFont, inactiveFont, font};
                FontSizeStateList fontSizeStateList = new FontSizeStateList(states, fontSizes);
                ((FontSizeAware) textView).setFontSize(fontSizeStateList);
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baleRepository.getInt("font-size"));
            }

            textView.setGravity(baleRepository.getInt("text-valign") | baleRepository.getInt("text-align"));
            textView.getPaint().setFakeBoldText(baleRepository.getBoolean("font-weight"));
            textView.getPaint().setTextSkewX(baleRepository.getBoolean("font-style") ? ITALIC_ANGLE : 0);
            // Paint changes such as fake bold and skew are made directly on the Paint, so a redraw
            // is requested explicitly.
            textView.invalidate();
        }
    }
}
