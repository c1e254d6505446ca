/*
 * Supports each exchange on the secure channel. A process-wide lock lets one exchange run at a
 * time, and the client certificate's serial is rendered as fixed-width hex. Signatures over an
 * MD5||SHA1 digest are made with the stored client key or checked against the saved server
 * certificate. The Android context comes from AndroidEMPBuilder.mContext; without it there is no
 * client certificate, so the serial is all zeros and sign returns null. Each getGroup is paired
 * with a putGroup on the same thread, and putGroup tolerates being called without the lock.
 */
package com.zalnolia.emp.net;

import android.content.Context;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.security.adapter.HMacAdapter;
import com.zalnolia.emp.security.adapter.RSAAdapter;
import com.zalnolia.emp.security.sm.SMCipher;
import com.zalnolia.emp.tool.Utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-request helpers of the secure channel: the exchange guard, the client certificate serial,
 * and signatures made and checked the way the handshake's CertificateVerify is.
 * <p>
 * Serial: the client certificate's serial number as {@link #SERIAL_LENGTH} upper-case ASCII hex
 * digits, left-padded with '0'; all '0' without a client certificate (cert.dat).
 * Signature: digest = MD5(data)||SHA1(data) (SM: SM3||SM3). RSA: the digest left-padded with
 * zeros to the modulus length, RSA/ECB/NoPadding with the private key. SM: SM2 over the digest
 * (r||s); the client signs with its client ID, the server with the default ID.
 */
public class TLSUtils {

    /**
     * Forty hex digits cover 160 bits; shorter serials are padded with zeros, and longer ones are
     * kept whole.
     */
    public static final int SERIAL_LENGTH = 40;

    /** Held by one exchange at a time, so that keys are not swapped while one is under way. */
    private static final ReentrantLock GROUP_LOCK = new ReentrantLock();

    public static void getGroup() {
        // Blocks until the lock is free; it is reentrant, so each nested getGroup on one thread
        // needs its own putGroup.
        GROUP_LOCK.lock();
    }

    /**
     * Ends the exchange; does nothing if this thread holds no group (getGroup was not reached).
     */
    public static void putGroup() {
        if (GROUP_LOCK.isHeldByCurrentThread()) {
            GROUP_LOCK.unlock();
        }
    }

    public static byte[] getSerialNumber() throws Exception {
        BigInteger serial = BigInteger.ZERO;
        // A missing context or certificate file leaves the serial at zero, i.e. forty '0' digits.
        byte[] cert = readClientCertificate(AndroidEMPBuilder.mContext);
        if (cert != null) {
            // Parses the DER certificate with Bouncy Castle and takes the integer value of its
            // serial number.
            serial = org.bouncycastle.asn1.x509.Certificate.getInstance(cert).getSerialNumber().getValue();
        }
        // Locale.US keeps the upper-casing independent of the device locale; e.g. serial 0x1A2B
        // gives 36 zeros followed by "1A2B".
        StringBuilder hex = new StringBuilder(serial.toString(16).toUpperCase(Locale.US));
        while (hex.length() < SERIAL_LENGTH) {
            hex.insert(0, '0');
        }
        return hex.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Signs data with the client private key.
     * @return the signature, or null without a client certificate.
     */
    public static byte[] sign(byte[] data) throws Exception {
        Context context = AndroidEMPBuilder.mContext;
        // Without a client certificate on file, signing returns null rather than throwing.
        if (readClientCertificate(context) == null) {
            return null;
        }
        Object privateKey = RSAAdapter.readPrivateKeyFormAD(context, ClientHello.PRIVATE_KEY_PATH);
        byte[] digest = digest(data);
        if (privateKey instanceof RSAPrivateKey) {
            // RSA without padding takes input exactly as long as the modulus, so the 36-byte
            // digest is zero-filled on the left, e.g. to (2048 + 7) / 8 = 256 bytes for a 2048-bit
            // key.
            digest = leftPad(digest, (((RSAPrivateKey) privateKey).getModulus().bitLength() + 7) / 8);
        }
        // A key that is not RSA reaches doSign with the bare 36-byte digest.
        return RSAAdapter.doSign(digest, privateKey, "RSA/ECB/NoPadding", context);
    }

    /**
     * Checks the server's signature of content with the public key of the saved server
     * certificate (cer_file).
     */
    public static boolean signTheCheck(byte[] content, byte[] sign) throws Exception {
        Context context = AndroidEMPBuilder.mContext;
        // Missing input or a missing context counts as a failed check, not an error.
        if (content == null || sign == null || context == null) {
            return false;
        }
        // The saved server certificate file is passed through ClientHello.decryptWithCustomerKey
        // first; a null result fails the check.
        byte[] cert = ClientHello.decryptWithCustomerKey(
                FileManager.readFile(context.getFileStreamPath(ClientHello.CER_FILENAME).getPath()));
        if (cert == null) {
            return false;
        }
        Object publicKey = RSAAdapter.getPublicKey(RSAAdapter.getCertificate(cert));
        byte[] digest = digest(content);
        if (publicKey instanceof RSAPublicKey) {
            try {
                // Applying the public key to the signature recovers the padded digest, which must
                // equal the local digest zero-filled to the same length.
                byte[] recovered = RSAAdapter.doPublicEncrypt(sign, publicKey, "RSA/ECB/NoPadding");
                return MessageDigest.isEqual(recovered, leftPad(digest, recovered.length));
            } catch (GeneralSecurityException e) {
                return false;
            }
        } else if (publicKey instanceof Integer) {
            return SMCipher.getInstance().verifyWithSM2(digest, sign, (Integer) publicKey, null);
        }
        return false;
    }

    /**
     * The client certificate received from /user/make_cert, or null if there is none.
     */
    private static byte[] readClientCertificate(Context context) {
        // The existence check comes first, so a missing file gives null without any read.
        if (context == null || !context.getFileStreamPath(ClientHello.CERTIFICATE_FILENAME).exists()) {
            return null;
        }
        Object cert = FileManager.readFileByAD(context, ClientHello.CERTIFICATE_FILENAME);
        // Anything but a non-empty byte array counts as no certificate.
        return cert instanceof byte[] && ((byte[]) cert).length > 0 ? (byte[]) cert : null;
    }

    private static byte[] digest(byte[] data) {
        // 16 bytes of MD5 followed by 20 bytes of SHA-1, 36 bytes in all.
        return Utils.joinBytes(HMacAdapter.MD5(data), HMacAdapter.SHA1(data));
    }

    /**
     * Data already at least length long is returned unchanged, never truncated; e.g. 36 bytes
     * padded to 128 get 92 leading zeros.
     */
    private static byte[] leftPad(byte[] data, int length) {
        if (data.length >= length) {
            return data;
        }
        byte[] padded = new byte[length];
        System.arraycopy(data, 0, padded, length - data.length, data.length);
        return padded;
    }
}
