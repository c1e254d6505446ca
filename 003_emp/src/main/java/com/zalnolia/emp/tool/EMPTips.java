/*
 * Looks up localized message strings by resource name through one static Context: error,
 * offline-update, dialog, TLS, unsupported-feature and crash prompts. setContext must run before
 * any getter. Until then, and whenever a lookup throws, every getter returns null. Several getters
 * share one resource: the encryption, connection-fail, connect and security getters all return the
 * http_exception text, and getErrHmacVerify returns the http_hmac_verify text.
 */
package com.zalnolia.emp.tool;

import android.content.Context;

public class EMPTips {

    /**
     * Shared by every getter and null until setContext is called; it is held statically for the
     * life of the process.
     */
    private static Context context;

    /**
     * Resolves resName to an id of type "string" through Utils.getResourcesId and reads that text.
     * It returns null when no context is set or when the id lookup or getString throws; the
     * exception is only printed.
     */
    private static String getStringResource(String resName) {

        // Returns null quietly. Without this check the call below would throw inside the try and
        // be printed as an exception.
        if (null == context) {
            return null;
        }

        // Any exception from the id lookup or from getString is caught here, so callers get null
        // rather than a throw.
        try {
            return context.getResources().getString(Utils.getResourcesId(context, resName, "string"));
        } catch (Exception e) {
            Utils.printException(e);
        }

        return null;
    }

    /**
     * Sets context.
     *
     * @param context the context
     */
    public static void setContext(Context context) {
        // Replaces any earlier context, and later lookups use this one.
        EMPTips.context = context;
    }

    public static String getErrEncryptServer01() {
        // Shares the generic http_exception text rather than having a message of its own.
        return getHttpException();
    }

    public static String getErrConnectionFail() {
        return getHttpException();
    }

    public static String getHttpException() {
        return getStringResource("http_exception");
    }

    public static String getHttpCancelException() {
        return getStringResource("http_cancel_exception");
    }

    public static String getHttpConnectException() {
        // Same text as getHttpException, so a connect failure and a generic failure read alike to
        // the user.
        return getHttpException();
    }

    public static String getHttpSecurityException() {
        return getHttpException();
    }

    public static String getErrSystemRes() {
        return getStringResource("err_system_res");
    }

    public static String getHttpHmacVerify() {
        return getStringResource("http_hmac_verify");
    }

    public static String getErrHmacVerify() {
        // Alias of getHttpHmacVerify, so both getters return the same http_hmac_verify string.
        return getHttpHmacVerify();
    }

    public static String getHttpAppUpgrading() {
        return getStringResource("http_app_upgrading");
    }

    public static String getErrGunzipDataFormat() {
        return getStringResource("err_gunzip_data_format");
    }


    public static String getErrGunzipDataMethod() {
        return getStringResource("err_gunzip_data_method");
    }


    public static String getErrGunzipFail() {
        return getStringResource("err_gunzip_fail");
    }

    public static String getOfflinePromptUpdateFinish() {
        return getStringResource("offline_prompt_update_finish");
    }

    public static String getOfflinePromptLatest() {
        return getStringResource("offline_prompt_latest");
    }

    public static String getOfflinePromptServerError() {
        return getStringResource("offline_prompt_server_error");
    }

    public static String getOfflinePromptOptionalStart() {
        return getStringResource("offline_prompt_optional_start");
    }

    public static String getOfflinePromptMustStart() {
        return getStringResource("offline_prompt_must_start");
    }

    public static String getDialogTitleTip() {
        return getStringResource("dialog_title_tip");
    }

    /**
     * Gets dialog button ok.
     *
     * @return the dialog button ok
     */
    public static String getDialogButtonOK() {
        // The resource name is dialog_btn_ok, not dialog_button_ok, so renaming the resource needs
        // this literal changed too.
        return getStringResource("dialog_btn_ok");
    }

    /**
     * Gets dialog button cancel.
     *
     * @return the dialog button cancel
     */
    public static String getDialogButtonCancel() {
        return getStringResource("dialog_btn_cancel");
    }

    public static String getErrorCode() {
        return getStringResource("error_code");
    }

    public static String getTLSVerifyCertificateFail(){
        return getStringResource("tls_verify_certificate_fail");
    }

    public static String getTLSVerifyHMacFail(){
        return getStringResource("tls_verify_hmac_fail");
    }

    public static String getTLSVerifyFinishDataFail(){
        return getStringResource("tls_verify_finish_data_fail");
    }

    public static String getTLSHttpConnectFail(){
        return  getStringResource("tls_http_connect_fail");
    }

    public static String getTLSFail(){
        return  getStringResource("tls_fail");
    }

    /**
     * 单机功能不支持提示语
     */
    public static String getSysFunctionUnsupported() {
        return getStringResource("sys_function_unsupported");
    }

    public static String getSysMailUnsupported(){
        return getStringResource("sys_mail_unsupported");
    }

    public static String getSysSMSUnsupported(){
        return getStringResource("sys_sms_unsupported");
    }

    public static String getSysTelUnsupported(){
        return getStringResource("sys_tel_unsupported");
    }

    public static String getToastCrash(){
        return getStringResource("toast_crash");
    }

    /**
     * Returns the resource as text only; any parsing into a color value is left to the caller.
     */
    public static String getColorCodeStartStandard(){return getStringResource("color_code_start_standard");}

}
