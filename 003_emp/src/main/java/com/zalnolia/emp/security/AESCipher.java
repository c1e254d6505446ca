/*
 * Encrypts and decrypts with AES-CBC through the JCE, once on raw bytes and once as a Base64/UTF-8
 * string form built on the byte methods. Key and IV are passed on each call. The static fields
 * hold key/IV pairs that other code fills in and then passes here. A new Cipher is created on
 * every call, so calls share no cipher state.
 */
package com.zalnolia.emp.security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with PKCS5 padding (32-byte key, 16-byte IV), and the session and local keys it is
 * used with.
 */
public class AESCipher {

    /**
     * PKCS5 padding pads to 16-byte blocks, so ciphertext is always a multiple of 16 and longer
     * than the plaintext: 16 bytes in gives 32 out, and 0 bytes in gives 16.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /** Client-to-server session key and IV, set by the handshake. */
    public static byte[] clientKey_;
    public static byte[] clientIv_;

    /** Server-to-client session key and IV, set by the handshake. */
    public static byte[] serverKey_;
    public static byte[] serverIv_;

    /** Device-bound key and IV for local storage, set by Encryptor.initCustomerSecretKey. */
    public static byte[] customerKey_;
    public static byte[] customerIv_;

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return doFinal(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return doFinal(Cipher.DECRYPT_MODE, data, key, iv);
    }

    /**
     * Encrypts the UTF-8 bytes of content and returns them Base64 encoded.
     */
    public static String encrypt(String content, byte[] key, byte[] iv) throws Exception {
        return Base64.encode(encrypt(content.getBytes("UTF-8"), key, iv));
    }

    /**
     * Decrypts Base64 encoded content and returns it as a UTF-8 string.
     */
    public static String decrypt(String content, byte[] key, byte[] iv) throws Exception {
        return new String(decrypt(Base64.decodeToBytes(content), key, iv), "UTF-8");
    }

    private static byte[] doFinal(int mode, byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key length selects the AES variant (16, 24 or 32 bytes), and any other length fails
        // here. The IV must be 16 bytes. A wrong key on decryption usually fails in doFinal with a
        // padding error rather than returning garbage.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
