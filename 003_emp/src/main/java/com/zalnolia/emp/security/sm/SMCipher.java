package com.zalnolia.emp.security.sm;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;

/**
 * The <tt>SMCipher</tt> wrapper to support SM2&amp;SM3&amp;SM4 cryptography.
 * SMCipher uses JNI to call functions in a native library.
 * The wrapper allow to: <br>
 *     (1) create SM2 keypair. <br>
 *     (2) sign data with SM2. <br>
 *     (3) encrypt data by using a public key and verify certificates with SM2. <br>
 *     (4) create SM3 hash or hmac. <br>
 *     (5) encrypt or decrypt data with SM4. <br>
 */
public class SMCipher {

    private static SMCipher instance = null;

    static {
        System.loadLibrary("android_sm_cipher");
    }

    private SMCipher(){
        // do nothing
    }

    public static SMCipher getInstance() {
        if (instance == null) {
            instance = new SMCipher();
        }
        return instance;
    }
    /**
     * Hash the input data, using SM3 digest function.
     * @param data the data to be hashed.
     * @return the hash value of the data.
     * @see #doEncryptSM3(byte[], int)
     */
    public byte[] hashSM3(byte[] data) {
        if (data == null) {
            return null;
        }
        return doEncryptSM3(data, data.length);
    }

    /**
     * Authenticate the data with SM3 digest chipher and a key.
     * @param data the data to be HMac.
     * @param key HMac key.
     * @return the HMac value of the data.
     * @see #doEncryptHmacSM3(byte[], int, byte[], int)
     */
    public byte[] hmacSM3(byte[] data, byte[] key) {
        if (data == null || key == null) {
            return null;
        }
        return doEncryptHmacSM3(data, data.length, key, key.length);
    }

    public byte[] encryptSM4(byte[] data, byte[] key, byte[] iv) throws UnsupportedEncodingException{
        if (data == null || key == null) {
            return null;
        }

        return doEncryptSM4(data, data.length, key, iv);
    }

    public byte[] decryptSM4(byte[] data, byte[] key, byte[] iv) throws UnsupportedEncodingException{
        if (data == null || key == null) {
            return null;
        }
        return doDecryptSM4(data, data.length, key, iv);
    }

    /**
     * Creates a SM2 certificate in native code.
     * @param encoded the encoded certificate.
     * @return a reference to the created certificate.
     * @throws CertificateException if the certificate could not be created.
     */
    public int generateCertificateSM2(byte[] encoded) throws CertificateException {
        int result = -1;
        if (encoded != null){
            result = generateCertifacationSM2(encoded, encoded.length);
        }
        if (result == -1) {
            throw new CertificateException("Generate certifacation for SM2 failed!!!");
        }
        return result;
    }


    public byte[] createSM2KeyPair(){
        return generateKeysSM2();
    }

    public byte[] derivePublicKey(byte[] privkey) {
        return getPublicKeySM2(privkey, privkey.length);
    }

    public byte[] signWithSM2(byte[] data, byte[] privkey, String uid)
    {
        return signSM2(data, data.length, privkey, privkey.length, uid);
    }

    public byte[] encryptWithPublicKey(byte[] data, int publicKeyID)
    {
        if (data == null) {
            return null;
        }
        return doPublicEncryptSM2(data, data.length, publicKeyID);
    }

    public boolean verifyCertificate(byte[] cert, byte[] cacert, byte[] uid) {
        if (cert == null || cacert == null) {
            return false;
        }
        int uidlen = 0;
        if (uid != null) {
            uidlen = uid.length;
        }
        return verifyCertificateSM2(cert, cert.length, cacert, cacert.length, uid, uidlen);
    }

    private native byte[] doEncryptSM3(byte[] source, int length);

    private native byte[] doEncryptHmacSM3(byte[] source ,int length, byte[] key, int keylen);

    private native byte[] doEncryptSM4(byte[] source, int length, byte[] key, byte[] iv);

    private native byte[] doDecryptSM4(byte[] source, int length, byte[] key, byte[] iv);


    private native int generateCertifacationSM2(byte[] encoded, int length);

    private native boolean verifyCertificateSM2(byte[] cert, int certlen, byte[] cacert, int cacertlen, byte[] uid, int uidlen);

    private native byte[] generateKeysSM2();

    private native byte[] getPublicKeySM2(byte[] prikey, int length);

    private native byte[] signSM2(byte[] msg, int msglen, byte[] prikey, int prikeylen, String uid);

    private native byte[] doPublicEncryptSM2(byte[] source, int srclen, int pubkeyID);
}
