package com.zalnolia.emp.stub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * The stand-in's test keys: a test CA, whose certificate the client ships as the asset
 * xx_ca_test.png, and the server's RSA key with a certificate that CA signed. Both are in the
 * resource keys/stand-in.p12 (PKCS12, password {@link #PASSWORD}, aliases "ca" and "server"),
 * made for this project with the JDK keytool (see the README). The server certificate is also the
 * client's asset rootCA/A1Cert.crt, the key of Encryptor's A0/A1 fields. The CA also signs the
 * client certificates asked for by /user/make_cert.
 */
public class StandInKeys {

	public static final String PASSWORD = "emp-stand-in";

	private static StandInKeys instance;

	public final PrivateKey serverKey;
	public final X509Certificate serverCertificate;
	public final X509Certificate caCertificate;
	private final PrivateKey caKey;

	private final SecureRandom random = new SecureRandom();

	private StandInKeys() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = StandInKeys.class.getResourceAsStream("/keys/stand-in.p12");
		try {
			store.load(in, PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		serverKey = (PrivateKey) store.getKey("server", PASSWORD.toCharArray());
		serverCertificate = (X509Certificate) store.getCertificate("server");
		caKey = (PrivateKey) store.getKey("ca", PASSWORD.toCharArray());
		caCertificate = (X509Certificate) store.getCertificate("ca");
	}

	public static synchronized StandInKeys get() {
		if (instance == null) {
			try {
				instance = new StandInKeys();
			} catch (Exception e) {
				throw new IllegalStateException("cannot read keys/stand-in.p12", e);
			}
		}
		return instance;
	}

	/**
	 * The server certificate, DER, as the handshake sends it.
	 */
	public byte[] serverCertificateBytes() throws Exception {
		return serverCertificate.getEncoded();
	}

	/**
	 * Issues a client certificate for the public key, signed by the test CA (SHA256withRSA), valid
	 * for ten years; subject CN is the client's id.
	 */
	public X509Certificate issue(PublicKey publicKey, String id) throws Exception {
		BigInteger serial = new BigInteger(63, random).add(BigInteger.ONE);
		AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption,
				DERNull.INSTANCE);
		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
		generator.setSerialNumber(new ASN1Integer(serial));
		generator.setSignature(algorithm);
		generator.setIssuer(X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()));
		generator.setStartDate(new Time(new Date(now - 86400000L)));
		generator.setEndDate(new Time(new Date(now + 3650L * 86400000L)));
		generator.setSubject(new X500Name("CN=" + id.replaceAll("[,=+<>#;\"\\\\]", "_") + ", O=EMP stand-in client"));
		generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
		TBSCertificate tbs = generator.generateTBSCertificate();

		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(caKey);
		signer.update(tbs.getEncoded("DER"));
		ASN1EncodableVector certificate = new ASN1EncodableVector();
		certificate.add(tbs);
		certificate.add(algorithm);
		certificate.add(new DERBitString(signer.sign()));
		return certificate(new DERSequence(certificate).getEncoded("DER"));
	}

	/**
	 * Parses a DER certificate and checks that the test CA signed it; null if not.
	 */
	public X509Certificate verifiedByCa(byte[] der) {
		try {
			X509Certificate certificate = certificate(der);
			certificate.verify(caCertificate.getPublicKey());
			return certificate;
		} catch (Exception e) {
			return null;
		}
	}

	static X509Certificate certificate(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
	}
}
