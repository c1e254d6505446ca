/*
 * Connects Lua gesture listeners to rendered elements. Scale, drag, swipe, tap and long-tap each
 * register a positive Lua listener id with the element's GUI gesture object under its own numeric
 * code. Rotation works differently: it defers work through element.post that stores a
 * PinchRotateTouchListener in the DOM element's user data and makes sure a TouchHandler is
 * installed as the view's touch listener. Only setRotationListener resolves a Lua state from
 * index. angleBetween exposes the angle calculation.
 */
package com.zalnolia.emp.lua;

import android.content.pm.PackageManager;
import android.view.View;

import com.zalnolia.emp.PinchRotateTouchListener;
import com.zalnolia.emp.TouchHandler;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

public class LuaGesture
{
    /**
     * <p> 设置图形双指缩放监听 </p>
     */
    public static void setScaleListener(final LuaMetatable element, int index, int listener)
    {
        // Null elements and non-positive listener ids are ignored, here and in the other register
        // methods except rotation, which checks only the element.
        if (null == element || listener <= 0)
        {
            return;
        }

        element.getGUIGesture().registerCallback(1, listener);
    }

    /**
     * <p> 设置图形点击拖动监听 </p>
     */
    public static void setDragListener(final LuaMetatable element, int index, int listener)
    {
        if (null == element || listener <= 0)
        {
            return;
        }

        element.getGUIGesture().registerCallback(2, listener);
    }

    /**
     * <p> 设置图形快速滑动监听 </p>
     */
    public static void setSwipeListener(final LuaMetatable element, int index, int listener)
    {
        if (null == element || listener <= 0)
        {
            return;
        }
        element.getGUIGesture().registerCallback(4, listener);
    }

    /**
     * <p> 设置图形双指捏合转动监听 </p>
     */
    public static void setRotationListener(final LuaMetatable element, final int index, final int listener)
    {
        if (null == element)
        {
            return;
        }

        // On a device that has neither multitouch feature, the view is still enabled and made
        // long-clickable, but no rotation listener is stored.
        element.post(new Runnable()
        {
            public void run()
            {
                EMPLua lua = EMPLuaFactory.getEMPLua(index);
                View view = element.getView();
                view.setEnabled(true);
                view.setLongClickable(true);
                PackageManager pm = view.getContext().getPackageManager();
                if (!(pm.hasSystemFeature("android.hardware.touchscreen.multitouch.distinct") || pm.hasSystemFeature("android.hardware.touchscreen.multitouch")))
                {
                    return;
                }
                PinchRotateTouchListener gestureRotate = new PinchRotateTouchListener(element, listener, lua);
                Element element0 = element.getElement();
                // Replaces any earlier rotation listener on this element, so the latest call wins.
                element0.setUserData("gesturerotate", gestureRotate, null);
                EMPRender render = element.getEMPRender();
                TouchHandler touchHandler = (TouchHandler) element0.getUserData("toucheventlistener");
                // An existing TouchHandler is reused, so calling this again does not replace the
                // view's touch listener.
                if (null == touchHandler)
                {
                    touchHandler = new TouchHandler(render, element0, view);
                    element0.setUserData("toucheventlistener", touchHandler, null);
                    view.setOnTouchListener(touchHandler);
                }
            }
        });
    }

    /**
     * 计算点相对起点的角度（弧度），由于四个象限的不同，转换方式也不同
     *
     * @param diffX
     *            点的X坐标
     * @param diffY
     *            点的Y坐标
     * @param startX
     *            起点的X坐标
     * @param startY
     *            起点的Y坐标
     * @return 弧度值
     */
    private static double computeAngle(float diffX, float diffY, float startX, float startY)
    {
        // Measures from the start point. Screen y grows downward, so y is negated to make angles
        // counter-clockwise, and the result falls in (-π, π].
        double result = 0.0D;
        float x = diffX - startX;
        float y = diffY - startY;

        y = -y;

        // When x is zero this division gives an infinity or NaN, but that branch never uses k.
        double k = y / x;
        // 计算k值
        // 在第一象限和第四象限
        if (x > 0)
        {
            result = Math.atan(k);
        }
        // 在第二象限和第三象限
        else if (x < 0)
        {
            // Worked example: start (0,0) and point (-10,-10) give x=-10, y=10 and k=-1, so the
            // result is -π/4+π=3π/4. Point (-10,10) gives x=-10, y=-10 and k=1, so π/4-π=-3π/4.
            // Point (10,-10) gives π/4 from the first branch.
            if (y >= 0)
            {
                // 在第二象限
                result = Math.atan(k) + Math.PI;
            }
            else
            {
                result = Math.atan(k) - Math.PI;
            }
        }
        // 计算差值向量在Y轴上的情况
        else if (y > 0)
        {
            result = Math.PI / 2;
        }
        else
        {
            // Reached when x is zero and y is at most zero, so a point equal to the start also
            // yields -π/2.
            result = -Math.PI / 2;
        }
        return result;
    }

    /**
     * <p> 给节点设置点击事件回调 </p>
     */
    public static void setTapListener(final LuaMetatable element, int index, int listener)
    {
        if (null == element || listener <= 0)
        {
            return;
        }

        element.getGUIGesture().registerCallback(16, listener);

    }

    /**
     * <p> 给节点设置长按监听 </p>
     */
    public static void setLongTapListener(final LuaMetatable element, int index, int listener)
    {
        // Consuming the long click (returning true) keeps the view from handling it further. The
        // same listener is then applied recursively to each direct child with a non-empty onClick
        // property; a child without one is skipped together with its whole subtree.
        if (null == element || listener <= 0)
        {
            return;
        }
        element.getGUIGesture().registerCallback(32, listener);
        element.getView().setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                return true;
            }
        });

        LuaMetatable[] children = element.getChildren();
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                LuaMetatable layoutChild = children[i];
                if (!Utils.isEmpty(layoutChild.getPropertyByName("onClick")))
                {
                    setLongTapListener(layoutChild, index, listener);
                }
            }
        }
    }

    public static double angleBetween(float x, float y, float startX, float startY)
    {
        return computeAngle(x, y, startX, startY);
    }
}
