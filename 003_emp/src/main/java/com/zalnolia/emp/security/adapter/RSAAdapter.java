/*
 * Switches the client's public-key operations between SM2 through SMCipher and RSA through
 * RSACipher, based on EMPConfig's isUseSM flag read on each call. Keys and certificates travel as
 * plain Objects whose runtime type depends on the mode. In SM mode a certificate public key is an
 * Integer reference and a private key is raw bytes. In RSA mode they are RSAPublicKey,
 * RSAPrivateKey and Certificate objects. genKeys writes both keys to internal storage, the read
 * methods load them back in the matching form, and getCertificate followed by getPublicKey
 * produces the value doPublicEncrypt expects, so the mode must match between writing and reading.
 */
package com.zalnolia.emp.security.adapter;

import android.content.Context;

import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.net.ClientHello;
import com.zalnolia.emp.security.Base64;
import com.zalnolia.emp.security.RSACipher;
import com.zalnolia.emp.security.sm.SMCipher;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * The <tt>RSAAdapter</tt>supply a cipher wrapper for RSA or SM2.
 */
public class RSAAdapter {

    /**
     * Shared SMCipher singleton, whose list of certificate public keys backs the Integer
     * references used here.
     */
    private static SMCipher smCipher = SMCipher.getInstance();

    /**
     * Public encrypt using the public key.
     *
     * @param data  The data to be encrypted.
     * @param pub   If SM is enabled, pub is an Integer referencing the public key. otherwise
     *              pub will be a RSA public key.
     * @param paddingMode Passed to {@link RSACipher} when a RSA public key is used.
     * @return The encrypted data, or null if pub is of neither kind.
     * @throws Exception If the encryption fails.
     */
    public static byte[] doPublicEncrypt(byte[] data, Object pub, String paddingMode) throws Exception {
        boolean isUseSM = EMPConfig.newInstance().isUseSM();
        // Both the flag and the argument type must match. An RSAPublicKey still takes the RSA
        // branch in SM mode, and an Integer with SM off falls through to null.
        if (isUseSM && pub instanceof Integer) {
            /*
             * use sm2 to encrypt the data.
             */
            int pubkeyID = (int) pub;
            // The Integer is an index into SMCipher's list of certificate public keys, as returned
            // by getCertificate. An index outside that list makes SMCipher return null.
            return smCipher.encryptWithPublicKey(data, pubkeyID);
        } else if (pub instanceof RSAPublicKey) {
            /*
             * use default RSA public encrypt method.
             */
            return RSACipher.doEncrypt(data, (RSAPublicKey) pub, paddingMode);
        }
        return null;
    }

    /**
     * Sign data using the private.
     * @param data the data to be signed.
     * @param pri If SM is enabled, pri is a byte[] which contains
     *            SM2 private key. otherwise pri will be a RSA private key.
     * @param paddingMode Passed to {@link RSACipher} when a RSA private key is used.
     * @param context not used.
     * @return the signature data, or null if pri is of neither kind.
     * @throws Exception If the signing fails.
     * @see SMCipher#signWithSM2(byte[], byte[], String).
     * @see RSACipher#doEncrypt(byte[], RSAPrivateKey, String)
     */
    public static byte[] doSign(byte[] data, Object pri, String paddingMode, Context context) throws Exception{
        boolean isUseSM = EMPConfig.newInstance().isUseSM();
        // With SM off a byte[] key is not an RSAPrivateKey, so the method returns null.
        if (isUseSM && pri instanceof byte[]) {
            /*
             * use sm2 to sign the data.
             */
            byte[] prikey = (byte[]) pri;
            // The client ID becomes the SM2 signer's user ID, so a verifier must use the same ID.
            // A null ID makes SMCipher use its default ID.
            String clientId = Utils.getClientID();
            return smCipher.signWithSM2(data, prikey, clientId);
        } else if (pri instanceof RSAPrivateKey) {
            /*
             * use default RSA private encrypt method.
             */
            return RSACipher.doEncrypt(data, (RSAPrivateKey) pri, paddingMode);
        }
        return null;
    }

    /**
     * Generate keys and save them both in the internal storage. if SM is enabled,
     * keys will be saved in base64 encodes, otherwise {@link RSACipher} generates them.
     * @param context the context to open files.
     * @param paddingMode Passed to {@link RSACipher} when SM is disabled.
     * @throws Exception If keys could not be generated or saved.
     * @see RSACipher#genKeys(Context, String).
     */
    public static void genKeys(Context context, String paddingMode) throws Exception {
        boolean isUseSM = EMPConfig.newInstance().isUseSM();
        if (isUseSM) {
            /*
             * use sm to generate keys.
             */
            byte[] keys = smCipher.createSM2KeyPair();

            String privateKeyBase64 = Base64.encode(keys);
            // The private key is written first. If this save throws, the public key is never
            // derived or stored.
            FileManager.saveFileByAD(context, privateKeyBase64, ClientHello.PRIVATE_KEY_PATH);

            // For a valid scalar, derivePublicKey returns the 65-byte uncompressed point 04||X||Y.
            byte[] publicKey = smCipher.derivePublicKey(keys);
            String publicKeyBase64 = Base64.encode(publicKey);

            Utils.printLog("pulickKey ---->", publicKeyBase64);

            FileManager.saveFileByAD(context, publicKeyBase64, ClientHello.PUBLIC_KEY_PATH);
        } else {
            RSACipher.genKeys(context, paddingMode);
        }
    }

    /**
     * Read the private key from the internal storage. When SM is enabled, the Base64
     * decoded bytes are returned, otherwise a RSA private key.
     * @param context the context to open files.
     * @param filepath the filepath to read contents.
     * @return the private key.
     * @throws Exception If the key could not be read.
     */
    public static Object readPrivateKeyFormAD(Context context, String filepath) throws Exception {
        Object pri = FileManager.readFileByAD(context, filepath);
        boolean isUseSM = EMPConfig.newInstance().isUseSM();
        if (isUseSM){
            // In SM mode the file holds the Base64 text written by genKeys, so decoding yields the
            // 32-byte private scalar that doSign takes.
            pri = Base64.decodeToBytes((String) pri);
        } else {
            // In RSA mode the file must hold two parts separated by '@', passed to
            // RSACipher.getPrivateKey in order. Content without '@' throws
            // ArrayIndexOutOfBoundsException at key[1].
            String[] key = ((String) pri).split("@");
            RSAPrivateKey priKey = (RSAPrivateKey) RSACipher.getPrivateKey(key[0], key[1]);
            pri = priKey;
        }
        return pri;
    }

    /**
     * Read the public key from the internal storage. When SM is enabled, the Base64
     * decoded bytes are returned, otherwise a RSA public key.
     * @param context the context to open files.
     * @param filepath the filepath to read contents.
     * @return the public key.
     * @throws Exception If the key could not be read.
     */
    public static Object readPublicKeyFormAD(Context context, String filepath) throws Exception {
        Object pub = FileManager.readFileByAD(context, filepath);
        boolean isUseSM = EMPConfig.newInstance().isUseSM();
        if (isUseSM){
            // Yields the 65-byte point saved by genKeys. This raw form is not the Integer
            // reference that doPublicEncrypt takes in SM mode.
            pub = Base64.decodeToBytes((String) pub);
        } else {
            String[] key = ((String) pub).split("@");
            // Same '@'-separated two-part layout as the private key file, passed to
            // RSACipher.getPublicKey.
            RSAPublicKey priKey = (RSAPublicKey) RSACipher.getPublicKey(key[0], key[1]);
            pub = priKey;
        }
        return pub;
    }

    /**
     * Generates a certificate.
     * @param encoded  the encoded certificate.
     * @return when SM is enabled, returns an integer used
     *         as a reference to the certificate object which has been created.
     *         when SM is disabled, returns{@link java.security.cert.Certificate}
     * @throws CertificateException if the certificate could not be constructed
     */
    public static Object getCertificate(byte[] encoded) throws CertificateException{
        boolean isUseSM = EMPConfig.newInstance().isUseSM();
        /*
         * If SM is enabled, the returns value is reference to
         * the certificate object. otherwise, a Certificate.
         */
        if (isUseSM) {
            // SMCipher parses the certificate, keeps its public point and returns that point's
            // index. It throws CertificateException rather than returning -1.
            return smCipher.generateCertificateSM2(encoded);
        } else {
            return RSACipher.getCertificate(encoded);
        }
    }

    /**
     * Loads the certificate from the asset named zipentry. The return type follows the same rule
     * as the byte[] overload.
     */
    public static Object getCertificate(String zipentry, Context context) throws CertificateException, IOException {
        boolean isUseSM = EMPConfig.newInstance().isUseSM();
        /*
         * If SM is enabled, the returns value is reference to
         * the certificate object. otherwise, a Certificate.
         */
        if (isUseSM) {
            // In SM mode the asset is read here and parsed from bytes, while the RSA branch lets
            // RSACipher load the asset itself.
            byte[] encoded = FileManager.readAssetFile(context, zipentry);
            return smCipher.generateCertificateSM2(encoded);
        } else {
            return RSACipher.getCertificate(zipentry, context);
        }
    }

    /**
     * Turns a getCertificate result into the value doPublicEncrypt takes. In SM mode the Integer
     * reference is itself the key handle and is returned unchanged. A Certificate yields its
     * PublicKey. Anything else, including an Integer with SM off, gives null.
     */
    public static Object getPublicKey(Object cert) {
        boolean isUseSM = EMPConfig.newInstance().isUseSM();
        if (isUseSM && cert instanceof Integer) {
            return cert;
        } else if (cert instanceof Certificate) {
            Certificate tmp = (Certificate) cert;
            return tmp.getPublicKey();
        }
        return null;
    }

    /**
     * True if verify success and others returns false. cacert is the asset path of the
     * CA certificate the given certificate is verified against.
     * @throws CertificateException
     * @throws IOException
     */
    public static boolean verifyCertificate(byte[] cert, String cacert, Context context) throws CertificateException, IOException{
        boolean isSM = EMPConfig.newInstance().isUseSM();
        if (isSM) {
            byte[] caCertBytes = FileManager.readAssetFile(context, cacert);
            // The CA certificate comes from assets. Since no uid is passed, the check uses SM2's
            // default user ID, and parse or signature failures return false rather than throwing.
            return smCipher.verifyCertificate(cert, caCertBytes, null);
        }else {
            // In RSA mode the CA public key is taken from its certificate and used to check the
            // signature on the given certificate.
            PublicKey temp = RSACipher.getCertificate(cacert, context).getPublicKey();
            Certificate serverCert = RSACipher.getCertificate(cert);
            return RSACipher.verifyCertificateWithPubKey(serverCert, temp);
        }
    }
}
