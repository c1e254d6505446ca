/*
 * Checks the SM helper against fixed SM3 and SM4 answers and runs SM2 end to end. A key pair is
 * made, a self-signed certificate is built from it and loaded to get an int handle, and that
 * handle then drives signature checks and public-key encryption. Bouncy Castle's own signer and
 * engine build the certificate and decrypt the helper's ciphertext, so the helper's formats are
 * pinned by code outside it.
 */
package com.zalnolia.emp.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalnolia.emp.security.sm.SMCipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

public class SMCipherTest {

    /**
     * Curve parameters shared by the test's own SM2 decryption and certificate signing; they must
     * be the curve the helper's keys are on.
     */
    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

    private final SMCipher sm = SMCipher.getInstance();

    /** GB/T 32905 example 1. */
    @Test
    public void sm3KnownAnswer() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(sm.hashSM3("abc".getBytes())));
    }

    /** GB/T 32907 example; a 32-byte key uses its first 16 bytes, a null IV means ECB. */
    @Test
    public void sm4KnownAnswerAndKeyAdaptation() throws Exception {
        byte[] plain = Hex.decode("0123456789abcdeffedcba9876543210");
        // The known-answer key equals the plaintext here; bytes 16..31 are set to 0x5a so the
        // fixed answer only matches if the helper uses the first 16 bytes.
        byte[] key32 = Arrays.copyOf(plain, 32);
        Arrays.fill(key32, 16, 32, (byte) 0x5a);

        byte[] ecb = sm.encryptSM4(plain, key32, null);
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(Arrays.copyOf(ecb, 16)));
        // One 16-byte block of input gives 32 bytes, so a full padding block is added even when
        // the input is already block-aligned.
        assertEquals(32, ecb.length);
        // Decrypting with the 16-byte plain value as key works only because it equals the first
        // half of key32.
        assertArrayEquals(plain, sm.decryptSM4(ecb, plain, null));

        byte[] iv = Hex.decode("000102030405060708090a0b0c0d0e0f");
        byte[] cbc = sm.encryptSM4(plain, key32, iv);
        // With this IV, CBC output must differ from ECB output, which shows the IV is used, and it
        // must still round-trip.
        assertNotEquals(Hex.toHexString(ecb), Hex.toHexString(cbc));
        assertArrayEquals(plain, sm.decryptSM4(cbc, key32, iv));
    }

    /** Key pair, signature, certificate reference, certificate check and encryption. */
    @Test
    public void sm2RoundTrip() throws Exception {
        byte[] privateKey = sm.createSM2KeyPair();
        byte[] publicKey = sm.derivePublicKey(privateKey);
        // 32 bytes is the private scalar; 65 bytes is the size of an uncompressed point on this
        // 256-bit curve.
        assertEquals(32, privateKey.length);
        assertEquals(65, publicKey.length);

        byte[] cert = selfSignedCertificate(privateKey, publicKey);
        // The returned int stands for the loaded certificate; the later verify and encrypt calls
        // take it instead of key bytes.
        int handle = sm.generateCertificateSM2(cert);
        assertTrue(sm.verifyCertificate(cert, cert, null));

        byte[] data = "serial||payload".getBytes();
        byte[] signature = sm.signWithSM2(data, privateKey, "client-1");
        assertEquals(64, signature.length);
        assertTrue(sm.verifyWithSM2(data, signature, handle, "client-1"));
        // The user ID takes part in SM2 signing, so a null ID must fail against a signature made
        // with client-1.
        assertFalse(sm.verifyWithSM2(data, signature, handle, null));
        data[0] ^= 1;
        assertFalse(sm.verifyWithSM2(data, signature, handle, "client-1"));

        byte[] secret = "pre-master secret".getBytes();
        byte[] encrypted = sm.encryptWithPublicKey(secret, handle);
        // Decrypting with the library engine in C1C3C2 mode pins the helper's ciphertext layout.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, privateKey), SM2));
        assertArrayEquals(secret, engine.processBlock(encrypted, 0, encrypted.length));
        // An unknown handle gives null rather than an exception.
        assertEquals(null, sm.encryptWithPublicKey(secret, -1));
    }

    /**
     * Builds a DER certificate whose TBS part is signed with SM2 over SM3 by the key it certifies,
     * so it verifies as its own issuer.
     */
    private static byte[] selfSignedCertificate(byte[] privateKey, byte[] publicKey) throws Exception {
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        X500Name name = new X500Name("CN=test");
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
        gen.setSerialNumber(new ASN1Integer(7));
        gen.setSignature(sigAlg);
        gen.setIssuer(name);
        gen.setSubject(name);
        gen.setStartDate(new Time(new Date(0)));
        gen.setEndDate(new Time(new Date(4102444800000L)));
        gen.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1), publicKey));
        TBSCertificate tbs = gen.generateTBSCertificate();

        SM2Signer signer = new SM2Signer(new SM3Digest());
        // No user ID is passed, so the signer uses the library's default ID.
        signer.init(true, new ECPrivateKeyParameters(new BigInteger(1, privateKey), SM2));
        byte[] tbsBytes = tbs.getEncoded("DER");
        signer.update(tbsBytes, 0, tbsBytes.length);

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(sigAlg);
        v.add(new DERBitString(signer.generateSignature()));
        return new DERSequence(v).getEncoded("DER");
    }
}
