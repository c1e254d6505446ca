/*
 * Turns animation requests from Lua scripts into Android view animations on the view bound to a
 * LuaMetatable, and keeps running totals of rotation, skew, alpha and matrix in its GUIAnimation
 * so that each call animates on from where the last one ended. Every entry point first asks
 * checkAnimationReady whether the view can animate, then builds an Animation, and attaches
 * listeners and the pending Lua start and stop frames through playWithCallback. Finally it posts
 * the start to the view's thread through the metatable. The keyed transition needs from to store
 * the source attributes before to supplies the target values. setCurve, setRepeatCount and the
 * listener setters only store settings in the shared GUIAnimation, and the next animation built
 * here reads them.
 */
package com.zalnolia.emp.lua;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.AnimationStarter;
import com.zalnolia.emp.PositionAnimation;
import com.zalnolia.emp.Rotate3DAnimation;
import com.zalnolia.emp.SizeAnimation;
import com.zalnolia.emp.SkewTransformAnimation;
import com.zalnolia.emp.StyleValueAnimation;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.animation.animationrela.GUIAnimation;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;

import org.w3c.dom.Element;

public class LuaTransition {

    /**
     * Packs the layout's display rectangle into an array in the order width, height, top, left,
     * and callers index it by that order.
     */
    private static int[] getDisplaySpace2(final LuaMetatable metatable) {
        final Rect rect = metatable.getLayout().getDisplaySpace();
        final int viewWidth = rect.width();
        final int viewHeight = rect.height();
        final int displayTop = rect.top;
        final int displayLeft = rect.left;
        return new int[] { viewWidth, viewHeight, displayTop, displayLeft };
    }

    /**
     * Returns false, after logging, when there is no view, when the element's display style is
     * "none", or when the view's current animation has not ended and its class name contains the
     * given type string; otherwise it returns true.
     */
    private static boolean checkAnimationReady(final LuaMetatable metatable,
            final String type) {
        final View view = metatable.getView();
        final Layout layout = metatable.getLayout();
        if (view == null) {
            Utils.printLog("LuaTransition", type
                    + "-----ERROR:view=null！！！-----");
            return false;
        }
        // A hidden element has nothing to draw, so it is refused rather than animated.
        final String display = layout.getStyleByName("display");
        if (display != null && display.equals("none")) {
            Utils.printLog("LuaTransition", type
                    + "-----ERROR:display=none！！！-----");
            return false;
        }
        // The check matches on a substring of the running animation's class name, so a running
        // animation of another kind does not block the new one.
        final Animation animation = view.getAnimation();
        if (animation != null
                && animation.getClass().getName().contains(type)
                && !animation.hasEnded()) {
            Utils
                    .printLog("LuaTransition", type
                            + "-----The last Animation is not ended yet!!!");
            return false;
        }
        // postInvalidate may be called off the UI thread; it asks the parent to redraw before the
        // new animation begins.
        if (view.getParent() != null) {
            ((View) view.getParent()).postInvalidate();
        }
        return true; // isAnimatable
    }

    /**
     * First half of a keyed transition: it stores the Lua table's entries as the source attributes
     * and clears the target values, which is the state that to requires before it will run.
     */
    @SuppressWarnings("unchecked")
    public static void from(final LuaMetatable metatable, final CLEntity attribute) {
        // With a null table, nothing is stored and the previous source attributes are left as they
        // were.
        if (attribute == null) {
            Utils.printLog("LuaTransition", "ERROR!!----from---参数=null-------");
            return;
        }
        // "AnimationSet" is passed because to plays its work as an AnimationSet, so a keyed
        // transition that is still running blocks a new from.
        if (!checkAnimationReady(metatable, "AnimationSet")) {
            return;
        }
        final GUIAnimation anime = metatable.getGUIAnimation();
        final HashMap<String, Object> hashMap = attribute.toObjectHashMap();
        anime.setAttributes(hashMap);
        // Clearing the values marks the GUIAnimation as ready for the next to call.
        anime.setValues(null);
    }

    /**
     * Reads a length from the map and converts it with Utils.defaultToScreen; when the key is
     * missing it returns the default unconverted, so defaults must already be in screen units.
     */
    private static float getScaledFloat(final HashMap hashMap,
            final String key, final float d) {
        float result = d;
        if (hashMap.containsKey(key)) {
            // The value is cut to an int before conversion, so a script value of 12.7 is converted
            // as 12.
            result = Utils.defaultToScreen((int) Utils.objectToFloat(hashMap.get(key)));
        }
        return result;
    }

    /**
     * Reads a plain number from the map without unit conversion, falling back to the default when
     * the key is missing.
     */
    private static float getFloat(final HashMap hashMap,
            final String key, final float d) {
        float result = d;
        if (hashMap.containsKey(key)) {
            result = Utils.objectToFloat(hashMap.get(key));
        }
        return result;
    }

    /**
     * Second half of a keyed transition: it compares the stored source attributes with the target
     * table and adds one animation to a shared AnimationSet for each property the target contains,
     * then starts the set and commits the final scale or position when it ends.
     */
    public static void to(final LuaMetatable metatable,
            final CLEntity attribute, final double durationInSec) {
        // durationInSec is turned into milliseconds for each part; for example 0.25 s gives 250
        // ms.
        final GUIAnimation guiAnimation = metatable.getGUIAnimation();
        if (!checkAnimationReady(metatable, "AnimationSet")) {
            return;
        }
        // The check and the store of values are made under one lock so that two calls cannot both
        // pass the "values == null" test and start together.
        synchronized (guiAnimation) {
            // The call is refused when values are already set, because a transition is in
            // progress, or when from has not stored any source attributes.
            if ((guiAnimation.getValues() != null)
                    || (guiAnimation.getAttributes() == null)) {
                Utils.printLog("LuaTransition",
                        "ERROR!!-------Last Animation Not Ended!-------");
                return;
            }
            guiAnimation.setValues(attribute.toObjectHashMap());
        }
        // Source values come from the earlier from call and end values from this call; a key
        // missing from the source falls back to the current geometry or to 1.
        final HashMap animationSource = guiAnimation.getAttributes();
        final HashMap animationEnd = guiAnimation.getValues();
        final View view = metatable.getView();
        final Element element = metatable.getElement();
        final AnimationSet animationSet = new AnimationSet(true);
        boolean hasMatrixInAnimation = false;
        boolean hasScaleInAnimation = false;
        boolean hasPositionInAnimation = false;
        boolean hasSizeInAnimation = false;
        // Defaults for the size and position are the element's current display space, so a
        // property left out of either table stays where it is.
        int width = getDisplaySpace2(metatable)[0];
        int height = getDisplaySpace2(metatable)[1];
        int top = getDisplaySpace2(metatable)[2];
        int left = getDisplaySpace2(metatable)[3];
        // Alpha and scale default to 1, which means fully opaque and unscaled.
        float startAlpha = 1;
        float endAlpha = 1;
        float fromXValue = left;
        float fromYValue = top;
        float toXValue = left;
        float toYValue = top;
        float fromScaleXValue = 1;
        float fromScaleYValue = 1;
        float toScaleXValue = 1;
        float toScaleYValue = 1;
        float fromWidthValue = width;
        float fromHeightValue = height;
        float toWidthValue = width;
        float toHeightValue = height;
        // When a matrix is given it replaces the size, position, scale and rotate keys, which the
        // "not use matrix" branch then skips; alpha is still animated.
        if (animationEnd.containsKey("matrix")) {
            hasMatrixInAnimation = true;
            guiAnimation.setRunning(true);
            // Both tables must hold a "matrix" entry here, because the source matrix is read
            // without a presence check.
            final CLEntity fromMatrix = (CLEntity) animationSource
                    .get("matrix");
            final CLEntity toMatrix = (CLEntity) animationEnd.get("matrix");
            final float[] startMatrix = Utils.getMatrixFormClEntity(fromMatrix);
            final float[] endMatrix = Utils.getMatrixFormClEntity(toMatrix);
            final SkewTransformAnimation anim = new SkewTransformAnimation();
            anim.setMatrices(startMatrix, endMatrix);
            // The pivot is the centre of the display space; the shift halves it, so a width of 201
            // gives a pivot x of 100.
            anim.setPivot((float) (width >> 1), (float) (height >> 1));
            anim.setRepeatCount(guiAnimation.getLoopCount());
            anim.setInterpolator(guiAnimation.getInterpolator());
            anim.setDuration((long) (1000 * durationInSec));
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            animationSet.addAnimation(anim);
        }
        {
            // Alpha is animated only when both ends lie in [0, 1]; for example source 0.2 and end
            // 1.5 adds no alpha animation.
            if (animationEnd.containsKey("alpha")) {
                startAlpha = getFloat(animationSource, "alpha", startAlpha);
                endAlpha = getFloat(animationEnd, "alpha", endAlpha);
                if ((endAlpha >= 0) && (endAlpha <= 1) && (startAlpha >= 0)
                        && (startAlpha <= 1)) {
                    final StyleValueAnimation alphaAnimation = new StyleValueAnimation(
                            view, element, startAlpha, endAlpha);
                    alphaAnimation.setRepeatCount(guiAnimation.getLoopCount());
                    alphaAnimation.setInterpolator(guiAnimation
                            .getInterpolator());
                    alphaAnimation.setDuration((long) (1000 * durationInSec));
                    animationSet.addAnimation(alphaAnimation);
                    // The target alpha is written to the background style before the animation
                    // plays, so the style already holds the final value.
                    setAlphaStyle(metatable, endAlpha);
                }
            }
        }
        // not use matrix
        if (!hasMatrixInAnimation) {
            // Either key is enough; the missing dimension keeps its current size on both ends, so
            // only the given one changes.
            if (animationEnd.containsKey("width")
                    || animationEnd.containsKey("height")) {
                fromWidthValue = getScaledFloat(animationSource, "width",
                        fromWidthValue);
                toWidthValue = getScaledFloat(animationEnd, "width",
                        toWidthValue);
                fromHeightValue = getScaledFloat(animationSource, "height",
                        fromHeightValue);
                toHeightValue = getScaledFloat(animationEnd, "height",
                        toHeightValue);
                hasSizeInAnimation = true;
                // The SizeAnimation receives the view and changes its size over the run rather
                // than only drawing a transform.
                final SizeAnimation sizeAnimation = new SizeAnimation(view,
                        fromWidthValue, fromHeightValue, toWidthValue,
                        toHeightValue);
                sizeAnimation.setRepeatCount(guiAnimation.getLoopCount());
                sizeAnimation.setDuration((long) (1000 * durationInSec));
                animationSet.addAnimation(sizeAnimation);
            }
            // Either key is enough; the missing coordinate keeps its current display position.
            if (animationEnd.containsKey("x") || animationEnd.containsKey("y")) {
                fromXValue = getScaledFloat(animationSource, "x", fromXValue);
                fromYValue = getScaledFloat(animationSource, "y", fromYValue);
                toXValue = getScaledFloat(animationEnd, "x", toXValue);
                toYValue = getScaledFloat(animationEnd, "y", toYValue);
                // When the size is also animating, a PositionAnimation that works on the view
                // itself is used, so the two layout changes play together.
                if (hasSizeInAnimation) {
                    PositionAnimation positionAnimation = new PositionAnimation(
                            view, fromXValue, fromYValue, toXValue, toYValue);
                    positionAnimation.setRepeatCount(guiAnimation
                            .getLoopCount());
                    positionAnimation.setInterpolator(guiAnimation
                            .getInterpolator());
                    positionAnimation
                            .setDuration((long) (1000 * durationInSec));
                    positionAnimation.setFillAfter(true);
                    animationSet.addAnimation(positionAnimation);
                } else {
                    // Without a size animation, the move is a TranslateAnimation, and it is added
                    // only when the view sits in an AbsoluteLayout.
                    final ViewGroup.LayoutParams params = view
                            .getLayoutParams();
                    if (params instanceof AbsoluteLayout.LayoutParams) {
                        final AbsoluteLayout.LayoutParams pParams = (AbsoluteLayout.LayoutParams) params;
                        guiAnimation.setRunning(true);
                        hasPositionInAnimation = true;
                        // TranslateAnimation works in offsets from the laid-out position; with
                        // params.x = 100, from x = 100 and to x = 250, it runs from 0 to 150.
                        final TranslateAnimation xyAnimation = new TranslateAnimation(
                                fromXValue - pParams.x, toXValue - pParams.x,
                                fromYValue - pParams.y, toYValue - pParams.y);
                        xyAnimation.setRepeatCount(guiAnimation.getLoopCount());
                        xyAnimation
                                .setInterpolator(guiAnimation.getInterpolator());
                        xyAnimation
                                .setDuration((long) (1000 * durationInSec));
                        xyAnimation.setFillAfter(true);
                        animationSet.addAnimation(xyAnimation);
                    }
                }
            }
            // Either key is enough; the missing axis keeps a scale of 1 on both ends.
            if (animationEnd.containsKey("scaleX")
                    || animationEnd.containsKey("scaleY")) {
                hasScaleInAnimation = true;
                fromScaleXValue = getFloat(animationSource, "scaleX",
                        fromScaleXValue);
                fromScaleYValue = getFloat(animationSource, "scaleY",
                        fromScaleYValue);
                toScaleXValue = getFloat(animationEnd, "scaleX", toScaleXValue);
                toScaleYValue = getFloat(animationEnd, "scaleY", toScaleYValue);
                // Scaling is around the view's own centre (0.5, 0.5 of its size) and only changes
                // how the view is drawn; the completion callback later commits the final scale as
                // a style.
                final ScaleAnimation scaleAnimation = new ScaleAnimation(
                        fromScaleXValue, toScaleXValue, fromScaleYValue,
                        toScaleYValue, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                guiAnimation.setRunning(true);
                scaleAnimation.setRepeatCount(guiAnimation.getLoopCount());
                scaleAnimation.setInterpolator(guiAnimation.getInterpolator());
                scaleAnimation.setDuration((long) (1000 * durationInSec));
                animationSet.addAnimation(scaleAnimation);
            }
            // rotate
            float fromValue = 0;
            float toValue = 0;
            String axis = "x";
            // Rotation is taken only when the source table has both "rotate" and "axis", and the
            // axis comes from the source side.
            if (animationSource.containsKey("rotate")
                    && animationSource.containsKey("axis")) {
                guiAnimation.setRunning(true);
                axis = String.valueOf(animationSource.get("axis"));
                fromValue = getFloat(animationSource, "rotate", fromScaleXValue);
                toValue = getFloat(animationEnd, "rotate", toScaleXValue);
                Animation rotateAnim = null;
                // "z" gives a flat rotation around the centre, "y" a 3D turn around the Y axis,
                // and any other text a 3D turn around the X axis.
                if (axis.equalsIgnoreCase("z")) {
                    rotateAnim = new RotateAnimation(fromValue, toValue,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                } else if (axis.equalsIgnoreCase("y")) {
                    rotateAnim = new Rotate3DAnimation(fromValue, toValue,
                            0.5f, 0.5f, Rotate3DAnimation.Axis.Y);
                } else {
                    rotateAnim = new Rotate3DAnimation(fromValue, toValue,
                            0.5f, 0.5f, Rotate3DAnimation.Axis.X);
                }
                rotateAnim.setRepeatCount(guiAnimation.getLoopCount());
                rotateAnim.setInterpolator(guiAnimation.getInterpolator());
                animationSet.addAnimation(rotateAnim);
            }

        }
        // Up 不用matrix
        // start playing animationSet
        final float finalXValue = toXValue, finalYValue = toYValue, finalScaleXValue = toScaleXValue, finalScalYValue = toScaleYValue;
        // Copies into final locals because the anonymous Runnable below can only capture final
        // variables.
        final boolean hasScale = hasScaleInAnimation, hasPosition = hasPositionInAnimation;
        // Fill-after keeps the end frame shown once the set is done, until the callback commits
        // the real layout or style.
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true);
        animationSet.setDuration((long) (1000 * durationInSec));
        animationSet.setRepeatCount(guiAnimation.getLoopCount());
        animationSet.setInterpolator(guiAnimation.getInterpolator());
        final Layout layout = metatable.getLayout();
        // The callback runs after the set ends, posted through the metatable by playWithCallback.
        playWithCallback(metatable, animationSet, new Runnable() {
            public void run() {
                // For a scale, the view is hidden while view_scale is applied with a UI refresh,
                // then shown again and its filled animation cleared so the scale is not applied
                // twice.
                if (hasScale) {
                    view.setVisibility(View.GONE);
                    layout.setStyleRefreshUI("view_scale", Double
                            .toString(finalScaleXValue), Double
                            .toString(finalScalYValue));
                    view.setVisibility(View.VISIBLE);
                    if (view.getAnimation() != null) {
                        view.clearAnimation();
                    }
                }
                // For a TranslateAnimation move, the final coordinates are written into the
                // AbsoluteLayout params; the transform is then cleared because the layout now
                // holds the position.
                if (hasPosition) {
                    view.setVisibility(View.GONE);
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view
                            .getLayoutParams();
                    params.x = (int) finalXValue;
                    params.y = (int) finalYValue;
                    view.requestLayout();
                    view.setVisibility(View.VISIBLE);
                    if (view.getAnimation() != null) {
                        view.clearAnimation();
                    }
                }
            }
        });

        // view_scale is stored without a refresh before the set starts; the end callback does the
        // refresh that shows it.
        layout.setStyle("view_scale", Double.toString(finalScaleXValue),
                Double.toString(finalScalYValue));
        // metatable.post defers the work, and AnimationStarter then starts the set on the
        // activity's UI thread, where view animations must start.
        metatable.post(new Runnable() {
            public void run() {
                AndroidEMPBuilder.getActivity(metatable.getEMPRender())
                        .runOnUiThread(new AnimationStarter(hasScale, hasPosition, view, animationSet));
            }
        });
    }

    /**
     * Moves the view by (x, y) at once in its AbsoluteLayout params, then animates it from its old
     * place to the new one, so the layout is already correct while the animation plays.
     */
    public static void translate(final LuaMetatable metatable, final double x,
                                 final double y, final double durationInSec) {
        // The view is moved to its target position at once and then
        // animated in from its old position.
        final GUIAnimation guiAnimtion = metatable.getGUIAnimation();
        final View view = metatable.getView();
        String animationTypeName = "EmpXYAnimation";
        if (!checkAnimationReady(metatable, animationTypeName)) {
            return;
        }
        // A second check refuses to start while a TranslateAnimation on this view is still
        // running.
        final Animation lastAnimtion = view.getAnimation();
        if (lastAnimtion != null
                && (lastAnimtion instanceof TranslateAnimation)
                && !lastAnimtion.hasEnded()) {
            return;
        }
        // Offsets are converted to screen units and cut to ints first, because layout params hold
        // int pixels.
        final int dx = Utils.defaultToScreen((int) x);
        final int dy = Utils.defaultToScreen((int) y);
        // The animation starts at minus the offset and ends at zero; with dx = 30 pixels, params.x
        // grows by 30 and the view is first drawn 30 pixels to the left, where it was.
        final TranslateAnimation animation = new TranslateAnimation(-dx, 0f,
                -dy, 0f);
        animation.setRepeatCount(guiAnimtion.getLoopCount());
        animation.setInterpolator(guiAnimtion.getInterpolator());
        animation.setDuration((long) (1000 * durationInSec));
        animation.setFillAfter(true);
        playWithCallback(metatable, animation, null);
        // The layout change and the start are posted together, so the jump and the reverse offset
        // begin in the same pass.
        metatable.post(new Runnable() {
            public void run() {
                view.setVisibility(View.GONE);
                // The view's layout params must be AbsoluteLayout.LayoutParams, or this cast
                // throws ClassCastException.
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view
                        .getLayoutParams();
                params.x += dx;
                params.y += dy;
                view.requestLayout();
                view.setVisibility(View.VISIBLE);
                view.startAnimation(animation);
            }
        });
    }

    /**
     * A horizontal move only; it passes 0 for y.
     */
    public static void translateX(final LuaMetatable metatable,
            final double x, final double durationInSec) {
        translate(metatable, x, 0, durationInSec);
    }

    /**
     * A vertical move only; it passes 0 for x.
     */
    public static void translateY(final LuaMetatable metatable,
            final double y, final double durationInSec) {
        translate(metatable, 0, y, durationInSec);
    }

    /**
     * Scales the view by x and y around its centre and stores the result in the view_scale style,
     * so the scale stays after the animation ends.
     */
    public static void scale(final LuaMetatable metatable, final double x,
                             final double y, final double durationInSec) {
        // Enlarging applies the new view_scale style first and animates up to
        // it; shrinking animates first and applies the style at the end.
        final GUIAnimation guiAnimtion = metatable.getGUIAnimation();
        final View view = metatable.getView();
        final Layout layout = metatable.getLayout();
        String animationTypeName = "ScaleAnimation";
        if (!checkAnimationReady(metatable, animationTypeName)) {
            return;
        }
        // The enlarge path is taken only when neither factor is below 1; a mixed request such as x
        // = 2, y = 0.5 takes the shrink path.
        if (!(y < 1) && !(x < 1)) {
            // Starting at 1/x of the new scale makes the first frame match the old size; for x =
            // 2, the style doubles the view and the animation runs from 0.5 to 1 of that.
            final ScaleAnimation animation = new ScaleAnimation((float) (1 / x), 1f,
                    (float) (1 / y), 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration((long) (1000 * durationInSec));
            animation.setFillAfter(true);
            animation.setRepeatCount(guiAnimtion.getLoopCount());
            animation.setInterpolator(guiAnimtion.getInterpolator());
            playWithCallback(metatable, animation, null);
            // The style is stored now; the posted runnable refreshes it and starts the animation
            // in one step, so the bigger view never shows without the reducing transform.
            layout.setStyle("view_scale", Double.toString(x), Double
                    .toString(y));
            // Hiding the view while view_scale is refreshed hides the change in size before the
            // animation takes over.
            metatable.post(new Runnable() {
                public void run() {
                    if (view.getAnimation() != null) {
                        view.clearAnimation();
                    }
                    view.setVisibility(View.INVISIBLE);
                    layout.setStyleRefreshUI("view_scale", Double
                            .toString(x), Double.toString(y));
                    view.setVisibility(View.VISIBLE);
                    view.startAnimation(animation);
                }
            });
            return;
        }
        // The shrink path runs from the current size (1) down to x and y; for x = 0.5 the view is
        // drawn at half size by the end.
        final ScaleAnimation animation = new ScaleAnimation(1f, (float) x, 1f,
                (float) y, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration((long) (1000 * durationInSec));
        animation.setFillAfter(true);
        animation.setRepeatCount(guiAnimtion.getLoopCount());
        animation.setInterpolator(guiAnimtion.getInterpolator());
        // setRunning(true) means the end listener in playWithCallback will not clear the animation
        // itself; this path's own callback clears it.
        guiAnimtion.setRunning(true);
        layout.setStyle("view_scale", Double.toString(x),
                Double.toString(y));
        // Once the animation ends, the callback drops the filled transform and refreshes
        // view_scale, so the layout holds the final size.
        playWithCallback(metatable, animation, new Runnable() {
            public void run() {
                if (view.getAnimation() != null) {
                    view.clearAnimation();
                }
                view.setVisibility(View.INVISIBLE);
                layout.setStyleRefreshUI("view_scale", Double.toString(x),
                        Double.toString(y));
                view.setVisibility(View.VISIBLE);
            }
        });
        // Any earlier animation on the view is cleared before the new one starts, so the two
        // transforms do not stack.
        metatable.post(new Runnable() {
            public void run() {
                if (view.getAnimation() != null) {
                    view.clearAnimation();
                }
                view.startAnimation(animation);
            }
        });
    }

    /**
     * Horizontal scale only; it passes 1 for y.
     */
    public static void scaleX(LuaMetatable metatable, double x,
            double durationInSec) {
        scale(metatable, x, 1, durationInSec);
    }

    /**
     * Vertical scale only; it passes 1 for x.
     */
    public static void scaleY(LuaMetatable metatable, double y,
            double durationInSec) {
        scale(metatable, 1, y, durationInSec);
    }

    /**
     * Fades the view from the last alpha set here to the given alpha, and keeps the target in the
     * background style and in GUIAnimation for the next call.
     */
    public static void alpha(final LuaMetatable metatable, final double alpha,
                             final double durationInSec) {
        final GUIAnimation guiAnimation = metatable.getGUIAnimation();
        final View view = metatable.getView();
        final String AnimaationTypeName = "AlphaAnimation";
        if (!checkAnimationReady(metatable, AnimaationTypeName)) {
            return;
        }
        // Values outside [0, 1] are ignored without logging.
        if (alpha < 0 || alpha > 1) {
            return;
        }
        guiAnimation.setRunning(true);
        // The previous target alpha is kept in the GUIAnimation's scaleX slot, so the fade starts
        // from where the last fade ended.
        final float fromAlpha = guiAnimation.getScaleX();
        final float toAlpha = (float) alpha;
        final AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration((long) (1000 * durationInSec));
        animation.setFillAfter(true);
        animation.setRepeatCount(guiAnimation.getLoopCount());
        animation.setInterpolator(guiAnimation.getInterpolator());
        playWithCallback(metatable, animation, null);
        // The background style receives the final alpha before the animation runs.
        setAlphaStyle(metatable, toAlpha);
        metatable.post(new Runnable() {
            public void run() {
                view.startAnimation(animation);
            }
        });
        // The new alpha is stored right away, not when the animation ends, so a second call starts
        // from this target.
        guiAnimation.setScaleX(toAlpha);
    }

    /**
     * Rotates the view by the given degrees around its centre and adds them to a running total for
     * the chosen axis. "z" is a flat rotation, "y" a 3D turn around Y, and any other type a 3D
     * turn around X.
     */
    public static void rotate(final LuaMetatable metatable,
                              final double degrees, final String type, final double durationInSec) {
        final GUIAnimation guiAnimation = metatable.getGUIAnimation();
        final View view = metatable.getView();
        if (!checkAnimationReady(metatable, "Rotate3dAnimation")) {
            return;
        }
        // Refuses to start while a 2D or 3D rotation on this view is still running.
        final Animation lastAnimation = view.getAnimation();
        if (lastAnimation != null
                && (lastAnimation instanceof RotateAnimation || lastAnimation instanceof Rotate3DAnimation)
                && !lastAnimation.hasEnded()) {
            return;
        }
        guiAnimation.setRunning(true);
        // The running totals for the X and Y axes are kept in the GUIAnimation's translateX and
        // translateY slots, and the Z total in its rotation.
        final float x = guiAnimation.getTranslateX(), y = guiAnimation
                .getTranslateY(), z = (float) guiAnimation.getRotation();
        if (type.equalsIgnoreCase("z")) {
            // Degrees add up across calls; with a Z total of 30 and degrees 45, the animation runs
            // from 30 to 75 and 75 is stored.
            final float endZ = (float) (z + degrees);
            guiAnimation.setRotation(endZ);
            final RotateAnimation animation = new RotateAnimation(z, endZ,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            guiAnimation.setListener(Rotate3DAnimation.Axis.Z);
            // The duration is cut to an int of milliseconds; 1.5 s gives 1500.
            animation.setDuration((int) (durationInSec * 1000));
            animation.setRepeatCount(guiAnimation.getLoopCount());
            animation.setInterpolator(guiAnimation.getInterpolator());
            playWithCallback(metatable, animation, null);
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            metatable.post(new Runnable() {
                public void run() {
                    view.startAnimation(animation);
                }
            });
            return;
        }
        // The Y total is read and written through the translateY slot, just as the X branch uses
        // translateX.
        if (type.equalsIgnoreCase("y")) {
            final float endY = (float) (y + degrees);
            guiAnimation.setTranslateY(endY);
            final Rotate3DAnimation animation = new Rotate3DAnimation(y, endY, .5f,
                    .5f, Rotate3DAnimation.Axis.Y);
            guiAnimation.setListener(Rotate3DAnimation.Axis.Y);
            animation.setDuration((int) (durationInSec * 1000));
            animation.setRepeatCount(guiAnimation.getLoopCount());
            animation.setInterpolator(guiAnimation.getInterpolator());
            playWithCallback(metatable, animation, null);
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            metatable.post(new Runnable() {
                public void run() {
                    view.startAnimation(animation);
                }
            });
            return;
        }
        // Any type other than "z" or "y", matched without case, comes here and rotates around X.
        final float endX = (float) (x + degrees);
        guiAnimation.setTranslateX(endX);
        final Rotate3DAnimation animation = new Rotate3DAnimation(x, endX, .5f,
                .5f, Rotate3DAnimation.Axis.X);
        guiAnimation.setListener(Rotate3DAnimation.Axis.X);
        animation.setDuration((int) (durationInSec * 1000));
        animation.setRepeatCount(guiAnimation.getLoopCount());
        animation.setInterpolator(guiAnimation.getInterpolator());
        playWithCallback(metatable, animation, null);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        metatable.post(new Runnable() {
            public void run() {
                view.startAnimation(animation);
            }
        });
    }

    /**
     * Animates a skew by adding skewX and skewY to running totals, around the view's current
     * centre.
     */
    public static void skew(final LuaMetatable metatable, final double skewX,
                            final double skewY, final double durationInSec) {
        final GUIAnimation guiAnimation = metatable.getGUIAnimation();
        final View view = metatable.getView();
        final String animationTypeName = "SkewAnimation";
        if (!checkAnimationReady(metatable, animationTypeName)) {
            return;
        }
        guiAnimation.setRunning(true);
        // The skew totals are kept in the GUIAnimation's pivotX and pivotY slots; with 10 stored
        // and skewX 5, the animation runs 10 to 15 and 15 is stored.
        final float fromX = guiAnimation.getPivotX(), toX = (float) (fromX + skewX);
        guiAnimation.setPivotX(toX);
        final float fromY = guiAnimation.getPivotY(), toY = (float) (fromY + skewY);
        guiAnimation.setPivotY(toY);
        final SkewTransformAnimation animation = new SkewTransformAnimation();
        animation.setSkew(fromX, toX, fromY, toY);
        // The pivot is the centre of the view's measured size, halved by the shift; a view not yet
        // laid out has size 0 and a pivot of (0, 0).
        animation.setPivot(view.getWidth() >> 1, view.getHeight() >> 1);
        animation.setDuration((long) (durationInSec * 1000));
        animation.setFillAfter(true);
        animation.setRepeatCount(guiAnimation.getLoopCount());
        animation.setInterpolator(guiAnimation.getInterpolator());
        playWithCallback(metatable, animation, null);
        metatable.post(new Runnable() {
            public void run() {
                view.startAnimation(animation);
            }
        });
    }

    /**
     * Skew along X only; it passes 0 for skewY.
     */
    public static void skewX(final LuaMetatable metatable,
            final double skewX, final double durationInSec) {
        skew(metatable, skewX, 0, durationInSec);
    }

    /**
     * Skew along Y only; it passes 0 for skewX.
     */
    public static void skewY(final LuaMetatable metatable,
            final double skewY, final double durationInSec) {
        skew(metatable, 0, skewY, durationInSec);
    }

    /**
     * Animates from the last stored transform matrix to the one given from Lua, around the centre
     * of the display space.
     */
    public static void matrix(final LuaMetatable metatable,
            final CLEntity matrixIn, final int durationInMS) {
        final GUIAnimation guiAnimation = metatable.getGUIAnimation();
        final View view = metatable.getView();
        final String animationTypeName = "SkewAnimation";
        if (!checkAnimationReady(metatable, animationTypeName)) {
            return;
        }
        guiAnimation.setRunning(true);
        // The start is the matrix stored by the previous call, so matrices follow on from one
        // another.
        final float[] from = guiAnimation.getMatrix();
        final float[] to = Utils.getMatrixFormClEntity(matrixIn);
        final SkewTransformAnimation animation = new SkewTransformAnimation();
        animation.setMatrices(from, to);
        // The target is stored before the animation runs, so a later call starts from it even if
        // this one is cut short.
        guiAnimation.setMatrix(to);
        int width = getDisplaySpace2(metatable)[0];
        int height = getDisplaySpace2(metatable)[1];
        animation.setPivot(width / 2, height / 2);
        // Unlike the other entry points, the duration here is already in milliseconds and is
        // passed through unchanged.
        animation.setDuration(durationInMS);
        animation.setFillAfter(true);
        animation.setRepeatCount(guiAnimation.getLoopCount());
        animation.setInterpolator(guiAnimation.getInterpolator());
        playWithCallback(metatable, animation, null);
        metatable.post(new Runnable() {
            public void run() {
                view.startAnimation(animation);
            }
        });
    }

    /**
     * Chooses the interpolator that every later animation built here will use, by position in the
     * easing list: ease-in accelerates, ease-out decelerates, ease-in-out does both, and any other
     * value is linear.
     */
    public static void setCurve(final LuaMetatable metatable, final int curve) {
        Interpolator interpolator = null;
        // curve is used as an array index, so a negative value or one past the end throws
        // ArrayIndexOutOfBoundsException.
        switch (GUIAnimation.Easing.copyValues()[curve]) {
        case EASE_IN:
            interpolator = new AccelerateInterpolator();
            break;
        case EASE_OUT:
            interpolator = new DecelerateInterpolator();
            break;
        case EASE_INOUT:
            interpolator = new AccelerateDecelerateInterpolator();
            break;
        default:
            interpolator = new LinearInterpolator();
            break;
        }
        metatable.getGUIAnimation().setInterpolator(interpolator);
    }

    /**
     * Turns a Lua play count into Android's repeat count, which counts extra plays after the
     * first.
     */
    public static void setRepeatCount(final LuaMetatable metatable,
                                      final int count) {
        final GUIAnimation anime = metatable.getGUIAnimation();
        int countInJava = 0;
        // -1 stays -1, Android's INFINITE value; 0 and other negatives become 0, one play; a
        // positive count n becomes n - 1, so 3 gives 2 repeats and 3 plays in all.
        if ((count <= 0) && (count != -1)) {
            countInJava = 0;
        } else if (count == -1) {
            countInJava = -1;
        } else {
            countInJava = count - 1;
        }
        anime.setLoopCount(countInJava); // loopCount在java中的意义为重复次数
    }

    /**
     * Stores the Lua callback id and start frame; the next playWithCallback reads them and resets
     * the frame, so each setting applies to only one animation.
     */
    public static void setStartListener(final LuaMetatable metatable,
            final int luaId, final int frame) {
        final GUIAnimation guiAnimation = metatable.getGUIAnimation();
        guiAnimation.setLuaId(luaId);
        guiAnimation.setStartFrame(frame);
    }

    /**
     * Stores the Lua callback id and end frame for the next animation; the id is shared with the
     * start listener, so the later setter wins.
     */
    public static void setStopListener(final LuaMetatable metatable,
            final int luaId, final int frame) {
        final GUIAnimation guiAnimation = metatable.getGUIAnimation();
        guiAnimation.setLuaId(luaId);
        guiAnimation.setEndFrame(frame);
    }

    /**
     * Attaches the listener that reports start and end to Lua, and posts the optional callback
     * when the animation ends.
     */
    private static void playWithCallback(final LuaMetatable metatable,
            final Animation animation, final Runnable callback) {
        final GUIAnimation guiAnimation = metatable.getGUIAnimation();
        final View view = metatable.getView();
        // The frames are read into locals and then reset to -1, so this animation keeps its frames
        // while the next one starts without them unless they are set again.
        final int startFrame = guiAnimation.getStartFrame();
        final int endFrame = guiAnimation.getEndFrame();
        guiAnimation.setStartFrame(-1);
        guiAnimation.setEndFrame(-1);
        // setAnimationListener replaces any earlier listener on this Animation object, so it is
        // called once per new animation.
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {
                guiAnimation.callLuaCallback(startFrame);
            }

            public void onAnimationRepeat(Animation arg0) {

            }

            // The callback is posted instead of run here, so layout and style changes happen after
            // the end event has been handled.
            public void onAnimationEnd(Animation arg0) {
                if (callback != null) {
                    metatable.post(callback);
                }
                guiAnimation.callLuaCallback(endFrame);
                // When the running flag is false, the filled animation is cleared so the view
                // stops drawing its end frame.
                if (!guiAnimation.isRunning()) {
                    view.clearAnimation();
                }
            }
        });
    }

    /**
     * Writes the alpha as "animation-alpha" into the element's background style; without a BgStyle
     * the call does nothing.
     */
    private static void setAlphaStyle(final LuaMetatable metatable,
            final float alpha) {
        BgStyle bgStyle = (BgStyle) metatable.getLayout().findStyle(
                BgStyle.class);
        if (bgStyle != null) {
            bgStyle.baleStyle("animation-alpha", alpha);
        }
    }
}
