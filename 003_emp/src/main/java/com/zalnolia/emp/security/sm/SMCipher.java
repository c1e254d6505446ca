/*
 * Implements the SM2, SM3 and SM4 operations behind the adapters on BouncyCastle's lightweight
 * classes. The public methods check for null and delegate to private workers. Parsed certificates
 * are reduced to their SM2 public points and kept in a static list. The int returned by
 * generateCertificateSM2 is an index into that list, which encryptWithPublicKey and verifyWithSM2
 * use to look the key up. The list only grows, so an index stays valid while the class is loaded
 * and an equal point keeps the same index. Failures inside the workers mostly become null, false
 * or -1 rather than exceptions.
 */
package com.zalnolia.emp.security.sm;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The <tt>SMCipher</tt> wrapper to support SM2&amp;SM3&amp;SM4 cryptography.
 * SMCipher implements them in Java on BouncyCastle.
 * The wrapper allow to: <br>
 *     (1) create SM2 keypair. <br>
 *     (2) sign data with SM2. <br>
 *     (3) encrypt data by using a public key and verify certificates with SM2. <br>
 *     (4) create SM3 hash or hmac. <br>
 *     (5) encrypt or decrypt data with SM4. <br>
 * Formats shared with the server: SM2 on curve sm2p256v1, private key = 32-byte big-endian
 * scalar, public key = 65-byte uncompressed point 04||X||Y, signature = r||s (64 bytes; DER
 * inside certificates), ciphertext = C1||C3||C2; without a user ID SM2 uses the default
 * "1234567812345678".
 * SM4 takes the first 16 bytes of the key (zero-filled if shorter), CBC with PKCS7 padding,
 * or ECB with PKCS7 padding when the IV is null.
 */
public class SMCipher {

    /**
     * Created lazily by getInstance. The class has no instance fields, so all state lives in the
     * static fields below.
     */
    private static SMCipher instance = null;

    /**
     * Domain parameters for curve sm2p256v1, shared by key generation, signing, encryption and
     * certificate checks.
     */
    private static final ECDomainParameters SM2_DOMAIN =
            new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

    /**
     * A single SecureRandom supplies the randomness for key generation, signing and SM2
     * encryption.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Encoded public keys of the parsed certificates; a certificate reference is an index here. */
    private static final List<byte[]> PUBLIC_KEYS = new ArrayList<byte[]>();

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
        // Hashes the whole array. An empty array is valid input and gives SM3's hash of empty
        // input.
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
        // Any key length is accepted. HMac hashes keys longer than SM3's 64-byte block and
        // zero-pads shorter ones.
        return doEncryptHmacSM3(data, data.length, key, key.length);
    }

    public byte[] encryptSM4(byte[] data, byte[] key, byte[] iv) throws UnsupportedEncodingException{
        if (data == null || key == null) {
            return null;
        }

        // A null data or key returns null before any cipher work. Encrypting an empty array yields
        // one full 16-byte padding block.
        return doEncryptSM4(data, data.length, key, iv);
    }

    public byte[] decryptSM4(byte[] data, byte[] key, byte[] iv) throws UnsupportedEncodingException{
        if (data == null || key == null) {
            return null;
        }
        // Decryption gives null when data is not a multiple of 16 bytes or its final padding is
        // invalid.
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
            // The worker reports failure as -1, which becomes a CertificateException below. A null
            // encoded array takes the same path.
            result = generateCertifacationSM2(encoded, encoded.length);
        }
        if (result == -1) {
            throw new CertificateException("Generate certifacation for SM2 failed!!!");
        }
        return result;
    }


    public byte[] createSM2KeyPair(){
        // Only the private scalar is returned. Pass it to derivePublicKey to get the public point.
        return generateKeysSM2();
    }

    public byte[] derivePublicKey(byte[] privkey) {
        // privkey must be non-null, and the whole array is read as one unsigned big-endian number.
        // A scalar of zero or not below the curve order gives null.
        return getPublicKeySM2(privkey, privkey.length);
    }

    public byte[] signWithSM2(byte[] data, byte[] privkey, String uid)
    {
        // data and privkey must be non-null because their lengths are read here, outside the
        // worker's catch. A null uid selects SM2's default ID.
        return signSM2(data, data.length, privkey, privkey.length, uid);
    }

    public byte[] encryptWithPublicKey(byte[] data, int publicKeyID)
    {
        if (data == null) {
            return null;
        }
        // A reference not issued by generateCertificateSM2 gives null.
        return doPublicEncryptSM2(data, data.length, publicKeyID);
    }

    public boolean verifyCertificate(byte[] cert, byte[] cacert, byte[] uid) {
        if (cert == null || cacert == null) {
            return false;
        }
        // The length travels separately from the array. A null uid keeps it at 0, and the worker
        // then uses the default ID.
        int uidlen = 0;
        if (uid != null) {
            uidlen = uid.length;
        }
        return verifyCertificateSM2(cert, cert.length, cacert, cacert.length, uid, uidlen);
    }

    /**
     * Verifies an SM2 signature (r||s) over data with the public key of a certificate reference.
     * @param uid the signer's user ID, or null for the default ID.
     * @return false if the signature or the reference is invalid.
     */
    public boolean verifyWithSM2(byte[] data, byte[] signature, int publicKeyID, String uid) {
        // The lookup comes first, so an unknown reference is treated like a missing argument and
        // gives false.
        ECPublicKeyParameters publicKey = publicKey(publicKeyID);
        if (data == null || signature == null || publicKey == null) {
            return false;
        }
        try {
            // PlainDSAEncoding expects the 64-byte r||s form that signWithSM2 produces, not the
            // DER form used inside certificates.
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
            // The ID must equal the signer's, because SM2 hashes it into the value that is signed.
            signer.init(false, withID(publicKey, uid == null ? null : uid.getBytes(StandardCharsets.UTF_8)));
            signer.update(data, 0, data.length);
            return signer.verifySignature(signature);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private byte[] doEncryptSM3(byte[] source, int length) {
        SM3Digest digest = new SM3Digest();
        digest.update(source, 0, length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    private byte[] doEncryptHmacSM3(byte[] source, int length, byte[] key, int keylen) {
        org.bouncycastle.crypto.macs.HMac mac = new org.bouncycastle.crypto.macs.HMac(new SM3Digest());
        // Uses keylen bytes of the key, starting from offset 0.
        mac.init(new KeyParameter(key, 0, keylen));
        mac.update(source, 0, length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private byte[] doEncryptSM4(byte[] source, int length, byte[] key, byte[] iv) {
        return processSM4(true, source, length, key, iv);
    }

    private byte[] doDecryptSM4(byte[] source, int length, byte[] key, byte[] iv) {
        return processSM4(false, source, length, key, iv);
    }

    /**
     * Returns null if the input cannot be decrypted (bad length or padding).
     */
    private static byte[] processSM4(boolean encrypt, byte[] source, int length, byte[] key, byte[] iv) {
        // The key is cut or zero-filled to 16 bytes. A 24-byte key uses only its first 16 bytes,
        // and an 8-byte key gets 8 zero bytes appended.
        KeyParameter keyParam = new KeyParameter(Arrays.copyOf(key, 16));
        PaddedBufferedBlockCipher cipher;
        // A null IV selects ECB, so equal plaintext blocks under one key give equal ciphertext
        // blocks. In the CBC branch the IV must be 16 bytes, or init throws
        // IllegalArgumentException outside the try.
        if (iv == null) {
            cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
            cipher.init(encrypt, keyParam);
        } else {
            cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
            cipher.init(encrypt, new ParametersWithIV(keyParam, iv));
        }
        try {
            // getOutputSize is an upper bound. Encrypting 20 bytes reserves 32 (two blocks
            // including padding), and on decryption it still counts the padding.
            byte[] out = new byte[cipher.getOutputSize(length)];
            int len = cipher.processBytes(source, 0, length, out, 0);
            len += cipher.doFinal(out, len);
            // Example: decrypting 32 bytes whose plaintext was 20 reserves 32. doFinal strips 12
            // padding bytes, and the array is cut to 20.
            return len == out.length ? out : Arrays.copyOf(out, len);
        } catch (InvalidCipherTextException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Parses an X.509 certificate (DER or PEM) with an SM2 public key.
     * @return the index of its public key, or -1 on failure.
     */
    private int generateCertifacationSM2(byte[] encoded, int length) {
        try {
            // Keeps only the raw public-key bit string, which for an SM2 key is the encoded curve
            // point.
            byte[] point = parseCertificate(encoded, length).getSubjectPublicKeyInfo()
                    .getPublicKeyData().getOctets();
            // Rejects points that are not on the curve before they are stored, so publicKey can
            // decode every stored entry later.
            SM2_DOMAIN.validatePublicPoint(SM2_DOMAIN.getCurve().decodePoint(point));
            // Locked because the list is static and shared. An equal point returns its existing
            // index, so parsing the same certificate twice gives the same reference.
            synchronized (PUBLIC_KEYS) {
                for (int i = 0; i < PUBLIC_KEYS.size(); i++) {
                    if (Arrays.equals(PUBLIC_KEYS.get(i), point)) {
                        return i;
                    }
                }
                PUBLIC_KEYS.add(point);
                // New points are appended, so the first certificate parsed gets 0, the next
                // distinct one gets 1, and so on.
                return PUBLIC_KEYS.size() - 1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * True if cert's SM2-with-SM3 signature verifies with the public key of cacert.
     */
    private boolean verifyCertificateSM2(byte[] cert, int certlen, byte[] cacert, int cacertlen, byte[] uid, int uidlen) {
        try {
            Certificate certificate = parseCertificate(cert, certlen);
            byte[] caPoint = parseCertificate(cacert, cacertlen).getSubjectPublicKeyInfo()
                    .getPublicKeyData().getOctets();
            ECPublicKeyParameters caKey = new ECPublicKeyParameters(
                    SM2_DOMAIN.validatePublicPoint(SM2_DOMAIN.getCurve().decodePoint(caPoint)), SM2_DOMAIN);
            // The default DER signature encoding matches the signature stored in X.509
            // certificates.
            SM2Signer signer = new SM2Signer(new SM3Digest());
            // Arrays.copyOf trims uid to uidlen. Without a uid the signer uses its default ID.
            signer.init(false, withID(caKey, uid == null ? null : Arrays.copyOf(uid, uidlen)));
            // The signature is checked over the DER encoding of the TBSCertificate part.
            byte[] tbs = certificate.getTBSCertificate().getEncoded("DER");
            signer.update(tbs, 0, tbs.length);
            return signer.verifySignature(certificate.getSignature().getOctets());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return the private key, a 32-byte scalar in [1, n-2].
     */
    private byte[] generateKeysSM2() {
        // Draws d uniformly from [1, n-2], so the scalar is always nonzero and below n-1.
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, SM2_DOMAIN.getN().subtract(BigInteger.valueOf(2)), RANDOM);
        // Left-pads to exactly 32 bytes. A small d such as 5 becomes 31 zero bytes followed by
        // 0x05.
        return BigIntegers.asUnsignedByteArray(32, d);
    }

    /**
     * @return the uncompressed public point of the private key, or null if the key is invalid.
     */
    private byte[] getPublicKeySM2(byte[] prikey, int length) {
        try {
            // Reads length bytes as an unsigned big-endian number. validatePrivateScalar throws
            // for zero or for values not below n, and the catch turns that into null.
            BigInteger d = SM2_DOMAIN.validatePrivateScalar(new BigInteger(1, Arrays.copyOf(prikey, length)));
            // normalize moves the point to affine coordinates before encoding, and false selects
            // the uncompressed 65-byte form.
            return SM2_DOMAIN.getG().multiply(d).normalize().getEncoded(false);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the signature r||s, or null on failure.
     */
    private byte[] signSM2(byte[] msg, int msglen, byte[] prikey, int prikeylen, String uid) {
        try {
            BigInteger d = SM2_DOMAIN.validatePrivateScalar(new BigInteger(1, Arrays.copyOf(prikey, prikeylen)));
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
            // ParametersWithRandom supplies the per-signature random value from the shared
            // SecureRandom. The ID is wrapped around it only when uid is given.
            signer.init(true, withID(new ParametersWithRandom(new ECPrivateKeyParameters(d, SM2_DOMAIN), RANDOM),
                    uid == null ? null : uid.getBytes(StandardCharsets.UTF_8)));
            signer.update(msg, 0, msglen);
            return signer.generateSignature();
        } catch (CryptoException | RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the ciphertext C1||C3||C2, or null if the reference or the encryption is invalid.
     */
    private byte[] doPublicEncryptSM2(byte[] source, int srclen, int pubkeyID) {
        ECPublicKeyParameters publicKey = publicKey(pubkeyID);
        if (publicKey == null) {
            return null;
        }
        try {
            // C1C3C2 orders the output as point, SM3 hash, then ciphertext. A 10-byte message
            // therefore gives 65 + 32 + 10 = 107 bytes.
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(publicKey, RANDOM));
            return engine.processBlock(source, 0, srclen);
        } catch (InvalidCipherTextException | RuntimeException e) {
            return null;
        }
    }

    private static ECPublicKeyParameters publicKey(int publicKeyID) {
        byte[] point;
        synchronized (PUBLIC_KEYS) {
            // The bounds test and the read sit in one synchronized block, so both see the same
            // list state.
            if (publicKeyID < 0 || publicKeyID >= PUBLIC_KEYS.size()) {
                return null;
            }
            point = PUBLIC_KEYS.get(publicKeyID);
        }
        // Decoding runs outside the lock. Stored points were validated when added, so a stored
        // index always decodes.
        return new ECPublicKeyParameters(SM2_DOMAIN.getCurve().decodePoint(point), SM2_DOMAIN);
    }

    private static CipherParameters withID(CipherParameters key, byte[] id) {
        // Without an ID, the signer or verifier falls back to SM2's built-in default user ID.
        return id == null ? key : new ParametersWithID(key, id);
    }

    private static Certificate parseCertificate(byte[] encoded, int length) throws Exception {
        // Copies only the first length bytes, so a longer buffer can be passed.
        byte[] der = Arrays.copyOf(encoded, length);
        // Checks at most the first 10 bytes, read as Latin-1, for the PEM header. Anything else is
        // treated as DER.
        if (new String(der, 0, Math.min(length, 10), StandardCharsets.ISO_8859_1).startsWith("-----BEGIN")) {
            PemObject pem = new PemReader(new InputStreamReader(new ByteArrayInputStream(der),
                    StandardCharsets.ISO_8859_1)).readPemObject();
            // Only the first PEM block is used, and its content is the DER-encoded certificate.
            der = pem.getContent();
        }
        return Certificate.getInstance(der);
    }
}
