/*
 * Holds the parameters of one animation, together with the Lua metatable that represents it to
 * scripts. The parameters are a frame range, loop count, interpolator, translation, rotation,
 * scale, alpha, pivot and a 3x3 matrix. Fields start at identity values, with scale and alpha 1,
 * offsets 0 and the identity matrix, and are changed through setters. callLuaCallback reports back
 * to Lua by queuing a task on the render's Lua queue.
 */
package com.zalnolia.emp.gui.animation.animationrela;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zalnolia.emp.Rotate3DAnimation;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.lua.EMPLuaFactory;
import com.zalnolia.emp.lua.LuaMetatable;
import com.zalnolia.emp.render.InstructTask;

import java.util.HashMap;

public class GUIAnimation {

    /**
     * Passed back to the Lua callback, so the script receives this animation's own object.
     */
    private LuaMetatable luaMetatable = null;
    private boolean isRunning = false;
    /**
     * -1 means no Lua state is bound; callLuaCallback does nothing until setLuaId supplies an id.
     */
    private int luaId = -1;

    /**
     * Both frame bounds stay -1 until set.
     */
    private int startFrame = -1;
    private int endFrame = -1;

    /**
     * 迭代次数
     */
    private int loopCount = 0;

    private Interpolator interpolator = null;

    private float translateX = 0;
    private float translateY = 0;

    private float rotation = 0;
    private Rotate3DAnimation.Axis listener;

    private float scaleX = 1F;
    private float scaleY = 1F;

    private float alpha = 1F;
    /**
     * 旋转轴的X
     */
    private float pivotX = 0;
    /**
     * 旋转轴的Y
     */
    private float pivotY = 0;

    /**
     * 3x3 矩阵
     */
    private float[] matrix = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};

    private HashMap attributes = null;
    private HashMap values = null;

    public GUIAnimation(LuaMetatable luaMetatable){
        this.luaMetatable = luaMetatable;
    }


    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    /**
     * Runs only when neither luaId nor callbackId is -1. The callback is not run immediately; it
     * is queued on the EMPRender of the EMPLua found for luaId.
     */
    public void callLuaCallback(final int callbackId) {
        if (luaId != -1 && callbackId != -1) {
            final EMPLua lua = EMPLuaFactory.getEMPLua(luaId);
            lua.getEMPRender().addLuaQueueTask(new InstructTask(null) {
                // Ignores its data argument, passes callbackId and this animation's metatable to
                // lua.callback, and returns null.
                public String invokeCallback(String data) {
                    lua.callback(callbackId, luaMetatable);
                    return null;
                }

                @Override
                public Object execute(Object arg0) {
                    return invokeCallback((String) arg0);
                }
            });
        }
    }

    public void setLuaId(int luaId) {
        this.luaId = luaId;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    public float getTranslateX() {
        return translateX;
    }

    public void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public void setTranslateY(float translateY) {
        this.translateY = translateY;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setListener(Rotate3DAnimation.Axis axis) {
        this.listener = axis;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    /**
     * Returns the stored array itself, so a caller's changes alter this animation's matrix;
     * setMatrix likewise keeps the caller's array rather than a copy.
     */
    public float[] getMatrix() {
        return matrix;
    }

    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }


    public void setAttributes(HashMap attributes) {
        this.attributes = attributes;
    }

    public void setValues(HashMap values) {
        this.values = values;
    }

    public HashMap getAttributes() {
        return attributes;
    }

    public HashMap getValues() {
        return values;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public int getLoopCount() {
        return loopCount;
    }

    /**
     * When no interpolator was set, a new LinearInterpolator is created on every call and not
     * stored, so two calls return different objects.
     */
    public Interpolator getInterpolator() {
        return interpolator == null ? new LinearInterpolator() : interpolator;
    }

    public void setInterpolator(Interpolator param) {
        this.interpolator = param;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean p) {
        this.isRunning = p;
    }

    /**
     * Static accessor for the metatable, which has no instance getter.
     */
    public static LuaMetatable getLuaMetatable(GUIAnimation guiAnim) {
        return guiAnim.luaMetatable;
    }

    public enum Easing {
        LINEAR,
        /**
         * 渐进
         */
        EASE_IN,
        /**
         * 渐出
         */
        EASE_OUT,
        EASE_INOUT;

        /**
         * Returns a copy of the constants array, so a caller can reorder or overwrite it without
         * affecting later calls.
         */
        public static Easing[] copyValues() {
            return values().clone();
        }
    }
}
