/*
 * Catches crashes process-wide and records them before the process ends. On a crash it sends the
 * stack trace to the editor log, shows a crash toast and reports the exit time to the track tool.
 * It then writes the app version, every Build field and the cause chain to a timestamped file on
 * external storage. After that it passes the throwable to the extra handler, or else to the
 * previous default, and kills the process. getInstance yields one lazily created instance, and
 * init must run with a context before any crash because the toast and the package lookup use it.
 */
package com.zalnolia.emp.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This is a custom exception handler that extends the native
 * UncaughtExceptionHandler support from the Java runtime.
 *
 */
public class EMPUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The default handler that was installed before init replaced it. It is called only when no
     * extra handler is set.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    public static final String TAG = "EMPUncaughtExceptionHandler";     // 调试时用于区分LOG
    private Thread.UncaughtExceptionHandler extraHandler = null;
    /**
     * Set by init and used both for the crash toast and for the package lookup in
     * collectDeviceInfo.
     */
    private Context appContext;
    /**
     * Keys are "versionName", "versionCode" and each Build field name, with string values. Entries
     * persist across calls, so a later collection overwrites entries with the same key.
     */
    private Map deviceInfo = new HashMap();

    /**
     * Date and time format for generating unique file name
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",
            Locale.getDefault());

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EMPUncaughtExceptionHandler instance = null;

    private EMPUncaughtExceptionHandler() {
    }

    public static EMPUncaughtExceptionHandler getInstance() {
        if (instance == null) {
            instance = new EMPUncaughtExceptionHandler();
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {

        // Sent before any other step, so the trace reaches the editor even if the file write or a
        // delegate fails later.
        Utils.sendLogToEditor(EMPEditorHandler.LogType.ERROR, new String[]{Log.getStackTraceString(e)});
        handleException(e);

        // Only one delegate runs: an extra handler set through setExtraHandler takes precedence
        // over the saved default.
        if (null != extraHandler) {
            extraHandler.uncaughtException(thread, e);
        } else if (null != defaultHandler) {
            defaultHandler.uncaughtException(thread, e);
        }

        Utils.printLog(TAG + "-globalException", "exit");

        // Ends the process whatever the delegate did; System.exit(1) follows as a second exit
        // path.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);

    }

    public Thread.UncaughtExceptionHandler getDefaultUncaughtExceptionHandler() {
        return defaultHandler;
    }

    public void init(Context context) {
        appContext = context;
        // Must be read before setDefaultUncaughtExceptionHandler, or the previous handler would be
        // lost and could not be forwarded to.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 设置其他 App 的 handle 用于处理异常
     */
    public final void setExtraHandler(Thread.UncaughtExceptionHandler extraHandler) {

        this.extraHandler = extraHandler;
    }

    /**
     * Returns false only for a null throwable. Device info and the log file are written on the
     * crashing thread, while the crash toast and the exit time go through a new thread that may
     * not finish before the process is killed.
     */
    private boolean handleException(final Throwable ex) {

        // Returns before the toast thread starts or any file is written.
        if (ex == null) {
            return false;
        }

        // Show the crash toast and report the crash time to the track tool on a separate looper
        // thread
        new Thread() {
            public void run() {
                // Looper.prepare lets the toast and the track tool use Handler-based code on this
                // thread; Looper.loop then blocks it until the process dies.
                Looper.prepare();
                Toast.makeText(appContext, EMPTips.getToastCrash(), Toast.LENGTH_LONG).show();

                // Wall-clock milliseconds at the moment the crash was handled, passed unchanged to
                // trackAppExit.
                long appExitTime = new Date().getTime();
                Utils.printLog(TAG + "-handleException", "app crashed at " + appExitTime);
                // Tracking happens only when the config enables it and a track tool is present.
                if (EMPConfig.newInstance().isTrack() && null != EMPConfig.newInstance().getEMPTrackTool()) {
                    EMPConfig.newInstance().getEMPTrackTool().trackAppExit(appExitTime);
                }

                Looper.loop();
            }
        }.start();

        // These run on the crashing thread right after the toast thread starts, without waiting
        // for it.
        collectDeviceInfo(appContext);
        saveCrashLog(ex);

        return true;
    }

    /**
     * Reads versionName (stored as the text "null" when absent) and versionCode from the package
     * info. It then reads every declared field of Build by reflection into deviceInfo.
     */
    public void collectDeviceInfo(Context ctx) {

        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);

            if (pi != null) {
                String versionName = pi.versionName == null ? "null"
                        : pi.versionName;
                String versionCode = pi.versionCode + "";

                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Utils.printException(e);
        }

        // get(null) reads the static fields. A field whose value is null makes toString throw, and
        // the catch skips just that field.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                Utils.printLog(TAG, field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Utils.printException(e);
            }
        }
    }

    private String saveCrashLog(Throwable ex) {

        StringBuffer sb = new StringBuffer();

        // Each deviceInfo entry becomes one "key=value" line before the trace; for example,
        // versionCode 12 yields "versionCode=12".
        for (Object o : deviceInfo.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace already includes the "Caused by" sections, and the loop below then
        // prints each cause again as its own block.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);

        try {

            long timestamp = System.currentTimeMillis();
            String timeStr = dateFormat.format(new Date());
            // Has the form crash-yyyy-MM-dd-HH-mm-ss-<epoch millis>.log, where the millisecond
            // part keeps two crashes within the same second apart.
            String fileName = "crash-" + timeStr + "-" + timestamp + ".log";

            // The file is written only when external storage is mounted; otherwise nothing is
            // written, but the file name is still returned.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                String path = Environment.getExternalStorageDirectory() + "/zalnolia/crash/";
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(path + fileName);
                // getBytes uses the platform default charset.
                fos.write(sb.toString().getBytes());
                fos.close();
            }
            return fileName;
        } catch (Exception e) {
            Utils.printException(e);
        }

        // Reached only when building the name or writing the file throws.
        return null;
    }

}
