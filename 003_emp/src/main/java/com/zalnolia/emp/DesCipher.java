/*
 * Encrypts and decrypts strings with DES under a raw key. Text is UTF-8 encoded before encryption
 * and decoded after it, and all three entry points share doFinal, which builds a new Cipher for
 * each call.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.security.Base64;
import com.zalnolia.emp.tool.Utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES in ECB mode under the first 8 bytes of the key; ciphertext travels as Base64. Failures
 * other than encoding ones are logged and give null.
 */
public class DesCipher {

    public static String encrypt(String content, byte[] key) throws UnsupportedEncodingException {
        // PKCS5 padding rounds the output up to the next 8-byte block: a 5-byte string gives 8
        // bytes, and an 8-byte string gives 16.
        byte[] result = doFinal(Cipher.ENCRYPT_MODE, "DES/ECB/PKCS5Padding", content.getBytes("UTF-8"), key);
        return result == null ? null : Base64.encode(result);
    }

    public static String decrypt(String content, byte[] key) throws UnsupportedEncodingException {
        // A wrong key or damaged ciphertext usually ends in a padding error, which doFinal turns
        // into null.
        byte[] result = doFinal(Cipher.DECRYPT_MODE, "DES/ECB/PKCS5Padding", Base64.decodeToBytes(content), key);
        return result == null ? null : new String(result, "UTF-8");
    }

    /**
     * Decrypts without removing padding, for content padded by other means.
     */
    public static byte[] decryptWithoutPadding(String content, byte[] key) throws UnsupportedEncodingException {
        // With NoPadding, the decoded input must be a whole number of 8-byte blocks, or doFinal
        // fails and gives null. Any padding bytes stay in the result.
        return doFinal(Cipher.DECRYPT_MODE, "DES/ECB/NoPadding", Base64.decodeToBytes(content), key);
    }

    private static byte[] doFinal(int mode, String transformation, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // DESKeySpec throws InvalidKeyException when key has fewer than 8 bytes; the catch
            // below handles it.
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            Utils.printException(e);
            return null;
        }
    }
}
