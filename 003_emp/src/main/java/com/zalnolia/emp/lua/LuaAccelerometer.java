/*
 * Periodically sends orientation readings to one Lua callback. All state is static, so only one
 * listener exists at a time. setListener stores the Lua state and callback id, then restarts a
 * timer. The timer calls the callback every interval milliseconds with a table of the three
 * OrientationSensor values. stopAccelerometer cancels the timer, disposes the callback and stops
 * the sensor.
 */
package com.zalnolia.emp.lua;

import com.zalnolia.emp.OrientationSensor;
import com.zalnolia.emp.lua.java.CLEntity;

import java.util.Timer;
import java.util.TimerTask;

public class LuaAccelerometer {

    private static Timer timer = null;
    /**
     * The timer period in milliseconds. It changes the schedule only when the timer is restarted.
     */
    private static int interval = 1000;
    private static int callbackId = 0;
    private static EMPLua luaState = null;

    public static void startAccelerometer() {

        OrientationSensor.getInstance().start();
    }

    public static void stopAccelerometer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Callback id 0 means no listener has been set.
        if (callbackId > 0 && luaState != null) {
            luaState.disposeCallback(callbackId);
        }

        OrientationSensor.getInstance().stop();
    }

    public static void setAccelerometerInterval(int luaId, int userinterval) {
        luaState = EMPLuaFactory.getEMPLua(luaId);
        // A running timer is restarted only when the interval actually changes. Otherwise the
        // value is stored for the next restart.
        if (timer != null && interval != userinterval) {
            interval = userinterval;
            restartTimer();
        } else {
            interval = userinterval;
        }
    }

    public static void setListener(int luaId, int userCallbackId) {
        luaState = EMPLuaFactory.getEMPLua(luaId);
        // The previous callback is disposed before being replaced, which frees its Lua reference.
        if (callbackId > 0) {
            luaState.disposeCallback(callbackId);
        }
        callbackId = userCallbackId;
        restartTimer();
    }

    private static void restartTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        // The first run is immediate and later runs repeat every interval milliseconds. Each tick
        // builds a fresh table from the current static sensor values and calls whichever state and
        // id are current at that moment.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                CLEntity enti = new CLEntity();
                enti.put("accelerometerX",
                        new Float(OrientationSensor.orientationX));
                enti.put("accelerometerY",
                        new Float(OrientationSensor.orientationY));
                enti.put("accelerometerZ",
                        new Float(OrientationSensor.orientationZ));
                LuaAccelerometer.getLuaState().callback(getCallbackId(), enti);
            }
        }, 0, interval);
    }

    public static int getCallbackId() {
        return callbackId;
    }

    public static EMPLua getLuaState() {
        return luaState;
    }

}
