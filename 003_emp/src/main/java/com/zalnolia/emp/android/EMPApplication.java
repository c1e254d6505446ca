/*
 * Installs the shared uncaught-exception handler when the application starts and exposes its
 * default handler and an extra-handler setter.
 */
package com.zalnolia.emp.android;

import android.app.Application;

import com.zalnolia.emp.tool.EMPUncaughtExceptionHandler;

public class EMPApplication extends Application {
    private EMPUncaughtExceptionHandler uncaughtHandler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Both accessor methods below rely on this field, so they throw NullPointerException if
        // called before onCreate has run.
        uncaughtHandler = EMPUncaughtExceptionHandler.getInstance();
        uncaughtHandler.init(getApplicationContext());
    }

    /**
     * get default uncaughtHandler
     */
    public final Thread.UncaughtExceptionHandler getDefaultUncaughtExceptionHandler(){
        return uncaughtHandler.getDefaultUncaughtExceptionHandler();
    }
    
    /**
     * set extra handler
     * @param handler
     */
    public final void setExtraHandler(Thread.UncaughtExceptionHandler handler){
        uncaughtHandler.setExtraHandler(handler);
    }
}
