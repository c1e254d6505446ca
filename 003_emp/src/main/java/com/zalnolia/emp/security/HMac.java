/*
 * Provides SHA-1 digests, JCE HMACs over bytes or UTF-8 text, and the label byte arrays used by
 * the handshake's key derivation. Each label accessor builds a new array from its string constant,
 * so a caller can modify the result without affecting other callers. MessageDigest and Mac
 * instances are created per call, so calls share no state.
 */
package com.zalnolia.emp.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * JCE HMAC and SHA-1, and the PRF labels of the handshake key schedule.
 * <p>
 * Labels are the ASCII bytes of: "master secret", "master secret2", "client finished",
 * "server finished", "key expansion", "once secret". The first, third, fourth and fifth are the
 * TLS 1.0 labels; the server derives its keys with the same bytes.
 */
public class HMac {

    public static final String MASTER_SECRET = "master secret";
    public static final String MASTER_SECRET2 = "master secret2";
    public static final String CLIENT_FINISH = "client finished";
    public static final String SERVER_FINISH = "server finished";
    public static final String CLIENT_SERVER_KEYIVMAC = "key expansion";
    public static final String ONCE_SECRET = "once secret";

    /** Label of the 68-byte master secret derived from the pre-master secret. */
    public static byte[] TLS_MD_MASTER_SECRET_CONST() {
        return label(MASTER_SECRET);
    }

    /** Label of the 48-byte session master secret derived from the second pre-master secret. */
    public static byte[] TLS_MD_MASTER_SECRET2_CONST() {
        return label(MASTER_SECRET2);
    }

    /** Label of the client Finished verify data. */
    public static byte[] TLS_MD_CLIENT_FINISH_CONST() {
        return label(CLIENT_FINISH);
    }

    /** Label of the server Finished verify data. */
    public static byte[] TLS_MD_SERVER_FINISH_CONST() {
        return label(SERVER_FINISH);
    }

    /** Label of the 136-byte block of client and server keys, IVs and HMAC keys. */
    public static byte[] TLS_MD_CLIENT_SERVER_KEYIVMAC_CONST() {
        return label(CLIENT_SERVER_KEYIVMAC);
    }

    /** Label of the one-time field encryption key (Encryptor). */
    public static byte[] TLS_ONCE_SECRET_CONST() {
        return label(ONCE_SECRET);
    }

    public static byte[] SHA1(byte[] data) throws Exception {
        // SHA-1 always yields 20 bytes, whatever the input length.
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /**
     * Returns the MAC of data under key; algorithm is a JCE Mac name such as "HmacSHA1".
     */
    public static byte[] encryptHMAC(byte[] data, byte[] key, String algorithm) throws Exception {
        // An unknown algorithm name fails here with NoSuchAlgorithmException. The output length
        // follows the hash: HmacSHA1 gives 20 bytes and HmacSHA256 gives 32.
        Mac mac = Mac.getInstance(algorithm);
        // The key spec reuses the Mac algorithm name. An empty key array makes SecretKeySpec throw
        // IllegalArgumentException before any MAC is computed.
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data);
    }

    /**
     * Returns the Base64 encoded MAC of the UTF-8 bytes of data.
     */
    public static String encryptHMAC(String data, byte[] key, String algorithm) throws Exception {
        return Base64.encode(encryptHMAC(data.getBytes("UTF-8"), key, algorithm));
    }

    private static byte[] label(String name) {
        // US-ASCII maps each character to one byte, so "master secret" gives 13 bytes and "key
        // expansion" gives 13.
        return name.getBytes(StandardCharsets.US_ASCII);
    }
}
