/*
 * Chooses on each call between SM3 and the classic MD5, SHA-1 or HMac routines, according to
 * EMPConfig's isUseSM flag. The MAC methods hand off to SMCipher.hmacSM3 or HMac.encryptHMAC. In
 * SM mode the digest methods MD5 and SHA1 both reduce to SM3, so they return the same 32 bytes for
 * the same input. getSHA1 builds on SHA1 and turns its bytes into a hex string.
 */
package com.zalnolia.emp.security.adapter;

import com.zalnolia.emp.HexUtil;
import com.zalnolia.emp.Md5Digest;
import com.zalnolia.emp.security.Base64;
import com.zalnolia.emp.security.HMac;
import com.zalnolia.emp.security.sm.SMCipher;
import com.zalnolia.emp.tool.EMPConfig;

/**
 * The <tt>HMacAdapter</tt>supply a hmac wrapper for md5,sha1 or SM3.
 */
public final class HMacAdapter {

    /**
     * Used by the MAC methods. The digest methods call SMCipher.getInstance() directly, which
     * returns this same singleton once it exists.
     */
    private static SMCipher smCipher = SMCipher.getInstance();

    /**
     * calculate the Hmac value of the input string, and return the result in string format.
     * When SM is enabled, SM3 HMac is used and the result is Base64 encoded.
     * @param data The input.
     * @param key Hash MAC key.
     * @param fallback Passed to {@link HMac} when SM is disabled.
     * @return Hash MAC value.
     * @throws Exception If the HMac could not be calculated.
     * @see SMCipher#hmacSM3(byte[], byte[]) to get detail SM3 information.
     */
    public static String encryptHMAC(String data, byte[] key, String fallback) throws Exception {
        String result = null;
        if (EMPConfig.newInstance().isUseSM()) {
            /*
             * use SM3 to encrypt the data.
             */
            byte[] encoded = data.getBytes("UTF-8");
            // hmacSM3 returns null if data or key is null. Otherwise it yields 32 bytes before
            // Base64 encoding.
            byte[] temp = smCipher.hmacSM3(encoded, key);
            result = Base64.encode(temp);
        } else {
            /*
             * use default hmac encrypt method.
             */
            result = HMac.encryptHMAC(data, key, fallback);
        }
        return result;
    }

    /**
     * Returns the Hmac value of the input data.
     * When SM is enabled, SM3 HMac is used.
     *
     * @param data     the input data.
     * @param key      the Key for the HMac.
     * @param fallback Passed to {@link HMac} when SM is disabled.
     * @return a byte[] containing the Hmac.
     * @throws Exception If the HMac could not be calculated.
     * @see SMCipher#hmacSM3(byte[], byte[]) to get detail SM3 information.
     */
    public static byte[] encryptHMAC(byte[] data, byte[] key, String fallback) throws Exception {
        byte[] result = null;
        if (EMPConfig.newInstance().isUseSM()) {
            /*
             * use sm3 to encrypt the data.
             */
            result = smCipher.hmacSM3(data, key);
        } else {
            /*
             * use default hmac encrypt method.
             */
            result = HMac.encryptHMAC(data, key, fallback);
        }
        return result;
    }

    /**
     * Md5 digest the input data.
     * When SM is enabled, SM3 is used instead.
     * @param data the input data.
     * @return a byte[] containing the digest, or null on failure.
     * @see SMCipher#hashSM3(byte[])
     */
    public static byte[] MD5(byte[] data) {
        byte[] result = null;
        try {
            if (EMPConfig.newInstance().isUseSM()) {
                /*
                 * use sm3 to encrypt the data.
                 */
                result = SMCipher.getInstance().hashSM3(data);
            } else {
                /*
                 * use default MD5 encrypt method.
                 */
                result = Md5Digest.digest(data);
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * SHA1 digest the input data.
     * When SM is enabled, SM3 is used instead.
     * @param data the input data.
     * @return a byte[] containing the digest, or null on failure.
     * @see SMCipher#hashSM3(byte[])
     */
    public static byte[] SHA1(byte[] data) {
        byte[] result = null;
        try {
            // Same branching as MD5, so in SM mode MD5(x) and SHA1(x) produce identical bytes.
            if (EMPConfig.newInstance().isUseSM()) {
                /*
                 * use sm3 to encrypt the data.
                 */
                result = SMCipher.getInstance().hashSM3(data);
            } else {
                /*
                 * use default SHA1 encrypt method.
                 */
                result = HMac.SHA1(data);
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Sha1 digest the input data.
     * When SM is enabled, SM3 is used instead.
     * @param data the input data.
     * @return a String containing the digest encoded in Hex format.
     * @see SMCipher#hashSM3(byte[])
     */
    public static String getSHA1(byte[] data) {
        String digest = null;
        // A null input returns null without calling SHA1. A null digest from SHA1 after a caught
        // failure also yields null instead of a hex string.
        if (data != null) {
            byte[] result = SHA1(data);
            if (result != null) {
                // The hex string's length follows the digest size, which is 20 bytes for SHA-1 and
                // 32 bytes for SM3.
                digest = HexUtil.toHex(result);
            }
        }
        return digest;
    }
}
