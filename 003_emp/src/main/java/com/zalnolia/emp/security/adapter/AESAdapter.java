/*
 * Routes symmetric encryption and decryption to either SM4 through the shared SMCipher instance or
 * AESCipher, choosing by EMPConfig's isUseSM flag on every call. The byte[] overloads pass data
 * straight through. The String overloads UTF-8 encode the text and carry the SM4 ciphertext as
 * Base64. A string encrypted under one setting must therefore be decrypted under the same setting.
 */
package com.zalnolia.emp.security.adapter;

import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.Base64;
import com.zalnolia.emp.security.sm.SMCipher;
import com.zalnolia.emp.tool.EMPConfig;

public final class AESAdapter {

    /**
     * Shared SMCipher singleton, fetched once when the class loads. SM4 work in SMCipher touches
     * none of its stored certificate state, so all four methods can use it.
     */
    private static SMCipher smCipher = SMCipher.getInstance();

    public static byte[] encrypt(byte[] data, byte[] pass, byte[] iv) throws Exception {
        byte[] result = null;
        // The mode is looked up on each call rather than kept in this class.
        if (EMPConfig.newInstance().isUseSM()) {
            /*
             * use sm4 to encrypt the data.
             */
            result = smCipher.encryptSM4(data, pass, iv);

        } else {
            /*
             * use default encrypt method.
             */

            result = AESCipher.encrypt(data, pass, iv);
        }
        return result;
    }

    public static byte[] decrypt(byte[] data, byte[] pass, byte[] iv) throws Exception {
        byte[] result = null;
        if (EMPConfig.newInstance().isUseSM()) {
            /*
             * use sm4 to decrypt the data.
             */
            result = smCipher.decryptSM4(data, pass, iv);

        } else {
            /*
             * use default decrypt method.
             */
            result = AESCipher.decrypt(data, pass, iv);
        }
        return result;
    }

    public static String encrypt(String content, byte[] pass, byte[] iv) throws Exception {
        String result = null;
        if (EMPConfig.newInstance().isUseSM()) {
            /*
             * use sm4 to encrypt the data.
             */
            byte[] encoded = content.getBytes("UTF-8");
            // A null from encryptSM4, caused by a null key or a processing failure, is handed to
            // Base64.encode as it is.
            byte[] temp = smCipher.encryptSM4(encoded, pass, iv);
            result = Base64.encode(temp);
        } else {
            /*
             * use default encrypt method.
             */

            result = AESCipher.encrypt(content, pass, iv);
        }
        return result;
    }

    public static String decrypt(String content, byte[] pass, byte[] iv) throws Exception {
        String result = null;
        if (EMPConfig.newInstance().isUseSM()) {
            /*
             * use sm4 to decrypt the data.
             */
            byte[] decoded = Base64.decodeToBytes(content);
            // Undoes the String encrypt path step by step in reverse: Base64 decode, then SM4
            // decrypt, then UTF-8 decode.
            byte[] temp = smCipher.decryptSM4(decoded, pass, iv);
            result = new String(temp, "UTF-8");

        } else {
            /*
             * use default decrypt method.
             */
            result = AESCipher.decrypt(content, pass, iv);
        }
        return result;
    }
}
