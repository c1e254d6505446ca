/*
 * Registers the device with a push client and reports the push token to the server. register
 * builds an id from the device id, the build device name and the package name, marks the registrar
 * registered, and hands the id to a new PushClient. uploadToken, once registered, posts the static
 * token and app name to the server's /ebank/push path on the render's thread pool. unregister
 * drops the client and shuts PushClient down. All state is static, so register must run before
 * uploadToken, which uses the render that register stored.
 */
package com.zalnolia.emp;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.net.NetRequest;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

public class PushRegistrar {

    /**
     * Set from outside this class. uploadToken passes it to String.concat, so a null token throws
     * NullPointerException there.
     */
    public static String token;
    private static boolean registered = false;
    private static EMPRender render;

    public static void register(EMPRender argRender) {
        try {
            render = argRender;

            Context context = AndroidEMPBuilder.mContext;

            pushClient = new PushClient(context);
            pushClient.setIcon(Utils.getResourcesId(context, "icon", "drawable"));

            Activity activity = AndroidEMPBuilder.getActivity(argRender);
            // getDeviceId needs phone-state permission; a SecurityException or any other failure
            // is caught below and only logged.
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String uid = tm.getDeviceId();
            String phoneType = Build.DEVICE;
            String packageName = activity.getPackageName();
            // Null parts are replaced so that concat never receives null. Example: device id 123,
            // device generic and package com.x give the id 123genericcom.x.
            if (uid == null) {
                uid = "";
            }
            if (phoneType == null) {
                phoneType = "";
            }
            if (packageName == null) {
                packageName = "com.zalnolia.emp";
            }
            uid = uid.concat(phoneType).concat(packageName);

            // The flag is set before pushClient.register runs, so it stays true even if that call
            // throws.
            registered = true;
            pushClient.register(uid, "123123");

            Utils.printLog("push", uid);
        } catch (Exception e) {
            Utils.printException(e);
        }
    }

    public static void unregister() {
        try {
            PushRegistrar.pushClient = null;
            PushClient.shutdown();
        } catch (Exception e) {
            Utils.printException(e);
        }
    }

    private static PushClient pushClient = null;

    public static void uploadToken() {
        if (!registered) {
            return;
        }

        EMPConfig config = EMPConfig.newInstance();
        // When tracking is on, the tracking tool is also given the token.
        if (config.isTrack() && config.getEMPTrackTool() != null) {
            config.getEMPTrackTool().setPushToken(token);
        }

        // The app name is sent under both the app and client parameters.
        final String url = config.getServerUri().concat("/ebank/push");
        final String body = "token=".concat(token).concat("&os=android").concat("&app=").concat(config.getAppName())
                .concat("&client=").concat(config.getAppName());

        // The POST runs as a task on the render's pool. Success and failure only clear the request
        // reference, and the response is not read.
        render.runTask(new EMPThreadPool.Task(0) {

            NetRequest netRequest = null;

            @Override
            public void doRun() throws Exception {

                if (url == null) {
                    throw new Exception("网络请求输入的url地址为空");
                } else {
                    // 创建一个网络请求
                    netRequest = new NetRequest();
                    NetRequest.post(netRequest, url, body, null, this);
                }
            }

            @Override
            public void onSuccess() {
                netRequest = null;
            }

            @Override
            public void onFailure() {
                netRequest = null;
            }
        });
    }
}
