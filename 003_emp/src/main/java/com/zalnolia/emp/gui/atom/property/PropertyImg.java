/*
 * Reads left and right image attributes from an element and shows those images as compound
 * drawables on a TextView. checkImg must run first: it keeps the element and parses each side's
 * path, optional five-number position and optional display mode. applyImage then decides, per
 * side, from the mode and the editing flag whether to load, reuse or clear the image. Loading goes
 * through a resource callback that scales, rounds, pads and sizes the bitmap, and may re-lay out
 * the element before the drawable is set. The two cached drawables and the single borderRadius
 * array are shared by both sides and by every callback.
 */
package com.zalnolia.emp.gui.atom.property;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.zalnolia.emp.RecordingCompose;
import com.zalnolia.emp.TextDrawableHelper;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.atom.InputText;
import com.zalnolia.emp.gui.atom.atomrela.SetBg;
import com.zalnolia.emp.tool.BitmapManager;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class PropertyImg {
    /**
     * Chooses when a side image shows; never, and any unknown or missing mode, fail checkImgMode.
     */
    public static enum IMGMODE {
        never, editing, unlessEditing, always
    }

    /**
     * Gates the parsing of leftimgpos and rightimgpos, so setIsHavePos(true) must be called before
     * checkImg for positions to be read.
     */
    boolean hasPos = false;

    /**
     * Set by checkImg; getBgStyle, both callbacks and ReComposeElement read its style user data,
     * so checkImg must have run before any of them.
     */
    private Element element = null;
    boolean editing = false;

    private String leftDrawablePath = null;
    /**
     * Null means no usable mode was given; applyImage then shows the image and rounds only its
     * outer corners.
     */
    public IMGMODE mLeftImgMode = null;
    private Drawable leftDrawable = null;
    /**
     * Five values already scaled by Utils.defaultToScreen. As used in the callback, [0] and [2]
     * are the x and y offsets, [3] and [4] are the image width and height, and [1] is extra space
     * after the image.
     */
    private int[] leftImgPos = null;
    private Rect leftBounds = null;
    private Rect leftDrawableRect = null;

    private String rightDrawablePath = null;
    public IMGMODE mRightImgMode = null;
    private Drawable rightDrawable = null;
    private int[] rightImgPos = null;
    private Rect rightRect = null;
    private Rect rightDrawableRect = null;

    /**
     * Corner radii in BgStyle.getBorderRadius order; the left image takes entries 0 and 3, the
     * right image entries 1 and 2, and the others are zero.
     */
    private int[] borderRadius = new int[]{0,0,0,0};

    /**
     * Fields are only assigned when the matching attribute is present, so calling this again on
     * another element keeps earlier paths, positions and modes that the new element lacks.
     */
    public void checkImg(Element element) {
        this.element = element;
        if (element.hasAttribute("leftimg")) {
            this.leftDrawablePath = element.getAttribute("leftimg");
            // The position is accepted only if its comma-separated parts, joined together, are all
            // digits and there are exactly five parts. "4,6,2,20,20" joins to "4622020" and is
            // kept, while a minus sign, a space or a fourth value leaves the previous position in
            // place.
            if (this.hasPos && element.hasAttribute("leftimgpos")) {
                String posS = element.getAttribute("leftimgpos");
                String[] longPost = posS.split(",");
                int[] post = new int[longPost.length];
                String postNew = "";
                for (int i = 0; i < post.length; i++) {
                    postNew += longPost[i];
                }
                if (postNew.matches("^[0-9]+$") && post.length == 5) {
                    for (int i = 0; i < post.length; i++) {
                        post[i] = Utils.defaultToScreen(longPost[i]);
                    }
                    this.leftImgPos = post;
                }
            }
            if (element.hasAttribute("leftimgmode")) {
                String mode = element.getAttribute("leftimgmode");
                if (mode != null) {
                    try {
                        // Enum lookup is case-sensitive, so the attribute must match a constant
                        // name exactly.
                        this.mLeftImgMode = IMGMODE.valueOf(mode);
                    } catch (IllegalArgumentException e) {
                        // unknown mode names leave the mode unset
                    }
                }

            }
        }
        if (element.hasAttribute("rightimg")) {
            this.rightDrawablePath = element.getAttribute("rightimg");
            if (this.hasPos && element.hasAttribute("rightimgpos")) {
                String posS = element.getAttribute("rightimgpos");
                String[] longPost = posS.split(",");
                int[] post = new int[longPost.length];
                String patternS = "^[0-9]+$";
                Pattern pattern = Pattern.compile(patternS);
                String postNew = "";
                for (int i = 0; i < post.length; i++) {
                    postNew += longPost[i];
                }
                Matcher matcher = pattern.matcher(postNew);
                // The anchored pattern with find gives the same digits-only test as matches on the
                // left side.
                if (matcher.find() && post.length == 5) {
                    for (int i = 0; i < post.length; i++) {
                        post[i] = Utils.defaultToScreen(longPost[i]);
                    }
                    this.rightImgPos = post;
                }
            }
            if (element.hasAttribute("rightimgmode")) {
                String mode = element.getAttribute("rightimgmode");
                if (mode != null) {
                    try {
                        this.mRightImgMode = IMGMODE.valueOf(mode);
                    } catch (IllegalArgumentException e) {
                        // unknown mode names leave the mode unset
                    }
                }

            }
        }
    }

    /**
     * Returns true for always, the editing flag for editing, its negation for unlessEditing, and
     * false for never or null.
     */
    public boolean checkImgMode(IMGMODE imgmode) {
        if (IMGMODE.always.equals(imgmode))
            return true;
        if (IMGMODE.editing.equals(imgmode))
            return this.editing;
        if (IMGMODE.unlessEditing.equals(imgmode))
            return !this.editing;
        return false;
    }

    /**
     * Each side runs in turn: a null mode loads with outer-corner radii, a passing mode loads, and
     * a failing mode clears. For example, with a left mode of editing, editing off and a right
     * mode of always, the left branch clears every drawable and the right branch then loads only
     * the right image.
     */
    public void applyImage(final TextView view, final int width, final int height) {

        if (leftDrawablePath != null) {
            if (mLeftImgMode == null) {
                // borderRadius is replaced only when the style has radii; otherwise it keeps its
                // zeros or the array set through setBorderRadius.
                if (getBgStyle() != null && getBgStyle().getBorderRadius() != null) {
                    borderRadius = new int[] { getBgStyle().getBorderRadius()[0], 0, 0,
                            getBgStyle().getBorderRadius()[3] };
                }
                loadLeftImage(view, width, height);
            } else if (this.checkImgMode(mLeftImgMode)) {
                loadLeftImage(view, width, height);
            } else {
                clearDrawables(view);
            }
        }
        if (rightDrawablePath != null) {
            if (mRightImgMode == null) {
                if (getBgStyle() != null && getBgStyle().getBorderRadius() != null) {
                    borderRadius = new int[] { 0, getBgStyle().getBorderRadius()[1], getBgStyle().getBorderRadius()[2], 0 };
                }
                loadRightImage(view, width, height);
            } else if (this.checkImgMode(mRightImgMode)) {
                loadRightImage(view, width, height);
            } else if (visibleLeftDrawable() != null) {
                TextDrawableHelper.setCompoundDrawables(view, visibleLeftDrawable(), null, null, null);
            } else {
                clearDrawables(view);
            }
        }
    }

    /**
     * Requires a Layout under "user_data_style" on the element.
     */
    private BgStyle getBgStyle() {
        Layout layout = (Layout) element.getUserData("user_data_style");
        return (BgStyle) layout.findStyle(BgStyle.class);
    }

    /**
     * Returns the cached left drawable unless a left mode is set and currently fails.
     */
    private Drawable visibleLeftDrawable() {
        return (mLeftImgMode == null || checkImgMode(mLeftImgMode)) ? leftDrawable : null;
    }

    /**
     * 清除所有图片
     */
    private void clearDrawables(final TextView view) {
        if (view != null) {
            // For an InputText, and only while the configured default left padding is zero,
            // restores its own mPaddingLeft in screen units; the other paddings are kept.
            if (view instanceof InputText) {// 输入框重新调整padding边距
                if (ControlConfig.InputText.DEF_PADDING_LEFT == 0) {
                	InputText inputText = ((InputText) view);
                    view.setPadding(Utils.defaultToScreen(inputText.mPaddingLeft),
                    		view.getPaddingTop(),
                    		view.getPaddingRight(),
                    		view.getPaddingBottom());
                }
            }
            view.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Modifies and returns the passed bounds object itself, so the caller's leftBounds or
     * rightRect ends up with the same values.
     */
    private Rect computeRect(Rect bounds, Rect src, String path) {
        Rect rect = bounds;
        // The w and h values are used only when the whole path is an http, https or ewp_local
        // address whose query holds nothing but w= and h= pairs, and both are present.
        if ((path.startsWith("http") || path.startsWith("ewp_local"))) {
            int w = -1, h = -1;
            String pattern = "(http|https|ewp_local)(:\\/\\/)([\\w\\W]*)(\\?)(((&|&amp;){0,1}[wh]=)([\\d]*))*";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(path);
            if (m.matches()) {
                String pattern2 = "([wh]=)([\\d]*)";
                Pattern p2 = Pattern.compile(pattern2);
                Matcher m2 = p2.matcher(path);
                while (m2.find()) {
                    String temp = path.substring(m2.start(), m2.end());
                    if (temp.startsWith("w=")) {
                        w = Utils.defaultToScreen(Integer.parseInt(temp.substring(2)));
                    } else if (temp.startsWith("h=")) {
                        h = Utils.defaultToScreen(Integer.parseInt(temp.substring(2)));
                    }
                }
            }
            if (w != -1 && h != -1) {
                rect.right = w;
                rect.bottom = h;
            } else {
                // Keeps the source aspect ratio at the bounds height: bounds 200x40 and source
                // 100x50 give right = 40*100/50 = 80 and bottom 40. The source height must be
                // non-zero.
                rect.right = rect.height() * src.width() / src.height();
                rect.bottom = rect.height();
            }
        } else {
            rect.right = rect.height() * src.width() / src.height();
            rect.bottom = rect.height();
        }
        return rect;
    }

    /**
     * An empty path does nothing; a cached drawable is reused without a new request, together with
     * whatever right drawable is cached.
     */
    private void loadLeftImage(final TextView view, final int width, final int height) {
        if (!Utils.isEmpty(leftDrawablePath)) {
            if (leftDrawable != null) {
                TextDrawableHelper.setCompoundDrawables(view, leftDrawable, null, rightDrawable, null);
            } else {
                AndroidResources.getInstance().getStyleImage(leftDrawablePath, new SetBg() {
                    /**
                     * noRecompose:是否重新绘制元素，true为不重绘false为重绘
                     */
                    @Override
                    public void setBgDrawable(boolean noRecompose, Bitmap bitmap) {
                        // 把获取到的左图标和右图标，按照指定的圆角半径处理
                        Bitmap bNew = BitmapManager.getRoundBitmap(leftDrawablePath, bitmap, bitmap.getWidth() * height / bitmap.getHeight(),
                                height, borderRadius);
                        // bNew is the fetched bitmap scaled to the view height with its aspect
                        // kept and rounded with the current borderRadius; for 100x50 at height 40
                        // it is 80x40.
                        leftDrawable = new BitmapDrawable(bNew);
                        Rect bounds = null;
                        if (leftImgPos != null) {// 处理图标
                            // The position uses the unrounded source bitmap. Position 4,6,2,20,20
                            // gives a canvas 4+20+6 = 30 wide and the view height tall, with the
                            // image drawn from (4,2) to (24,22).
                            Bitmap bLeftBitmap = BitmapManager.PutImgToCanvas(bitmap, leftImgPos[3] + leftImgPos[0] + leftImgPos[1], height,
                                    new Rect(leftImgPos[0], leftImgPos[2], leftImgPos[0] + leftImgPos[3], leftImgPos[4] + leftImgPos[2]));
                            leftDrawable = new BitmapDrawable(bLeftBitmap);
                            bounds = new Rect(0, 0, bLeftBitmap.getWidth(), bLeftBitmap.getHeight());
                            leftBounds = new Rect(0, 0, width, height);
                        } else {
                            bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            leftBounds = new Rect(0, 0, width, height);
                        }

                        // The box is the view width by height, narrowed by computeRect to the
                        // chosen bitmap's ratio or to the path's w and h.
                        leftDrawableRect = computeRect(leftBounds, bounds, leftDrawablePath);
                        Bitmap leftBitmap = ((BitmapDrawable) leftDrawable).getBitmap();

                        // Redraws the image into a canvas the size of the computed rect, shifted
                        // right by the left border width.
                        Bitmap canvasBitmap = BitmapManager.PutImgToCanvas(leftBitmap, leftDrawableRect.width(), leftDrawableRect.height(), new Rect(getBgStyle()
                                .getBorderWidths()[0], 0, leftDrawableRect.width(), leftDrawableRect.height()));
                        leftDrawable = new BitmapDrawable(canvasBitmap);
                        // 处理超出背景样式时的情况
                        ComplexLayout layout = (ComplexLayout) element.getUserData("user_data_style");
                        // 如果预设有宽度（与px结合），而且图片的宽度大于预设的宽度图片宽度按照预设计算
                        if (layout.checkInRepository("width") && leftDrawableRect.width() >= layout.getCssScreenWidth()) {
                            // When the layout has a CSS width and the image is at least that wide,
                            // the image is cut to that width from its left edge and rounded with
                            // corners 1 and 2. It is then inset by both border widths and given
                            // bounds of that size. This also overwrites the shared borderRadius
                            // used by later loads.
                            borderRadius = new int[] { 0, getBgStyle().getBorderRadius()[1], getBgStyle().getBorderRadius()[2], 0 };
                            Bitmap cacheImg = Bitmap.createBitmap(leftBitmap, 0, 0, layout.getCssScreenWidth(), leftDrawableRect.height());
                            Bitmap roundBitmap = BitmapManager.toRoundBitmap(cacheImg, cacheImg.getWidth(), cacheImg.getHeight(), borderRadius);
                            roundBitmap = BitmapManager.PutImgToCanvas(roundBitmap, roundBitmap.getWidth(), leftDrawableRect.height(), new Rect(getBgStyle()
                                    .getBorderWidths()[0], 0, roundBitmap.getWidth() - getBgStyle().getBorderWidths()[2], leftDrawableRect.height()));
                            leftDrawable = new BitmapDrawable(roundBitmap);
                            leftDrawable.setBounds(0, 0, roundBitmap.getWidth(), leftDrawableRect.height());
                        } else {
                            leftDrawable.setBounds(leftDrawableRect);
                        }
                        // Both sides are set at once so the right image, if already cached, is not
                        // dropped.
                        TextDrawableHelper.setCompoundDrawables(view, leftDrawable, null, rightDrawable, null);
                    }

                    @Override
                    public void handleResOnSuccess(final boolean noRecompose, String key, byte[] data) {
                        // The data is cached under its key before reading back; if neither the
                        // cache nor a direct decode gives a bitmap, the failure handler runs. When
                        // a re-layout is requested it happens before the drawable is set.
                        BitmapManager.cacheImgData(key, data);
                        Bitmap bitmap = BitmapManager.getCacheBitmap(key);
                        if (bitmap != null) {
                            if (!noRecompose) {
                                ReComposeElement();
                            }
                            setBgDrawable(noRecompose, bitmap);
                        } else {
                            bitmap = BitmapManager.createBitmap(key, data);
                            if (bitmap != null) {
                                if (!noRecompose) {
                                    ReComposeElement();
                                }
                                setBgDrawable(noRecompose, bitmap);
                            } else {
                                handleResOnFail(noRecompose);
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * Mirrors loadLeftImage, except that the left image is kept only when visibleLeftDrawable
     * returns it, so a left image hidden by its mode is not shown again.
     */
    private void loadRightImage(final TextView view, final int width, final int height) {
        if (!Utils.isEmpty(rightDrawablePath)) {
            if (rightDrawable != null) {
                TextDrawableHelper.setCompoundDrawables(view, visibleLeftDrawable(), null, rightDrawable, null);
            } else {
                AndroidResources.getInstance().getStyleImage(rightDrawablePath, new SetBg() {
                    /**
                     * noRecompose:是否重新绘制元素，true为不重绘false为重绘
                     */
                    @Override
                    public void setBgDrawable(boolean noRecompose, Bitmap bitmap) {
                        // 把获取到的左图标和右图标，按照指定的圆角半径处理
                        Bitmap bNew = BitmapManager.getRoundBitmap(rightDrawablePath, bitmap, bitmap.getWidth() * height / bitmap.getHeight(), height,
                                borderRadius);
                        // The scaling to the view height works as for the left side, with the
                        // current borderRadius.
                        rightDrawable = new BitmapDrawable(bNew);

                        Rect bounds = null;
                        if (rightImgPos != null) {// 处理图标
                            // The offsets are read the same way as for the left position.
                            Bitmap bRightBitmap = BitmapManager.PutImgToCanvas(bitmap, rightImgPos[0] + rightImgPos[3] + rightImgPos[1], height, new Rect(
                                    rightImgPos[0], rightImgPos[2], rightImgPos[0] + rightImgPos[3], rightImgPos[4] + rightImgPos[2]));
                            rightDrawable = new BitmapDrawable(bRightBitmap);
                            bounds = new Rect(0, 0, bRightBitmap.getWidth(), bRightBitmap.getHeight());
                            rightRect = new Rect(0, 0, width, height);
                        } else {
                            bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            rightRect = new Rect(0, 0, width, height);
                        }

                        rightDrawableRect = computeRect(rightRect, bounds, rightDrawablePath);
                        Bitmap rightBitmap = ((BitmapDrawable) rightDrawable).getBitmap();

                        // Unlike the left side, the image stays at x 0 and is narrowed by the
                        // right border width.
                        Bitmap canvasBitmap = BitmapManager.PutImgToCanvas(rightBitmap, rightDrawableRect.width(), rightDrawableRect.height(), new Rect(0, 0,
                                rightDrawableRect.width() - getBgStyle().getBorderWidths()[2], rightDrawableRect.height()));
                        rightDrawable = new BitmapDrawable(canvasBitmap);
                        // 处理超出背景样式时的情况
                        ComplexLayout layout = (ComplexLayout) element.getUserData("user_data_style");
                        // 如果预设有宽度（与px结合），而且图片的宽度大于预设的宽度图片宽度按照预设计算
                        if (layout.checkInRepository("width") && rightDrawableRect.width() >= layout.getCssScreenWidth()) {
                            borderRadius = new int[] { getBgStyle().getBorderRadius()[0], 0, 0, getBgStyle().getBorderRadius()[3] };
                            // The cut keeps the rightmost CSS-width pixels: a 120-wide rect with a
                            // CSS width of 100 is cut from x 20 with width 100. It is rounded with
                            // corners 0 and 3.
                            Bitmap cacheImg = Bitmap
                                    .createBitmap(rightBitmap, rightDrawableRect.width() - layout.getCssScreenWidth(), 0, layout.getCssScreenWidth(),
                                            rightDrawableRect.height());
                            Bitmap roundBitmap = BitmapManager.toRoundBitmap(cacheImg, cacheImg.getWidth(), cacheImg.getHeight(), borderRadius);
                            roundBitmap = BitmapManager.PutImgToCanvas(roundBitmap, roundBitmap.getWidth(), rightDrawableRect.height(), new Rect(getBgStyle()
                                    .getBorderWidths()[0], 0, roundBitmap.getWidth() - getBgStyle().getBorderWidths()[2], rightDrawableRect.height()));
                            rightDrawable = new BitmapDrawable(roundBitmap);
                            rightDrawable.setBounds(0, 0, roundBitmap.getWidth(), rightDrawableRect.height());
                        } else {
                            rightDrawable.setBounds(rightDrawableRect);
                        }
                        TextDrawableHelper.setCompoundDrawables(view, visibleLeftDrawable(), null, rightDrawable, null);
                    }

                    @Override
                    public void handleResOnSuccess(final boolean noRecompose, String key, byte[] data) {
                        // Follows the same cache, decode, re-layout and failure order as the left
                        // callback.
                        BitmapManager.cacheImgData(key, data);
                        Bitmap bitmap = BitmapManager.getCacheBitmap(key);
                        if (bitmap != null) {
                            if (!noRecompose) {
                                ReComposeElement();
                            }
                            setBgDrawable(noRecompose, bitmap);
                        } else {
                            bitmap = BitmapManager.createBitmap(key, data);
                            if (bitmap != null) {
                                if (!noRecompose) {
                                    ReComposeElement();
                                }
                                setBgDrawable(noRecompose, bitmap);
                            } else {
                                handleResOnFail(noRecompose);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Must be called before checkImg to take effect.
     */
    public void setIsHavePos(boolean isHave) {
        this.hasPos = isHave;
    }

    public void setLeftImgMode(IMGMODE leftImgMode) {
        this.mLeftImgMode = leftImgMode;
    }

    public void setRightImgMode(IMGMODE rightImgMode) {
        this.mRightImgMode = rightImgMode;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Null until a left image has finished loading; after that it holds the rect from the last
     * load.
     */
    public Rect getLeftDrawableRect() {
        return leftDrawableRect;
    }

    public Rect getRightDrawableRect() {
        return rightDrawableRect;
    }

    /**
     * Used at the next load, but applyImage replaces it when a side has no mode and the style
     * defines radii.
     */
    public void setBorderRadius(int[] borderRadius) {
        this.borderRadius = borderRadius;
    }

    public String getLeftDrawablePath() {
        return leftDrawablePath;
    }

    public String getRightDrawablePath() {
        return rightDrawablePath;
    }

    /**
     * Builds a RecordingCompose from the element's Layout renderer, creates the layout for this
     * element and runs it.
     */
    public void ReComposeElement() {
        Layout layout = (Layout) element.getUserData("user_data_style");
        RecordingCompose compose = new RecordingCompose(layout.getEMPRender());
        compose.createLayout(element);
        compose.run();
    }
}
