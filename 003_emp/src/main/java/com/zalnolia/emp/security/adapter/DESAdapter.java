/*
 * Wraps string encryption so that callers get either DES from DesCipher or SM4 from SMCipher,
 * depending on EMPConfig's isUseSM flag. In SM mode the text is UTF-8 encoded, encrypted with SM4
 * and a null IV, and returned as Base64. Decryption runs the same steps backwards, so both sides
 * must run in the same mode.
 */
package com.zalnolia.emp.security.adapter;

import com.zalnolia.emp.DesCipher;
import com.zalnolia.emp.security.Base64;
import com.zalnolia.emp.security.sm.SMCipher;
import com.zalnolia.emp.tool.EMPConfig;

import java.io.UnsupportedEncodingException;

/**
 * The <tt>DESAdapter</tt>supply a cipher wrapper for DES or SM4.
 */
public class DESAdapter {

    /**
     * Shared SMCipher singleton used by all three methods.
     */
    private static SMCipher smCipher = SMCipher.getInstance();

    public static String doEncrypt(String content, byte[] pass) throws UnsupportedEncodingException {
        String ret = null;
        if (EMPConfig.newInstance().isUseSM()) {
            /*
             * use sm4 to encrypt the data.
             */

            byte[] bytes = content.getBytes("UTF-8");
            // A null IV makes SMCipher use SM4 in ECB mode with PKCS7 padding, keyed by the first
            // 16 bytes of pass.
            byte[] temp = smCipher.encryptSM4(bytes, pass, null);

            ret = Base64.encode(temp);
        } else {
            /*
             * use default encrypt method.
             */
            ret = DesCipher.encrypt(content, pass);
        }
        return ret;
    }

    public static String doDecrypt(String content, byte[] pass) throws UnsupportedEncodingException {
        String ret = null;
        if (EMPConfig.newInstance().isUseSM()) {
            /*
             * use sm4 to decrypt the data.
             */

            byte[] bytes = Base64.decodeToBytes(content);
            // decryptSM4 returns null when the decoded bytes are not a whole number of 16-byte
            // blocks or carry invalid padding.
            byte[] temp = smCipher.decryptSM4(bytes, pass, null);

            ret = new String(temp, "UTF-8");
        } else {
            /*
             * use default decrypt method.
             */
            ret = DesCipher.decrypt(content, pass);
        }
        return ret;
    }

    // Decrypts without removing padding when SM is disabled.
    public static byte[] doDecryptWithoutPadding(String content, byte[] pass) throws UnsupportedEncodingException {
        // In SM mode SMCipher has already removed the PKCS7 padding, so only the DES branch
        // returns trailing padding bytes. Either way the plaintext comes back as bytes, not as a
        // String.
        byte[] ret = null;
        if (EMPConfig.newInstance().isUseSM()) {
            /*
             * use sm4 to decrypt the data.
             */

            byte[] bytes = Base64.decodeToBytes(content);
            ret = smCipher.decryptSM4(bytes, pass, null);
        } else {
            /*
             * use default decrypt method.
             */
            ret = DesCipher.decryptWithoutPadding(content, pass);
        }
        return ret;
    }
}
