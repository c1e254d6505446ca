/*
 * Builds RSA keys and X.509 certificates through the JCE and runs RSA encryption. Keys are stored
 * as text: genKeys creates a pair and writes each half through encodeKey to app storage, and
 * getPrivateKey or getPublicKey turn the two Base64 halves back into JCE keys through
 * decodeNumber. Both doEncrypt overloads put the cipher in ENCRYPT_MODE with the caller's
 * transformation, whichever key they get. Certificates are parsed from bytes or an asset, and
 * verifyCertificateWithPubKey checks them against a CA key.
 */
package com.zalnolia.emp.security;

import android.content.Context;

import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.net.ClientHello;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA and X.509 on the JCE.
 * <p>
 * Key files hold "modulus@exponent", each number the Base64 of BigInteger.toByteArray() (the
 * form /user/make_cert sends).
 */
public class RSACipher {

    /**
     * Client key size: CertificateVerify signs a 128-byte block with RSA/ECB/NoPadding.
     */
    public static final int KEY_SIZE = 1024;

    /**
     * Data length is limited by the transformation. With "RSA/ECB/PKCS1Padding" and a 1024-bit
     * key, at most 128 - 11 = 117 bytes fit, and longer data throws.
     */
    public static byte[] doEncrypt(byte[] data, RSAPublicKey key, String transformation) throws Exception {
        return doFinal(data, key, transformation);
    }

    /**
     * Encrypts with the private key, which is how the handshake signs.
     */
    public static byte[] doEncrypt(byte[] data, RSAPrivateKey key, String transformation) throws Exception {
        return doFinal(data, key, transformation);
    }

    /**
     * A new Cipher per call, so concurrent callers share nothing. The key type decides whether the
     * operation uses the public or private exponent.
     */
    private static byte[] doFinal(byte[] data, Key key, String transformation) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Generates a client key pair and saves it to ClientHello.PRIVATE_KEY_PATH and
     * ClientHello.PUBLIC_KEY_PATH. The password is mixed into the random source's seed.
     */
    public static void genKeys(Context context, String password) throws Exception {
        SecureRandom random = new SecureRandom();
        if (password != null) {
            random.setSeed(password.getBytes("UTF-8"));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024 bits gives a 128-byte modulus, and that fixes the size of every block this key
        // encrypts.
        generator.initialize(KEY_SIZE, random);
        KeyPair pair = generator.generateKeyPair();
        // The casts hold because an "RSA" KeyPairGenerator produces keys that implement
        // RSAPrivateKey and RSAPublicKey.
        RSAPrivateKey privateKey = (RSAPrivateKey) pair.getPrivate();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        // Both files repeat the same modulus. Only the exponent differs, private in one file and
        // public in the other.
        FileManager.saveFileByAD(context,
                encodeKey(privateKey.getModulus(), privateKey.getPrivateExponent()),
                ClientHello.PRIVATE_KEY_PATH);
        FileManager.saveFileByAD(context,
                encodeKey(publicKey.getModulus(), publicKey.getPublicExponent()),
                ClientHello.PUBLIC_KEY_PATH);
    }

    /**
     * Returns the RSAPrivateKey of the two halves of a key file.
     */
    public static Key getPrivateKey(String modulus, String exponent) throws Exception {
        // Only the modulus and private exponent are stored, so the rebuilt key has no CRT
        // parameters and is a plain RSAPrivateKey.
        return KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(decodeNumber(modulus), decodeNumber(exponent)));
    }

    /**
     * Returns the RSAPublicKey of the two halves of a key file.
     */
    public static Key getPublicKey(String modulus, String exponent) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(decodeNumber(modulus), decodeNumber(exponent)));
    }

    /**
     * Parses an X.509 certificate, DER or PEM.
     */
    public static Certificate getCertificate(byte[] encoded) throws CertificateException {
        return CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(encoded));
    }

    /**
     * Parses the X.509 certificate in an asset.
     */
    public static Certificate getCertificate(String asset, Context context) throws CertificateException, IOException {
        return getCertificate(FileManager.readAssetFile(context, asset));
    }

    /**
     * True if the certificate's signature verifies with the given (CA) public key.
     */
    public static boolean verifyCertificateWithPubKey(Certificate certificate, PublicKey caKey) {
        try {
            // Every exception Certificate.verify declares is a GeneralSecurityException: bad
            // signature, wrong key type, missing algorithm or provider. All of them give false.
            // Only the signature is checked, not validity dates.
            certificate.verify(caKey);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static String encodeKey(BigInteger modulus, BigInteger exponent) {
        // toByteArray is big-endian two's complement and adds a leading 0 byte when the top bit is
        // set, so a 1024-bit modulus gives 129 bytes and an exponent of 65537 gives 3 bytes (01 00
        // 01).
        return Base64.encode(modulus.toByteArray()) + "@" + Base64.encode(exponent.toByteArray());
    }

    private static BigInteger decodeNumber(String encoded) {
        // trim drops whitespace such as a trailing newline from a file. BigInteger(byte[]) reads
        // two's complement, so the leading 0 byte written by encodeKey keeps the number positive.
        return new BigInteger(Base64.decodeToBytes(encoded.trim()));
    }
}
