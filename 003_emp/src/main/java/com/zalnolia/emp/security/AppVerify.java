/*
 * Loads the AppVerify native library when the class initialises and hashes a file path's bytes
 * natively, returning the hash Base64 encoded. Any failure yields null.
 */
package com.zalnolia.emp.security;

import android.content.Context;

import com.zalnolia.emp.tool.Utils;

/*
 * 通过本地库计算哈希并进行Base64编码
 */
public class AppVerify {
    static {
        try {
            // A load failure is only logged, so a later native call throws. verifyAndEncode
            // catches that and returns null.
            System.loadLibrary("AppVerify");
        } catch (Throwable ue) {
            Utils.printLog("AppVerify", "Load libAppVerify failed");
            Utils.printException(ue);
        }
    }

    private native static byte[] verifyHashByC(byte[] fileName,
            int fileNameLength, Context context);

    public static String verifyAndEncode(byte[] filePath, Context context) {
        try {
            int fileNameLength = filePath.length;
            // The byte length is passed alongside the path; a null hash or encoding ends the call
            // with null.
            byte[] fileHash = verifyHashByC(filePath, fileNameLength, context);
            if (fileHash == null) {
                return null;
            }
            String encodeString = Base64.encode(fileHash);
            if (encodeString == null) {
                return null;
            }
            Utils.printLog("AppVerify", encodeString);
            return encodeString;
        } catch (Throwable t) {
            Utils.printException(t);
        }
        return null;
    }
}
