/*
 * Checks that the AES helper's String form round-trips mixed Chinese and Latin text under a
 * 32-byte key and a 16-byte IV, and that one flipped key bit stops it. Then checks HMac against a
 * fixed HMAC-SHA1 answer, compared as Base64.
 */
package com.zalnolia.emp.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CipherHelpersTest {

    /** AES-256-CBC String form round-trips; another key does not give the plaintext back. */
    @Test
    public void aesRoundTripAndWrongKey() throws Exception {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) i;
        }
        String encrypted = AESCipher.encrypt("页面 page", key, iv);
        assertEquals("页面 page", AESCipher.decrypt(encrypted, key, iv));

        // Flipping the low bit turns key byte 0 from 0 to 1; decryption may then throw or return
        // other text, and the test accepts both.
        key[0] ^= 1;
        try {
            assertNotEquals("页面 page", AESCipher.decrypt(encrypted, key, iv));
        } catch (Exception expected) {
            // bad padding
        }
    }

    /** RFC 2202 HMAC-SHA1 test case 2, String form = Base64 of the MAC of the UTF-8 bytes. */
    @Test
    public void hmacKnownAnswer() throws Exception {
        assertEquals(Base64.encode(org.bouncycastle.util.encoders.Hex.decode("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79")),
                HMac.encryptHMAC("what do ya want for nothing?", "Jefe".getBytes(), "HmacSHA1"));
    }
}
