/*
 * Forwards device location to a Lua listener. startUpdateLocation binds this instance to a Lua
 * state and its render, then queues a GUI task that creates one EMPGPS on first use and starts it
 * with a GpsLocationCallback wrapping this instance. dispatchLocationOf sends the static
 * coordinates to the listener set through setListener. stopUpdateLocation and dispose stop the GPS
 * and release the listener through the same GUI queue. They, and setListener when replacing a
 * listener, use the lua field, so startUpdateLocation must come first.
 */
package com.zalnolia.emp.lua;

import android.content.Context;

import com.zalnolia.emp.GpsLocationCallback;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.device.gps.EMPGPS;
import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

public class LuaGPS
{
    /**
     * Static, so all instances share one pair of coordinates.
     */
    public static double mLatitude = 0.0;
    public static double mLongitude = 0.0;
    private EMPLua lua = null;
    private EMPRender render = null;
    /**
     * Zero means no listener is registered, and dispatchLocation then sends nothing.
     */
    private int listenerId = 0;
    private EMPGPS gps = null;

    public void startUpdateLocation(int index)
    {
        lua = EMPLuaFactory.getEMPLua(index);
        render = lua.getEMPRender();
        startGps(); 
    }

    private void startGps()
    {
        GUIFactory guiFactory = render.getGUIFactory();
        if(guiFactory == null)
        {
            return;
        }
        guiFactory.addGUITask(new Runnable()
        {

            public void run()
            {
                if (getGps(LuaGPS.this) == null)
                {
                    setGps(LuaGPS.this, new EMPGPS());
                }
                Context context = AndroidEMPBuilder.mContext;
                getGps(LuaGPS.this).startLocation(context, new GpsLocationCallback(LuaGPS.this));
            }
        });
    }

    // 将当前经纬度回调给 Lua 监听
    private void dispatchLocation()
    {
        // Calls back without disposing, so the same listener can receive every update.
        if (listenerId != 0)
        {
            CLEntity realParams = new CLEntity();
            realParams.put("latitude", mLatitude);
            realParams.put("longitude", mLongitude);
            lua.callback(listenerId, realParams);
        }
    }

    /**
     * A null GUI factory means nothing is stopped. If the start task has not run yet, gps is still
     * null; the resulting exception is caught and logged.
     */
    public void stopUpdateLocation()
    {
        GUIFactory guiFactory = lua.getEMPRender().getGUIFactory();
        if(guiFactory != null)
        {
            guiFactory.addGUITask(new Runnable()
            {

                public void run()
                {
                    try
                    {
                        getGps(LuaGPS.this).stopLocation();
                        if (getListenerId(LuaGPS.this) > 0)
                        {
                            getLua(LuaGPS.this).disposeCallback(getListenerId(LuaGPS.this));
                        }
                    }
                    catch (Exception e)
                    {
                        Utils.printException(e);
                    }
                }
            });
        }
    }

    public void dispose()
    {
        stopUpdateLocation();
    }

    /**
     * Disposes the previous listener before storing the new one, so at most one Lua callback is
     * held.
     */
    public void setListener(int pointer)
    {
        if (listenerId > 0)
        {
            lua.disposeCallback(listenerId);
        }
        listenerId = pointer;
    }

    /**
     * These static accessors let the anonymous GUI tasks and the location callback reach the
     * private fields.
     */
    public static EMPGPS getGps(LuaGPS luaGps)
    {
        return luaGps.gps;
    }

    public static EMPGPS setGps(LuaGPS luaGps, EMPGPS gps)
    {
        luaGps.gps = gps;
        return gps;
    }

    public static void dispatchLocationOf(LuaGPS gpsDelegate)
    {
        gpsDelegate.dispatchLocation();
    }
    
    public static int getListenerId(LuaGPS luaGps)
    {
        return luaGps.listenerId;
    }

    public static EMPLua getLua(LuaGPS luaGps)
    {
        return luaGps.lua;
    }
}
