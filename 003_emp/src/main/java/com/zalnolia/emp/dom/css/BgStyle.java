/*
 * Turns background-related CSS properties into Android drawables, padding and alpha for one
 * element. A bitmask of decorate flags decides which properties are honoured. setStyleByName
 * parses values into the border and radius arrays and into the BaleRepository under the state keys
 * bg, bg_active and bg_inactive. onAdjustStyle then rebuilds those stored drawables with borders,
 * rounded corners, gradients or a divider colour. onApplyStyle installs them on the view, as a
 * StateListDrawable when active or inactive variants exist. Background images arrive through a
 * callback that may later ask the GUI factory to update the element given to setElement.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.zalnolia.emp.ViewAlphas;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.gui.atom.InputButton;
import com.zalnolia.emp.gui.atom.InputText;
import com.zalnolia.emp.gui.atom.Select;
import com.zalnolia.emp.gui.atom.atomrela.SetBg;
import com.zalnolia.emp.tool.BitmapManager;
import com.zalnolia.emp.tool.BorderHandler;
import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class BgStyle extends Style {
    public static final String FILTER_PROGID = "progid";
    public static final String FILTER_PROGID_START = "startColorStr";
    public static final String FILTER_PROGID_END = "endColorStr";
    public static final String FILTER_PROGID_ALPHA = "alpha";
    public static final String FILTER_PROGID_TYPE = "gradientType";

    public static final String BG_TRANSPARENT = "transparent";
    /**
     * Fully transparent white. In filter parsing it also marks a colour that was not given, so a
     * colour that parses to exactly this value counts as absent.
     */
    public static final int BG_CLEAR = 0x00FFFFFF;
    /**
     * Default side width and corner radius, converted through Utils.defaultToScreen from 1 and 3.
     * addDecorate and removeDecorate reapply them to every enabled side or corner.
     */
    public static final int BORDER_WIDTH = Utils.defaultToScreen(1);
    public static final int BORDER_RADIUS = Utils.defaultToScreen(3);
    public static final int BORDER_COLOR = 0xFFD4D5D9;
    public static final String BORDER_SOLID = "solid";
    // 装饰位
    private int decorateFlags = 0;
    // 支持背景色,默认情况下支持
    public static final int BG_BACKGROUNDCOLOR = 0x0002;
    // 支持设置背景图，并且会影响边框style的生成，默认情况下支持
    public static final int BG_BACKGROUNDIMAGE = 0x0004;
    // 支持设置Filter-alpha,默认情况下支持
    public static final int BG_FILTERALPHA = 0x0008;
    // 支持设置filter-gradient,默认情况下支持
    public static final int BG_FILTERGRADIENT = 0x0010;
    // 支持border-radius，左上角
    public static final int BG_ROUNDED_TOPLEFT = 0x0020;
    // 支持border-radius，右上角
    public static final int BG_ROUNDED_TOPRIGHT = 0x0040;
    // 支持border-radius，左下角
    public static final int BG_ROUNDED_BOTTOMLEFT = 0x0080;
    // 支持border-radius，右下角
    public static final int BG_ROUNDED_BOTTOMRIGHT = 0x0100;
    // 支持圆角
    public static final int BG_ROUNDED = 0x01E0;
    // 支持左侧边框线
    public static final int BG_BORDER_LEFT = 0x0200;
    // 支持顶部边框线
    public static final int BG_BORDER_TOP = 0x0400;
    // 支持右侧边框线
    public static final int BG_BORDER_RIGHT = 0x0800;
    // 支持底部边框线
    public static final int BG_BORDER_BOTTOM = 0x1000;
    // 支持边框
    public static final int BG_BORDER = 0x1E00;

    // 默认的属性集合都存放在此defaultStyles中
    private Map defaultStyles = new HashMap(); // 默认的style

    private HashMap extraStyles = new HashMap();
    /**
     * Side widths in the order left, top, right, bottom, the same order as the arguments of
     * View.setPadding; applyBorderWidths keeps a disabled side at 0.
     */
    private int[] borderWidths = { 0, 0, 0, 0 };
    private int borderColor = BORDER_COLOR;
    private String borderStyle = BORDER_SOLID;
    /**
     * Corner radii clockwise from top-left: top-left, top-right, bottom-right, bottom-left.
     */
    private int[] borderRadius = { 0, 0, 0, 0 };

    /**
     * Passed to onUpdateElement when a background image arrives from outside the cache; it must be
     * set before the image callback runs, or null is passed.
     */
    private Element element;
    /**
     * Makes onApplyStyle add border padding only on its first qualifying call, so repeated style
     * applications do not keep growing the padding.
     */
    private boolean paddingApplied = false;

    /**
     * Enables colour, image, alpha and gradient but no border or rounded corner, and seeds a
     * transparent background-color through setStyleByName.
     */
    public BgStyle() {
        super();
        this.decorateFlags = BG_BACKGROUNDCOLOR | BG_BACKGROUNDIMAGE | BG_FILTERALPHA | BG_FILTERGRADIENT;
        // 支持背景色
        setStyleByName("background-color", "#00FFFFFF");

        defaultStyles.put("background-color", BG_TRANSPARENT);
    }

    /**
     * Uses the given flags as they are. No default width or radius is applied until addDecorate or
     * removeDecorate runs, so both arrays start at zero even when border or corner flags are
     * passed.
     */
    public BgStyle(int decorateFlags) {
        super();
        this.decorateFlags = decorateFlags;
        // 支持背景色
        if (orDecorate(BG_BACKGROUNDCOLOR)) {
            setStyleByName("background-color", "#00FFFFFF");
            defaultStyles.put("background-color", BG_TRANSPARENT);
        }
    }

    /**
     * Every flag change, even one unrelated to borders, reapplies the default width and radius to
     * each enabled side and corner and zeroes the rest. This overwrites values parsed earlier from
     * border or border-radius.
     */
    public void removeDecorate(int decorateFlag) {
        this.decorateFlags &= (~decorateFlag);
        applyRadius(new int[] { BORDER_RADIUS });
        applyBorderWidths(new int[] { BORDER_WIDTH });
    }

    /**
     * Same reapplication as removeDecorate: adding BG_BORDER_BOTTOM to a style with no other side
     * flag yields widths {0, 0, 0, BORDER_WIDTH}.
     */
    public void addDecorate(int decorateFlag) {
        this.decorateFlags |= decorateFlag;
        applyRadius(new int[] { BORDER_RADIUS });
        applyBorderWidths(new int[] { BORDER_WIDTH });
    }

    /**
     * True when any bit of the mask is set, so orDecorate(BG_ROUNDED) holds with a single rounded
     * corner.
     */
    public boolean orDecorate(int decorateFlag) {
        return (this.decorateFlags & decorateFlag) > 0;
    }

    /**
     * True only when every bit of the mask is set; andDecorate(BG_BORDER) needs all four sides.
     */
    public boolean andDecorate(int decorateFlag) {
        return (this.decorateFlags & decorateFlag) == decorateFlag;
    }

    /**
     * Accepts either one value for all corners or four values in corner order. Any other length
     * leaves the radii unchanged, so a two-value border-radius has no effect. Corners whose flag
     * is off are forced to 0.
     */
    private void applyRadius(int[] borderRadius) {
        switch (borderRadius.length) {
            case 1: {
                this.borderRadius[0] = orDecorate(BG_ROUNDED_TOPLEFT) ? borderRadius[0] : 0;
                this.borderRadius[1] = orDecorate(BG_ROUNDED_TOPRIGHT) ? borderRadius[0] : 0;
                this.borderRadius[2] = orDecorate(BG_ROUNDED_BOTTOMRIGHT) ? borderRadius[0] : 0;
                this.borderRadius[3] = orDecorate(BG_ROUNDED_BOTTOMLEFT) ? borderRadius[0] : 0;
                break;
            }
            case 4: {
                this.borderRadius[0] = orDecorate(BG_ROUNDED_TOPLEFT) ? borderRadius[0] : 0;
                this.borderRadius[1] = orDecorate(BG_ROUNDED_TOPRIGHT) ? borderRadius[1] : 0;
                this.borderRadius[2] = orDecorate(BG_ROUNDED_BOTTOMRIGHT) ? borderRadius[2] : 0;
                this.borderRadius[3] = orDecorate(BG_ROUNDED_BOTTOMLEFT) ? borderRadius[3] : 0;
                break;
            }
        }
    }

    /**
     * Same scheme as applyRadius, but for sides in the order left, top, right, bottom. Four values
     * are therefore read in that order, not in the CSS order top, right, bottom, left.
     */
    private void applyBorderWidths(int[] borderWidth) {
        switch (borderWidth.length) {
            case 1: {
                this.borderWidths[0] = orDecorate(BG_BORDER_LEFT) ? borderWidth[0] : 0;
                this.borderWidths[1] = orDecorate(BG_BORDER_TOP) ? borderWidth[0] : 0;
                this.borderWidths[2] = orDecorate(BG_BORDER_RIGHT) ? borderWidth[0] : 0;
                this.borderWidths[3] = orDecorate(BG_BORDER_BOTTOM) ? borderWidth[0] : 0;
                break;
            }

            case 4: {
                this.borderWidths[0] = orDecorate(BG_BORDER_LEFT) ? borderWidth[0] : 0;
                this.borderWidths[1] = orDecorate(BG_BORDER_TOP) ? borderWidth[1] : 0;
                this.borderWidths[2] = orDecorate(BG_BORDER_RIGHT) ? borderWidth[2] : 0;
                this.borderWidths[3] = orDecorate(BG_BORDER_BOTTOM) ? borderWidth[3] : 0;
                break;
            }
        }
    }

    /**
     * Returns the live array, so a caller that writes into it changes this style's borders.
     */
    public int[] getBorderWidths() {
        return borderWidths;
    }

    public int[] getBorderRadius() {
        return borderRadius;
    }

    /**
     * 获取默认的cssName的css值，父类未定义时从defaultStyles中取
     */
    @Override
    public String getDefaultStyleByName(String name) {
        String value = super.getDefaultStyleByName(name);
        if (value != null) {
            return value;
        }
        return (String) defaultStyles.get(name);
    }

    /**
     * 生成style的key值，这个key值跟据传入的cssStyleName值决定 如果以_active结尾则生成"bg_active"
     */
    public String getKey(String attrName) {
        // A state suffix selects the drawable key, and anything else, including null, maps to bg.
        // For example, background-color_active gives bg_active.
        if (attrName == null) {
            return "bg";
        } else if (attrName.endsWith("_active")) {
            return "bg_active";
        } else if (attrName.endsWith("_inactive")) {
            return "bg_inactive";
        }
        return "bg";
    }

    /**
     * 解析边框、圆角、背景色、背景图和滤镜属性；未处理的属性返回null
     */
    @Override
    public Style setStyleByName(String attrName, String value) {
        // The parent's handling wins. Only names the parent answers with null reach the rules
        // below, and a null return from here likewise means the name was not handled.
        Style style = super.setStyleByName(attrName, value);
        if (style != null) {
            return style;
        }
        // Tokens are classified by content: a px token sets one width for every enabled side, a #
        // token sets the colour via Color.parseColor, and solid sets the style; other tokens are
        // ignored. For 2px solid #CCCCCC each enabled side gets Utils.defaultToScreen(2). A px
        // token that is not an integer, such as 1.5px, makes Integer.parseInt throw.
        if (attrName.equals("border") && orDecorate(BG_BORDER)) {
            String[] spliter = value.split(" ");
            for (int count = 0; count < spliter.length; count++) {
                if (spliter[count].contains("px")) {
                    int width = Integer.parseInt(spliter[count].substring(0, spliter[count].length() - 2));
                    width = Utils.defaultToScreen(width);
                    applyBorderWidths(new int[] { width });
                } else if (spliter[count].contains("#")) {
                    borderColor = Color.parseColor(spliter[count]);
                } else if (spliter[count].contains(BORDER_SOLID)) {
                    borderStyle = BORDER_SOLID;
                }
            }
            return this;
        }
        // Each space-separated token is converted on its own, and only one or four tokens change
        // the radii.
        if (attrName.equals("border-radius") && orDecorate(BG_ROUNDED)) {
            String[] spliter = value.split(" ");
            int[] radius = new int[spliter.length];
            for (int i = 0; i < radius.length; i++) {
                radius[i] = Utils.defaultToScreen(spliter[i]);
            }
            applyRadius(radius);
            return this;
        }
        if ((attrName.equals("background-color") || attrName.equals("background-color_active") || attrName
                .equals("background-color_inactive")) && orDecorate(BG_BACKGROUNDCOLOR)) {

            int color = Utils.getColorFromStr(value);
            // 生成背景
            GradientDrawable backColor = BorderHandler.createGradientDrawable(color);

            // The int colour is stored under the property name itself, such as
            // background-color_active, where applyBackground looks for it. The plain fill drawable
            // goes under the state key, such as bg_active.
            baleStyle(attrName, color);
            baleStyle(getKey(attrName), backColor);
            return this;
        } else if ((attrName.equals("background-image") || attrName.equals("background-image_active") || attrName
                .equals("background-image_inactive")) && orDecorate(BG_BACKGROUNDIMAGE)) {
            // 支持背景图(background-image属性)
            final Resources resources = AndroidResources.getInstance();
            // The drawable and the image id are stored only inside the callback. applyBackground
            // checks for the id under the property name to recognise an image background. A result
            // not from the cache also asks the GUI factory to update the element, and a failure
            // stores null under the state key.
            resources.getStyleImage(value, new SetBg() {
                @Override
                public void setBgDrawable(boolean fromCache, Bitmap bitmap) {
                    BitmapDrawable backImg = new BitmapDrawable(bitmap);

                    baleStyle(getKey(attrName), backImg);
                    baleStyle(attrName, value);
                    if (!fromCache) {
                        resources.getEMPRender().getGUIFactory().onUpdateElement(element);
                    }
                }

                @Override
                public void handleResOnFail(boolean fromCache) {
                    baleStyle(getKey(attrName), null);
                    if (!fromCache) {
                        resources.getEMPRender().getGUIFactory().onUpdateElement(element);
                    }
                }

            });
            return this;
        } else if ((attrName.equalsIgnoreCase("filter") || attrName.equals("filter_active") || attrName
                .equals("filter_inactive")) && orDecorate(BG_FILTERALPHA | BG_FILTERGRADIENT)) {
            // A filter that does not start with progid is accepted but stores nothing.
            if (value==null || !value.startsWith(FILTER_PROGID)) {
                return this;
            }
            // Every progid occurrence is removed and then the first and last characters are
            // dropped. The remaining text must therefore be the comma-separated parameter list
            // wrapped in one pair of brackets.
            String filterValue = value.replace(FILTER_PROGID, "");
            // 去掉首尾的括号
            filterValue = filterValue.substring(1, filterValue.length() - 1);
            int start = BG_CLEAR;
            int end = BG_CLEAR;
            int gradientType = 1;
            float alpha = 1.0f;
            String[] splitValue = filterValue.split(",");
            // A lone alpha token takes the alpha path. Any other list, including a lone alpha when
            // only gradients are enabled, goes through the gradient loop.
            if (splitValue.length == 1 && splitValue[0].startsWith(FILTER_PROGID_ALPHA) && orDecorate(BG_FILTERALPHA)) {
                String alphaValueStr = splitValue[0];
                // The number starts two characters after the name and ends before the last
                // character, so a token alpha='0.5' yields 0.5. Only the plain filter stores it,
                // under the key alpha; the state variants parse it and discard it.
                int tag = FILTER_PROGID_ALPHA.length() + 2;
                alpha = Float.parseFloat(alphaValueStr.substring(tag, alphaValueStr.length() - 1));
                if (attrName.equalsIgnoreCase("filter")) {
                    baleStyle(FILTER_PROGID_ALPHA, alpha);
                }
            } else if (orDecorate(BG_FILTERGRADIENT)) {
                // Tokens are matched with startsWith, so each must begin directly with its
                // parameter name, and values are cut the same way as the alpha token. Defaults are
                // gradientType 1 and alpha 1.0.
                for (int i = 0; i < splitValue.length; i++) {
                    String valueStr = splitValue[i];
                    int endIndex = valueStr.length() - 1;
                    if (valueStr.startsWith(FILTER_PROGID_START)) {
                        start = Utils.getColorFromStr(valueStr.substring(FILTER_PROGID_START.length() + 2, endIndex));
                    } else if (valueStr.startsWith(FILTER_PROGID_END)) {
                        end = Utils.getColorFromStr(valueStr.substring(FILTER_PROGID_END.length() + 2, endIndex));
                    } else if (valueStr.startsWith(FILTER_PROGID_TYPE)) {
                        gradientType = Integer
                                .parseInt(valueStr.substring(FILTER_PROGID_TYPE.length() + 2, endIndex));
                    } else if (valueStr.startsWith(FILTER_PROGID_ALPHA)) {
                        alpha = Float.parseFloat(valueStr.substring(FILTER_PROGID_ALPHA.length() + 2, endIndex));
                    }
                }

                // Both colours must be present; with only one, nothing is stored. The plain filter
                // also keeps its four parameters as a float array under the key filter, which
                // applyBackground reads back.
                if (start != BG_CLEAR && end != BG_CLEAR) {
                    GradientDrawable drawable = BorderHandler.createGradientDrawable(start, end, gradientType, alpha);

                    if (attrName.equalsIgnoreCase("filter")) {
                        baleStyle("filter", new float[] { start, end, gradientType, alpha });
                    }
                    baleStyle(getKey(attrName), drawable);
                }
            }
            return this;
        }
        return null;
    }

    /**
     * Compares the laid-out height, converted back with Utils.screenToDefault, with 1. Returns
     * false when the element, its layout or its display space is missing.
     */
    public boolean checkIsHeightEquOne(Element element) {
        if (element != null) {
            Layout layout = (Layout) element.getUserData("user_data_style");
            if (layout != null && layout.getDisplaySpace() != null) {
                int height = Utils.screenToDefault(layout.getDisplaySpace().height());
                if (height == 1) return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the drawable stored for one state suffix ("", _active or _inactive) so it carries
     * the current borders and corners, then stores the result back under the same key.
     */
    private void applyBackground(Element cssElement, BaleRepository data, String attrName) {
        Drawable background = data.getDrawable(getKey(attrName));
        // An element one unit high, with any border flag and any non-zero width, is drawn as a
        // flat fill in the border colour, replacing whatever background it had.
        if ((checkIsHeightEquOne(cssElement) && orDecorate(BG_BORDER) && (borderWidths[0] != 0
                || borderWidths[1] != 0 || borderWidths[2] != 0 || borderWidths[3] != 0))) {
            // 高度为一的分割线处理
            GradientDrawable curBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                borderColor, borderColor });
            curBackground.setAlpha(255);
            baleStyle(getKey(attrName), curBackground);
            return;
        } else if ((data.containsKey("background-image" + attrName) && background instanceof BitmapDrawable)) {
            // 背景根据边框、圆角增加处理
            String imageId = data.getString("background-image" + attrName);
            // With any rounded corner, the bitmap is first rounded to the layout's width and
            // height, which is skipped when no layout is stored. addBorder then frames it when any
            // side flag is on. Without rounding, only the border is added, with no radii.
            if (orDecorate(BG_ROUNDED)) {
                Bitmap srcBitmap = ((BitmapDrawable) background).getBitmap();

                Layout layout = (Layout) cssElement.getUserData("user_data_style");
                if (layout != null) {
                    srcBitmap = BitmapManager.getRoundBitmap(imageId, srcBitmap, layout.getWidth(), layout.getHeight(),
                            borderRadius);
                }
                if (orDecorate(BG_BORDER)) {
                    // 如果设置背景图时设置有边框的话
                    background = BitmapManager.addBorder(srcBitmap, borderColor, borderWidths, borderRadius);
                } else {
                    background = new BitmapDrawable(srcBitmap);
                }
            } else if (orDecorate(BG_BORDER)) {
                // 如果设置背景图时设置有边框的话
                background = BitmapManager.addBorder(((BitmapDrawable) background).getBitmap(), borderColor,
                        borderWidths, null);
            }
        } else if (background instanceof GradientDrawable) {
            // 如果设置了background-color和filter,filter为优先
            if (data.containsKey("filter") && orDecorate(BG_FILTERGRADIENT)) {
                // The key filter has no state suffix, so every pass, including _active and
                // _inactive, uses the plain filter's gradient when one is stored, and it takes
                // priority over background-color.
                Object gradient = data.get("filter");
                if (gradient != null && gradient instanceof float[] && ((float[]) gradient).length == 4) {
                    float[] tmp = (float[]) gradient;
                    // The round form applies when corners are enabled without borders, or when all
                    // four sides are enabled with equal widths; it draws one width with radii.
                    // Otherwise the side form draws per-side widths without radii. BG_ROUNDED with
                    // only BG_BORDER_BOTTOM therefore takes the side form, and its corners are not
                    // rounded.
                    if ((orDecorate(BG_ROUNDED) && !orDecorate(BG_BORDER))
                            || (andDecorate(BG_BORDER) && borderWidths[0] == borderWidths[1]
                                    && borderWidths[0] == borderWidths[2] && borderWidths[0] == borderWidths[3])) {
                        background = BorderHandler.createGradientDrawableRound((int) tmp[0], (int) tmp[1],
                                (int) tmp[2], tmp[3], borderColor, borderWidths[0], borderStyle, borderRadius);
                    } else {
                        background = BorderHandler.createGradientDrawableSide((int) tmp[0], (int) tmp[1],
                                (int) tmp[2], tmp[3], borderColor, borderWidths, borderStyle);
                    }
                }
            } else if (data.containsKey("background-color" + attrName) && orDecorate(BG_BACKGROUNDCOLOR)) {
                // 如果设置了backgroundColor，则使用
                Object bakcgroundColor = data.getInt("background-color" + attrName);
                // The colour stored by setStyleByName for the same suffix. The choice between the
                // round and side forms follows the same rule as for filters.
                int backColor = ((Integer) bakcgroundColor).intValue();
                if ((orDecorate(BG_ROUNDED) && !orDecorate(BG_BORDER))
                        || (andDecorate(BG_BORDER) && borderWidths[0] == borderWidths[1]
                                && borderWidths[0] == borderWidths[2] && borderWidths[0] == borderWidths[3])) {
                    background = BorderHandler.createGradientDrawableRound(backColor, borderColor, borderWidths[0],
                            borderStyle, borderRadius);
                } else {
                    background = BorderHandler.createGradientDrawableSide(backColor, borderColor, borderWidths,
                            borderStyle);
                }
            }

        } else if (background == null) {
            // With no drawable stored, a transparent fill still carries the border and corners.
            if ((orDecorate(BG_ROUNDED) && !orDecorate(BG_BORDER))
                    || (andDecorate(BG_BORDER) && borderWidths[0] == borderWidths[1]
                            && borderWidths[0] == borderWidths[2] && borderWidths[0] == borderWidths[3])) {
                background = BorderHandler.createGradientDrawableRound(BG_CLEAR, borderColor, borderWidths[0],
                        borderStyle, borderRadius);
            } else {
                background = BorderHandler.createGradientDrawableSide(BG_CLEAR, borderColor, borderWidths, borderStyle);
            }
        }

        // Image and gradient cases with neither border nor rounding store the drawable back
        // unchanged.
        baleStyle(getKey(attrName), background);
    }

    // 重新计算修改背景图、滤镜等等
    @Override
    public void onAdjustStyle(Element cssElement, BaleRepository data) {
        // Without any border or corner flag, the drawables built by setStyleByName are used as
        // they are.
        if (!orDecorate(BG_BORDER | BG_ROUNDED)) {
            // 边框、圆角未开放时不做处理
            return;
        }
        // State variants are rebuilt only when present. The plain key is always rebuilt, so an
        // element with no background still gets a transparent bordered one.
        if (data.containsKey(getKey("_active"))) {
            applyBackground(cssElement, data, "_active");
        }
        if (data.containsKey(getKey("_inactive"))) {
            applyBackground(cssElement, data, "_inactive");
        }
        applyBackground(cssElement, data, "");
    }

    @Override
    public void onApplyStyle(Element cssElement, View view, BaleRepository data) {
        // 初始化背景
        Drawable background = data.getDrawable(getKey(null));
        // Only the plain bg drawable decides whether anything is installed. If it is missing, the
        // view's background is cleared even when state variants exist.
        if (view != null && background != null) {
            if (!data.containsKey(getKey("_active")) && !data.containsKey(getKey("_inactive"))) {
                view.setBackgroundDrawable(background);
            } else {
                StateListDrawable stateBackground = new StateListDrawable();
                // disabledBackground holds the plain bg drawable, used for the enabled, unpressed
                // state and as the fallback; a missing variant falls back to it.
                Drawable disabledBackground = data.getDrawable(getKey(null));
                Drawable checkableBackground = disabledBackground;
                Drawable disabledCheckedBackground = disabledBackground;
                if (data.containsKey(getKey("_active"))) {
                    checkableBackground = data.getDrawable(getKey("_active"));
                }
                if (data.containsKey(getKey("_inactive"))) {
                    disabledCheckedBackground = data.getDrawable(getKey("_inactive"));
                }

                // StateListDrawable picks the first matching set, so the empty set, which matches
                // every state, must stay last. The pressed and enabled state shows the active
                // drawable, and both disabled states show the inactive one.
                int[][] sets = { { -android.R.attr.state_pressed, android.R.attr.state_enabled },
                        { android.R.attr.state_pressed, android.R.attr.state_enabled },
                        { android.R.attr.state_pressed, -android.R.attr.state_enabled },
                        { -android.R.attr.state_pressed, -android.R.attr.state_enabled }, {} };
                Drawable[] drawables = { disabledBackground, checkableBackground, disabledCheckedBackground,
                        disabledCheckedBackground, disabledBackground };

                for (int i = 0; i < drawables.length; i++) {
                    stateBackground.addState(sets[i], drawables[i]);
                }
                view.setBackgroundDrawable(stateBackground);
            }
            // 有边框时按边框宽度设置一次内边距
            if (orDecorate(BG_BORDER) && !paddingApplied && (borderWidths[0] != 0 || borderWidths[1] != 0
                    || borderWidths[2] != 0 || borderWidths[3] != 0)) {
                // Text inputs keep their padding and gain the border widths on top, unless they
                // carry leftimg or rightimg. Buttons and selects are left alone, and other views
                // have their padding replaced by the widths. The flag is set in every case, so
                // this runs once per style.
                if (view instanceof InputText) {
                    if (!cssElement.hasAttribute("leftimg") && !cssElement.hasAttribute("rightimg")) {
                        view.setPadding(view.getPaddingLeft() + borderWidths[0],
                                view.getPaddingTop() + borderWidths[1], view.getPaddingRight() + borderWidths[2],
                                view.getPaddingBottom() + borderWidths[3]);
                    }
                } else if (view instanceof InputButton || view instanceof Select) {
                } else {
                    view.setPadding(borderWidths[0], borderWidths[1], borderWidths[2], borderWidths[3]);
                }
                paddingApplied = true;
            }
        } else if (view != null && background == null) {
            view.setBackgroundDrawable(null);
        }
        // The filter alpha takes priority over animation-alpha. Both are clamped to 0..1, so 1.5
        // becomes 1.0 and -0.2 becomes 0. A NaN value matches no branch and leaves the element's
        // alpha unchanged.
        if (data.containsKey(FILTER_PROGID_ALPHA)) {
            float alpha = data.getFloat(FILTER_PROGID_ALPHA);
            if (alpha > 0.0f && alpha < 1.0f) {
                ViewAlphas.setElementAlpha(cssElement, alpha);
            } else if (alpha <= 0.0f) {
                ViewAlphas.setElementAlpha(cssElement, 0.0f);
            } else if (alpha >= 1.0f) {
                ViewAlphas.setElementAlpha(cssElement, 1.0f);
            }
        } else if (data.containsKey("animation-alpha")) {
            float alpha = data.getFloat("animation-alpha");
            if (alpha >= 0.0f && alpha <= 1.0f) {
                ViewAlphas.setElementAlpha(cssElement, alpha);
            } else if (alpha < 0.0f) {
                ViewAlphas.setElementAlpha(cssElement, 0.0f);
            } else if (alpha > 1.0f) {
                ViewAlphas.setElementAlpha(cssElement, 1.0f);
            }
        }
    }

    /**
     * Starts from the default flags. Toggling the image flag reapplies the defaults, but the
     * default flags enable no side or corner, so widths and radii stay 0.
     */
    public BgStyle(boolean enableBGImg) {
        this();
        setIsSupportBGImg(enableBGImg);
    }

    public void setIsSupportBGImg(boolean support) {
        if (support) {
            addDecorate(BG_BACKGROUNDIMAGE);
        } else {
            removeDecorate(BG_BACKGROUNDIMAGE);
        }
    }

    /**
     * With true, the alpha filter is left as the only feature and widths and radii are zeroed;
     * false changes nothing.
     */
    public void setSupportAlphaOnly(boolean alphaOnly) {
        if (alphaOnly) {
            addDecorate(BG_FILTERALPHA);
            removeDecorate((BG_FILTERGRADIENT | BG_BACKGROUNDIMAGE | BG_BACKGROUNDCOLOR));
            removeDecorate(BG_BORDER | BG_ROUNDED);
        }
    }

    public void addDecorate(int decorateFlag, int extra[]) {
        addDecorate(decorateFlag);
    }

    /**
     * Turns off borders and corners, and the reapplication then sets every width and radius to 0.
     */
    public void clearDecorate() {
        removeDecorate(BG_BORDER | BG_ROUNDED);
    }

    /**
     * Writes all four sides directly, ignoring the decorate flags; a later addDecorate or
     * removeDecorate overwrites these values.
     */
    public void setBorderWidth(int width) {
        borderWidths[0] = width;
        borderWidths[1] = width;
        borderWidths[2] = width;
        borderWidths[3] = width;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public static Element getElement(BgStyle param) {
        return param.element;
    }
}
