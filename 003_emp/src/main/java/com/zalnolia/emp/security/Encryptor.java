/*
 * Encrypts outgoing request values according to a domain code: some are RSA-encrypted with a
 * public key taken from a cached certificate, and TLS-style domains are then AES-encrypted under a
 * session key and IV. The session key is derived once, through TlsPrf, from ClientHello's secret
 * and a seed, and is kept in the static KEYTEMP and IVTEMP fields, which all later calls reuse. It
 * also derives a per-device customer AES key and IV from device identifiers. The certificate
 * setters only matter if called before the first encryptValue, because the certificate is then
 * cached.
 */
package com.zalnolia.emp.security;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.zalnolia.emp.TlsPrf;
import com.zalnolia.emp.net.ClientHello;
import com.zalnolia.emp.net.CryptoHttpManager;
import com.zalnolia.emp.net.HttpManager;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.security.adapter.AESAdapter;
import com.zalnolia.emp.security.adapter.HMacAdapter;
import com.zalnolia.emp.security.adapter.MD5Adapter;
import com.zalnolia.emp.security.adapter.RSAAdapter;
import com.zalnolia.emp.tool.EMPTips;
import com.zalnolia.emp.tool.Utils;

public class Encryptor {
	/** 动态密钥请求路径 */
	public static final String DYNAMIC_KEY = "/user_s/dynamickey?";
	/** 设置本地证书文件路径 */
	private static String certFilePath = "rootCA/A1Cert.crt";
	/** 本地证书Base64String，优先于certFilePath使用 */
	private static String certString = null;

	/** 证书对象 */
	private static Object cachedCertificate = null;

	/** 用来存动态密钥 */
	public static byte[] KEYTEMP;

	/** 用来存动态向量 */
	public static byte[] IVTEMP;

	public static String encryptValue(Context context, String domain, String msg, EMPThreadPool.Task task) throws Exception {
		if (msg == null || domain == null)
			return msg;

		// The certificate is loaded once and cached; a Base64 certString is wrapped in PEM
		// BEGIN/END lines and takes priority over the file path.
		if (cachedCertificate == null) {
			if (certString != null) {
				StringBuilder certBuilder = new StringBuilder();
				certBuilder.append("-----BEGIN CERTIFICATE-----\n");
				certBuilder.append(certString);
				certBuilder.append("\n").append("-----END CERTIFICATE-----");
				cachedCertificate = RSAAdapter.getCertificate(certBuilder.toString().getBytes("ISO-8859-1"));
			} else {
				cachedCertificate = RSAAdapter.getCertificate(certFilePath, context);
			}
		}
		Object certificate = cachedCertificate;
		boolean isTLS = false;

		// Domains 01, E1 and AE1 are only Base64-encoded here, so every TLS branch hands Base64
		// text to the AES step, which decodes it back to bytes. A0 is RSA only, A1 is RSA then
		// AES, and any other domain returns msg unchanged.
		if (domain.equals("01") || domain.equals("E1") || domain.equals("AE1")) {
			msg = Base64.encode(msg.getBytes("UTF-8"));
			isTLS = true;
		} else if(domain.equals("A0")){
			Object cert = RSAAdapter.getPublicKey(certificate);
			byte[] temp = RSAAdapter.doPublicEncrypt(msg.getBytes("UTF-8"),cert,"RSA/ECB/PKCS1Padding");
			msg = Base64.encode(temp);
		}else if (domain.equals("A1")) {
			Object cert = RSAAdapter.getPublicKey(certificate);
			byte[] temp = RSAAdapter.doPublicEncrypt(msg.getBytes("UTF-8"),cert,"RSA/ECB/PKCS1Padding");
			msg = Base64.encode(temp);
			isTLS = true;
		}

		// The key is derived only when both KEYTEMP and IVTEMP are null; after that every TLS call
		// reuses them.
		if (isTLS && null == KEYTEMP && null == IVTEMP) {
			byte[] seed3;
			if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3) {
				byte[] gmt = Utils.getClientGMTUnixTime();
				byte[] clientRandom = ClientHello.getClientRandom(28);
				// The 32-byte seed2 holds the GMT time bytes followed by the 28 client random
				// bytes.
				byte[] seed2 = new byte[32];
				System.arraycopy(gmt, 0, seed2, 0, gmt.length);
				System.arraycopy(clientRandom, 0, seed2, gmt.length, clientRandom.length);
				String randomStr = Base64.encode(seed2);
				CryptoHttpManager httpManager = new CryptoHttpManager(context);
				// The client random is sent form-encoded and AES-encrypted with the fixed client
				// key to the dynamic key path, and the reply should carry the server random.
				String serverRandomResult = (String) httpManager.sendPostRequest(
						Encryptor.DYNAMIC_KEY,
						AESAdapter.encrypt("clientrandom=" + Utils.escapeURIComponent(randomStr),
								AESCipher.clientKey_, AESCipher.clientIv_),
						false, null, null, task);

				if (serverRandomResult == null)
					throw new Exception(EMPTips.getHttpException());
				else if (serverRandomResult.indexOf("<error") != -1) {
					String errorMsg = Utils.getXMLResponseAttribute(serverRandomResult, "string=\"", 0, '\"');
					// On timeout or upgrade, the server's error text is returned in place of
					// ciphertext; KEYTEMP stays null, so the next call asks again.
					if (HttpManager.mIsTimeout || HttpManager.mIsAppUpgrading) // 超时或升级不抛异常
						return errorMsg;
					else
						throw new Exception(errorMsg);
				}

				// The reply is decrypted with the server key, and its serverrandom attribute is
				// Base64-decoded and appended after seed2 to form seed3.
				String serverRandomStr = AESAdapter.decrypt(serverRandomResult, AESCipher.serverKey_, AESCipher.serverIv_);
				serverRandomStr = Utils.getXMLResponseAttribute(serverRandomStr, "serverrandom=\"", 0, '\"');
				byte[] serverRandom = Base64.decodeToBytes(serverRandomStr);

				seed3 = new byte[seed2.length + serverRandom.length];
				System.arraycopy(seed2, 0, seed3, 0, seed2.length);
				System.arraycopy(serverRandom, 0, seed3, seed2.length,
						serverRandom.length);
			} else {
				// For newer TLS versions no request is made: a fresh 32-byte client random is
				// stored in CryptoHttpManager.mOnceRNC and combined with ClientHello.mRNS.
				byte[] oldseed = ClientHello.mRNS;
				byte[] seed2 = ClientHello.getClientRandom(32);
				CryptoHttpManager.mOnceRNC = seed2;

				seed3 = new byte[oldseed.length + seed2.length];
				System.arraycopy(seed2, 0, seed3, 0, oldseed.length);
				System.arraycopy(oldseed, 0, seed3, oldseed.length, seed2.length);
			}

			// A 48-byte master secret is derived, and ClientHello slices the AES key and IV from
			// it.
			byte[] masterkey = TlsPrf.derive(ClientHello.mPMS2, HMac.TLS_ONCE_SECRET_CONST(), seed3, 48);
			byte[] key = ClientHello.getAESKey(masterkey);
			byte[] iv = ClientHello.getAESIv(masterkey);
			KEYTEMP = key;
			IVTEMP = iv;
			msg = Base64.encode(AESAdapter.encrypt(Base64.decodeToBytes(msg), key, iv ));
		} else if (isTLS && KEYTEMP !=null && IVTEMP !=null) {
			msg = Base64.encode(AESAdapter.encrypt(Base64.decodeToBytes(msg), KEYTEMP, IVTEMP ));
		}
		return msg;
	}

	/**
	 * The key source string joins IMEI, device name, package name and two literal constants. Its
	 * SHA-1 and MD5 digests are concatenated, the key is taken by getAESKey, and the IV is the
	 * last 16 bytes reversed. Any exception is only printed, leaving the customer key unchanged.
	 */
	public static void initCustomerSecretKey(Activity activity) {
		try {
			String imei = Utils.getIMEI();

			String model = Build.DEVICE;
			if (model == null)
				model = "";

			String packName = activity.getPackageName();
			if (packName == null)
				packName = "com.zalnolia.emp";
			String keystr = imei + model + packName + "pubmodulus" + "HmacMD5";

			byte[] tempMot = HMacAdapter.SHA1(keystr.getBytes());
			byte[] tempMottwo = MD5Adapter.getMD5(keystr.getBytes());
			byte[] keytemp = new byte[tempMot.length + tempMottwo.length];

			System.arraycopy(tempMot, 0, keytemp, 0, tempMot.length);
			System.arraycopy(tempMottwo, 0, keytemp, tempMot.length,
					tempMottwo.length);

			AESCipher.customerKey_ = ClientHello.getAESKey(keytemp);
			AESCipher.customerIv_ = new byte[16];
			for (int i = 0; i < 16; i++) {
				AESCipher.customerIv_[i] = keytemp[keytemp.length - 1 - i];
			}

		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * Ignored once a certificate has been cached.
	 */
	public static void setRSACipherCerString(String certificateStr) {
		certString = certificateStr;
	}

	public static void setRSACipherCerFilePath(String certificateFilePath) {
		certFilePath = certificateFilePath;
	}

}
