/*
 * Derives a static AES key and IV from a page body. The output of HMac.SHA1 over the body's bytes
 * is followed by that of Md5Digest.digest, and the combined array feeds both derivations. The
 * results live in public static fields shared by every caller, so a later init call replaces them.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.net.ClientHello;
import com.zalnolia.emp.security.HMac;
import com.zalnolia.emp.tool.Utils;

public class CryptoKeys {
    public static byte[] aesKey;
    public static byte[] aesIv;
    /**
     * Set in the finally block, so it turns true after any call with a non-null body, even when an
     * exception left the key or IV unset; a null body returns before it.
     */
    private static boolean initialized = false;

    public static void init(String htmlBody) {
        if (htmlBody == null) return;
        try {
            // getBytes uses the platform default charset, so the same body yields the same key
            // only when that charset matches.
            byte[] sha1 = HMac.SHA1(htmlBody.getBytes());
            byte[] md5 = Md5Digest.digest(htmlBody.getBytes());
            byte[] input = new byte[sha1.length + md5.length];
            System.arraycopy(sha1, 0, input, 0, sha1.length);
            System.arraycopy(md5, 0, input, sha1.length, md5.length);
            aesKey = deriveAesKey(input);
            aesIv = deriveAesIv(input);
        } catch (Exception e) {
            Utils.printException(e);
        } finally {
            initialized = true;
        }
    }

    private static byte[] deriveAesKey(byte[] input) throws Exception {
        return ClientHello.getAESKey(input);
    }

    // The IV is the last 16 bytes of the input in reverse order.
    private static byte[] deriveAesIv(byte[] input) throws Exception {
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            // iv[0] takes input[n-1] and iv[15] takes input[n-16], so the input needs at least 16
            // bytes or this throws and init logs it.
            iv[i] = input[input.length - 1 - i];
        }
        return iv;
    }

    public static boolean isInitialized() { return initialized; }
}
