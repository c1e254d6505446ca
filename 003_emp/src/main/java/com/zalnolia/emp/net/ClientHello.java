/*
 * Runs the client side of a TLS-style handshake over HTTP POST, then derives the AES keys, IVs and
 * HMAC keys that the rest of the app reads from static fields. The constructor picks one of two
 * paths. If a saved server random and a saved server certificate both exist, it takes the resumed
 * path: sendHandshake sends every client message in one request and parses the whole server reply.
 * Otherwise it takes the full path: sendClientHello sends a hello, handleServerHello parses the
 * answer, and sendClientKeyExchange sends the rest. Both paths share instance fields such as
 * masterSecret, the saved message bodies and mRNS, so each step depends on values set by the steps
 * before it.
 */
package com.zalnolia.emp.net;

import android.app.Activity;
import android.content.Context;

import com.zalnolia.emp.HandshakeConstants;
import com.zalnolia.emp.OfflinePerfTest;
import com.zalnolia.emp.TlsPrf;
import com.zalnolia.emp.data.AndroidPreferenceDB;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.AppVerify;
import com.zalnolia.emp.security.Base64;
import com.zalnolia.emp.security.HMac;
import com.zalnolia.emp.security.RSACipher;
import com.zalnolia.emp.security.adapter.AESAdapter;
import com.zalnolia.emp.security.adapter.HMacAdapter;
import com.zalnolia.emp.security.adapter.RSAAdapter;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.EMPExceptionUtils;
import com.zalnolia.emp.tool.EMPTips;
import com.zalnolia.emp.tool.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

/**
 * An instance performs a single handshake inside its constructor. Results go into static state:
 * mPMS, mPMS2, mRNS, the HMAC keys, text, and the key and IV fields of AESCipher.
 */
public class ClientHello {

	/**
	 * Recreated by every resetHandshakeState call, so each handshake sends its requests through a
	 * fresh manager.
	 */
	CryptoHttpManager httpManager;
	/**
	 * Private app-file names. The first holds the server random saved after a successful
	 * handshake, and the second holds the verified server certificate. Both are written through
	 * encryptWithCustomerKey.
	 */
	public static final String RNS2_FILENAME = "rns2_file";
	public static final String CER_FILENAME = "cer_file";

	public static final String CLIENT_APPVERIFY = "/user/appverify?";
	/**
	 * Passed to RSAAdapter.verifyCertificate as the reference used to check the certificate the
	 * server sends.
	 */
	public static String CERTIFICATE_PATH = "xx_ca_test.png";
	public static String CERTIFICATE_FILENAME = "cert.dat";
	public static String PUBLIC_KEY_PATH = "pk.dat";
	public static String PRIVATE_KEY_PATH = "sk.dat";

	/**
	 * Set either from the saved certificate file or from a newly verified server certificate.
	 * buildClientKeyExchange uses it to RSA-encrypt the pre-master secret, so it must be set
	 * before that call.
	 */
	private Object serverPublicKey;
	// 共享密钥
	public static byte[] mPMS;
	// 共享密钥扩展
	public static byte[] mPMS2;
	// 主密钥
	private byte[] masterSecret;
	/**
	 * 48-byte output of prfMasterSecret over mPMS2. It is the secret for deriveSessionKeys and for
	 * checking the server Finished.
	 */
	private byte[] sessionMasterSecret;
	// 32个字节的客户端随机数
	private byte[] clientHelloRandom;
	// 与服务器端协商的32个字节的随机数
	public static byte[] mRNS;
	// 与服务器端协商的32个字节的随机数2
	private byte[] serverRandom;

	/**
	 * Copies of the exact bytes exchanged, kept so that getFinishedHandshakeData can rebuild the
	 * transcript that the server's Finished covers.
	 */
	private byte[] clientHelloBody, serverHelloBody;
	private byte[] clientFinishBody;
	private byte[] serverKeyExchangeBody;

	/**
	 * Static so other classes can read them through the getters. Each is 20 bytes, taken from
	 * offset 48 of one half of the derived key block.
	 */
	static byte[] clientHmacKey;
	static byte[] serverHmacKey;
	// 服务端是否要求双向tls的标记键
	private final String serverTwowaySignKey = "serverTowwaySign";
	// 客户端配置的是否双向tls认证 true:是 false:否
	private boolean twowayAuthentication;
	// 服务器端提供的是否支持双向tls的认证 true:是 false:否
	private boolean certificateRequested;

	/**
	 * Increased once after each handshake that completes on either path.
	 */
	public static int mConnectTimes = 0;

	/**
	 * Decrypted init content from the last successful handshake. appContext stores the context
	 * from the last constructor call for the no-argument constructor and getCertSerialBytes.
	 */
	private static String text;
	private static Context appContext;
	// TLS加密通讯版本
	public static float TLS_VERSION_1_0 = 1;
	public static float TLS_VERSION_1_1 = 1.1f;
	public static float TLS_VERSION_1_2 = 1.2f;
	public static float TLS_VERSION_1_3 = 1.3f;
	public static float TLS_VERSION_1_4 = 1.4f;// 添加新的压缩算法
	/**
	 * Written by getClientVersion. buildCompressionMethod, the sign parameter and the certificate
	 * builders read it later, so they only see the current config after a client hello has been
	 * built.
	 */
	public static float mTlsVersion;
	// 线下模式
	private boolean offlineMode = false;
	private EMPConfig config;

	/**
	 * Throws EMPException subtypes unchanged. Any other failure is logged and replaced by a plain
	 * Exception carrying the TLS-failure tip text, so callers never see the original cause.
	 */
	public ClientHello(Context context, String sessionIdPara, boolean isoffLine)
			throws Exception {
		try {
			this.offlineMode = isoffLine;
			config = EMPConfig.newInstance();
			OfflinePerfTest.startTiming("clientHello");
			// Clears the saved bodies and static HMAC keys from any earlier handshake so stale
			// data cannot enter this transcript.
			resetHandshakeState(context);
			loadTwowayFlag();
			// Must be assigned before either send path runs, because getCertSerialBytes reads the
			// static appContext while the client hello is built.
			appContext = context;

			String uri = config.getServerUri();
			String versionName = Utils.getVersionName(context);
			byte[] rns = readRnsFile(context);
			byte[] cert = readCertFile(context);
			// The full handshake is used if either file is missing, empty or unreadable, because
			// readRnsFile and readCertFile return null after logging a failure.
			if (rns == null || rns.length <= 0 || cert == null
					|| cert.length <= 0) {
				sendClientHello(context, uri, versionName, sessionIdPara);
			} else {
				// On the resumed path the saved certificate supplies the server public key. The
				// saved random becomes both mRNS and serverRandom, so the key exchange can be
				// built before any server reply arrives.
				this.serverPublicKey = RSAAdapter.getPublicKey(RSAAdapter
						.getCertificate(cert));
				mRNS = rns;
				serverRandom = rns;
				sendHandshake(context, uri, versionName, sessionIdPara);
			}
			OfflinePerfTest.endTiming("clientHello");
		} catch (Exception ex) {
			// TLS and HTTP failures that already carry a user message are passed on unchanged.
			// Everything else is wrapped as described above.
			if (ex instanceof EMPExceptionUtils.EMPException) {
				throw ex;
			} else {
				Utils.printException(ex);
				String s = EMPTips.getTLSFail();
				throw new Exception(s);
			}
		}
	}

	/**
	 * Reuses the context from the last call to the main constructor, with an empty session
	 * parameter and online mode. Before any such call, appContext is null.
	 */
	public ClientHello() throws Exception {
		this(appContext, "", false);
	}

	public static String getText() {
		return text;
	}

	public final void setText(String text) {
		ClientHello.text = text;
	}

	public static byte[] getClientHmacKey() {
		return clientHmacKey;
	}

	public static byte[] getServerHmacKey() {
		return serverHmacKey;
	}

	/**
	 * Maps the configured float version to two bytes, with the first byte always 1. For example,
	 * 1.2f gives {1, 2}. Floats are compared with ==, so only values exactly equal to the
	 * constants match, and any other value falls through to {1, 4}.
	 */
	private byte[] getClientVersion() {
		byte[] clientVersion = new byte[2];
		mTlsVersion = config.getTlsVersion();
		Utils.printLog("Client Protocol Version", mTlsVersion);
		clientVersion[0] = 1;
		if (mTlsVersion == TLS_VERSION_1_0) {
			clientVersion[1] = 0;
		} else if (mTlsVersion == TLS_VERSION_1_1) {
			clientVersion[1] = 1;
		} else if (mTlsVersion == TLS_VERSION_1_2) {
			clientVersion[1] = 2;
		} else if (mTlsVersion == TLS_VERSION_1_3) {
			clientVersion[1] = 3;
		} else if (mTlsVersion == TLS_VERSION_1_4) {
			clientVersion[1] = 4;
		} else {
			// Unmatched versions are sent as the highest known minor version.
			clientVersion[1] = 4;
		}
		return clientVersion;
	}

	/**
	 * 重置通讯中 handshake的状态的临时变量..
	 */
	private void resetHandshakeState(Context context) {
		// A new manager for each handshake, so response codes read later in the error messages
		// belong to this attempt only.
		httpManager = new CryptoHttpManager(context);
		this.clientHelloBody = null;
		this.serverHelloBody = null;
		this.clientFinishBody = null;
		this.serverKeyExchangeBody = null;
		clientHmacKey = null;
		serverHmacKey = null;
	}

	/**
	 * 处理是否是双向tls认证的标记
	 */
	private void loadTwowayFlag() {
		if (config.isTwowayAuthentication()) {
			this.twowayAuthentication = true;
		} else {
			this.twowayAuthentication = false;
		}
	}

	/**
	 * Stores the session cookie in a static field of HttpManager, so every later request shares
	 * the session named by the server hello.
	 */
	private void setSessionCookie(String cookie) {
		HttpManager.EMP_COOKIE = cookie;
	}

	/**
	 * Returns null when the file is absent or any read or decrypt step throws. The constructor
	 * treats that as "no saved session".
	 */
	private static final byte[] readRnsFile(Context context) {
		byte[] cryptFile = null;

		try {
			File f = new File(FileManager.FILEROOT.concat(RNS2_FILENAME));

			if (f.exists()) {
				byte[] buf = readFile(context, RNS2_FILENAME);
				// If no customer key is set, decryptWithCustomerKey returns the bytes unchanged.
				cryptFile = ClientHello.decryptWithCustomerKey(buf);
			}

		} catch (Exception e) {
			Utils.printException(e);
		}

		return cryptFile;
	}

	private static final byte[] readCertFile(Context context) {
		byte[] cryptFile = null;

		try {
			File f = new File(FileManager.FILEROOT.concat(CER_FILENAME));

			if (f.exists()) {
				byte[] buf = readFile(context, CER_FILENAME);
				cryptFile = ClientHello.decryptWithCustomerKey(buf);
			}

		} catch (Exception e) {
			Utils.printException(e);
		}

		return cryptFile;
	}

	/**
	 * 删掉以前保存的证书文件，以便于下次重新从服务端获取最新的证书文件
	 */
	private final void deleteCertFile() {
		// Removing the certificate means a later constructor call cannot take the resumed path
		// until verifyServerCertificate saves a new one.
		try {
			File f = new File(FileManager.FILEROOT.concat(CER_FILENAME));

			if (f.exists()) {
				f.delete();
			}

		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * Reads the whole private app file into an array sized by available(). It returns null if
	 * opening fails, and failures are only logged.
	 */
	private static final byte[] readFile(Context context, String fileName) {
		byte[] bytes = null;
		FileInputStream in = null;

		try {

			in = context.openFileInput(fileName);

			bytes = new byte[in.available()];
			in.read(bytes);

			in.close();

		} catch (Exception e) {
			Utils.printException(e);
		}

		return bytes;
	}

	/**
	 * Full handshake. The first request carries only the client hello. The server's hello and
	 * certificate are then parsed, and a second request carries the key exchange and Finished. The
	 * order matters: the key exchange needs the server random and public key taken from the first
	 * reply.
	 */
	final void sendClientHello(Context context, String uri, String versionName,
			String sessionIdPara) throws Exception {
		byte[] sendByes;
		byte[] receivedBytes;
		String url;
		// The certificate is dropped at the start, so a full handshake that fails midway leaves
		// the next attempt on the full path too.
		this.deleteCertFile();
		// 生成client_hello包，由于一旦失败就要从这里开始重新请求，所以独立为一个方法。
		sendByes = buildClientHello();
		// A missing or empty stored value is sent as "0".
		String s = AndroidPreferenceDB.ANDROIDDB.getString("ISFIRST_DB");
		if (null == s || s.equals("")) {
			s = "0";
		}
		// sessionIdPara is appended as-is, so the caller must supply it already formatted as query
		// text, starting with "&" if it is not empty.
		url = uri.concat("/user/hello?")
				.concat("&clientinfo=").concat("android-")
				.concat(Utils.getPhoneTarget()).concat("-").concat(versionName)
				.concat("-").concat(Utils.getClientID()).concat("&is_first=")
				.concat(s).concat(sessionIdPara);
		// 备份客户端发送的client_hello消息内容
		this.clientHelloBody = sendByes;
		// 发送client_hello
		try {
			// clientHelloBody was just set to the exact bytes sent, before Base64 encoding,
			// because the Finished computations hash those raw bytes. An HTTP error becomes a
			// TlsException whose message ends with the error code and the manager's response code.
			receivedBytes = (byte[]) httpManager.sendPostRequest(url,
					Base64.encode(sendByes), false, null, null, null);
		} catch (EMPExceptionUtils.HttpResponseException e) {
			String httpMsg = EMPTips.getTLSHttpConnectFail();
			String errorCode = EMPTips.getErrorCode();
			if (!Utils.isEmpty(errorCode)) {
				httpMsg += errorCode + String.valueOf(httpManager.mResponseCode);
			}
			throw new EMPExceptionUtils.TlsException(httpMsg);
		}
		// 处理返回的server_hello消息
		handleServerHello(receivedBytes, context);
		// crypt Client KEY Exchange
		byte[] cleintKeyExchangeBytes = sendClientKeyExchange(context, uri,
				versionName, sendByes, receivedBytes, null);
		// Parsing the second reply derives the session keys and checks the server Finished. Only
		// if that succeeds are text and mConnectTimes updated.
		Utils.printLog("fullClientHello", "");
		setText(handleServerKeyExchangeResponse(cleintKeyExchangeBytes, context));
		mConnectTimes++;
	}

	/**
	 * Resumed handshake: one request holds hello, key exchange, optional client certificate and
	 * verify, ChangeCipherSpec and Finished. A one-byte reply makes it fall back to the full
	 * handshake with the same arguments.
	 */
	final void sendHandshake(Context context, String uri, String versionName,
			String sessionIdPara) throws Exception {

		byte[] facilityClientHelloBytes;
		byte[] receivedBytes;
		String url;
		boolean reSendClientHello = false;
		// 生成facility client_hello包，由于一旦失败就要从这里开始重新请求，所以独立为一个方法。
		facilityClientHelloBytes = buildFacilityClientHello(context, uri);

		// Both codes default to an empty string if the preference read throws.
		String banKeUserCode = getBankUserCode();
		String tmsUserCode = getTmsUserCode();

		String is_first = AndroidPreferenceDB.ANDROIDDB
				.getString("ISFIRST_DB");
		if (null == is_first || is_first.equals("")) {
			is_first = "0";
		}
		// The query carries user codes, version and device information. It is built after
		// buildFacilityClientHello, because the sign parameter below needs the mPMS that
		// buildClientKeyExchange has just set.
		url = uri.concat("/user/handshake?").concat("bankUserCode=")
				.concat(banKeUserCode).concat("&tmsUserCode=")
				.concat(tmsUserCode)
				.concat("&ota_version=").concat("AD-UMP-").concat(versionName)
				.concat("-080901").concat("&clientinfo=").concat("android-")
				.concat(Utils.getPhoneTarget()).concat("-").concat(versionName)
				.concat("-").concat(Utils.getClientID()).concat("&is_first=")
				.concat(is_first).concat(sessionIdPara);
		
		// The sign value is produced only for version 1.3 and above, from the current pre-master
		// secret. An empty or null result is sent as "0" so the parameter is always present.
		if (mTlsVersion >= TLS_VERSION_1_3) {
			String string = AppVerify.verifyAndEncode(mPMS,  context);
			if(null==string || string.equals("")){
				string="0";
			}
			String signUri = Utils.escapeURIComponent(string);
			url = url.concat("&sign=").concat(signUri);
		}

		// Adds platform, resolution and resource version only in offline mode. Otherwise nothing
		// is added.
		url += this.buildExtraParams(context);

		// 发送facility client_hello
		try {
			// Same HTTP error mapping as in sendClientHello.
			receivedBytes = (byte[]) httpManager.sendPostRequest(url,
					Base64.encode(facilityClientHelloBytes), false, null, null,
					null);
		} catch (EMPExceptionUtils.HttpResponseException e) {
			String httpMsg = EMPTips.getTLSHttpConnectFail();
			String errorCode = EMPTips.getErrorCode();
			if (!Utils.isEmpty(errorCode)) {
				httpMsg += errorCode
						+ String.valueOf(httpManager.mResponseCode);
			}
			throw new EMPExceptionUtils.TlsException(httpMsg);
		}

		// While an upgrade is in progress the reply is not parsed, so no keys are derived and text
		// stays unchanged.
		if (HttpManager.mIsAppUpgrading)
			return;// 应用正在升级，停止与服务器通信

		// 出现server 有未知错误时 重发client_hello.
		if (null != receivedBytes && receivedBytes.length == 1) {
			// A single-byte reply is the server's signal to redo the full handshake. Any other
			// reply, including null, goes to handleServerHelloResponse.
			reSendClientHello = true;
		} else {
			Utils.printLog("facilityClientHello", "");
			// 处理返回的server_hello消息
			setText(handleServerHelloResponse(receivedBytes, context));
			mConnectTimes++;
		}
		// 出现server 有未知错误时 重发client_hello.
		if (reSendClientHello) {
			// Failures from the fallback are logged here and re-thrown for the constructor to map.
			try {
				sendClientHello(context, uri, versionName, sessionIdPara);
			} catch (Exception e) {
				Utils.printException(e);
				throw e;
			}
		}
	}

	/**
	 * 为去除filfity中对于后续发送可能发送两个 client_hello的问题。此方法单独提出，此方法中,不带任何IO，全部为data的叠加 由于整个通讯过程的包的组合方法完全一样，
	 * 所以提出一个统一的方法。
	 * 
	 * @return <br>
	 *         byte[] 完成的到ChangeCipherSpec的包，也是一次TLS通讯的到是此位置的完全包
	 * @exception Exception
	 */

	private final byte[] buildFacilityClientHello(Context context, String url)
			throws Exception {

		// 1/6
		byte[] clientHelloBytes = buildClientHello();

		// 2/6
		byte[] clientKeyExchangeBytes = buildClientKeyExchange();

		// 3/6
		byte[] clientCertificate = null;
		// Certificate message and verify are optional. A failure in either is logged and leaves
		// null, so the handshake continues without client authentication.
		try {
			clientCertificate = buildCertificateMessage(context, url);
		} catch (Exception e) {
			Utils.printException(e);
		}

		// 4/6
		byte[] clientCertificateVerify = null;
		// For this path the signed data is client hello, key exchange and certificate message, in
		// that order. The full path signs different inputs.
		try {
			clientCertificateVerify = buildCertificateVerify(context,
					clientHelloBytes, clientKeyExchangeBytes, clientCertificate);
		} catch (Exception e) {
			Utils.printException(e);
		}

		// 5/6
		byte[] changeCipherSpecBytes = buildChangeCipherSpec();

		// The Finished is computed over everything up to and including ChangeCipherSpec. Building
		// it also sets masterSecret, which is needed later to decrypt the server key exchange.
		byte[] handshakeMessageBytes = Utils.joinBytes(clientHelloBytes,
				clientKeyExchangeBytes, clientCertificate,
				clientCertificateVerify, changeCipherSpecBytes);
		Utils.printLog("createFacilityClientHelloBody() handshakeMsg ---->",
				"");

		// 6/6
		byte[] finishedBytes = buildFinishedMessage(handshakeMessageBytes);

		// Offline records go after the Finished and are not part of any hash.
		byte[] offlineBody = buildOfflineBody();

		byte[] sendBytes = Utils.joinBytes(handshakeMessageBytes, finishedBytes,
				offlineBody);

		// Example: 300 bytes of handshake plus Finished and a 40-byte offline body give sendBytes
		// of 340, and only the first 300 are kept. When offlineBody is null, the whole array is
		// kept.
		int finishBodyLength = (offlineBody == null) ? sendBytes.length
				: (sendBytes.length - offlineBody.length);
		// 保存不含离线数据的client_hello部分
		clientHelloBody = new byte[finishBodyLength];
		// clientHelloBody is overwritten here with the combined handshake bytes, because the
		// server Finished on this path covers them.
		System.arraycopy(sendBytes, 0, clientHelloBody, 0, finishBodyLength);
		return sendBytes;
	}
	
	/**
	 * Returns an empty string if the preference read throws.
	 */
	private String getBankUserCode() {

		String bankUserCode = "";
		try {
			bankUserCode = AndroidPreferenceDB.ANDROIDDB
					.getString("BankUserCode_DB");

		} catch (Exception e) {
			Utils.printException(e);
		}

		return bankUserCode;
	}
	
	private String getTmsUserCode() {

		String tmsUserCode = "";
		try {
			tmsUserCode = AndroidPreferenceDB.ANDROIDDB
					.getString("TmsUserCode_DB");

		} catch (Exception e) {
			Utils.printException(e);
		}

		return tmsUserCode;
	}

	/**
	 * 首次通讯中对于TMS等需要发送证书验证的后续行为的处理 在客户端存在证书的时候才需要调用。
	 * 
	 * @exception Exception
	 */

	private String handleServerHelloResponse(byte[] receivedBytes, Context context) throws Exception {
		// The server reply is expected in this order: hello, optional certificate, key exchange,
		// ChangeCipherSpec, Finished, init content, optional offline record. Each parser returns
		// the offset where the next one starts.
		Utils.printLog("ServerHelloResponse ---->", "");

		int curPos = 0;

		// 这里作为不需要客户端证书获取的通道来使用了，在客户端吧CA的证书直接打入情况下，不需要证书的获取的通讯
		// 取得Server_Hello位于的部分
		curPos = parseServerHello(receivedBytes, curPos);

		// 从 Server_Hello之后的部分里面 取得 CERTIFICATE位于的部分
		curPos = parseCertificate(receivedBytes, curPos, context);

		// 从CERTIFICATE之后的部分里面，取得ServerKeyExchange的部分的在包中的位置
		curPos = parseServerKeyExchange(receivedBytes, curPos);

		// 从ServerKeyExchange之后的部分里面，取得ChangeCipherSpec的部分的在包中的位置
		curPos = parseChangeCipherSpec(receivedBytes, curPos);

		// 保存ChangeCipherSpec之后、Finish封装之前的body
		this.serverKeyExchangeBody = new byte[curPos];
		// Everything before the server Finished is saved as one block so that verifyFinishData2
		// can hash it.
		System.arraycopy(receivedBytes, 0, this.serverKeyExchangeBody, 0, curPos);

		// 解析Finish块
		curPos = parseFinished(receivedBytes, curPos);

		// 数据初期化,获得在Finish之后的的部分
		String result = parseInitContent(receivedBytes, curPos);
		// 这里面可能会需要把证书相关的记录后存，仅仅在客户端提供证书帮的时候会有此事发生
		saveRnsFile(serverRandom, context);
		// The second server random from the key exchange has just been saved, so the next
		// constructor call can resume with it.
		return result;
	}

	/**
	 * 处理完整握手中服务端对client_key_exchange的响应
	 * 
	 * @exception Exception
	 */
	private final String handleServerKeyExchangeResponse(byte[] responseBody, Context context) throws Exception {
		// The reply to the full-path key exchange holds no hello or certificate. Parsing starts
		// directly at the server key exchange at offset 0.
		Utils.printLog("ServerKeyExchangeResponse.length ---->",
				responseBody.length);
		Utils.printLog("ServerKeyExchangeResponse ---->", responseBody[0]);

		// 取得ServerKeyExchange位于的部分，再取得ChangeCipherSpec的部分的在包中的位置
		int curPos = parseChangeCipherSpec(responseBody,
				parseServerKeyExchange(responseBody, 0));

		// As on the resumed path, the bytes up to the end of ChangeCipherSpec are kept for the
		// Finished check.
		this.serverKeyExchangeBody = new byte[curPos];
		System.arraycopy(responseBody, 0, this.serverKeyExchangeBody, 0,
				curPos);

		Utils.printLog("handleChangeCipherSpec() mServerKeyExchangeBody ---->",
				"");

		// 解析Finish块后，取得初期化数据
		String rtnValue = parseInitContent(responseBody,
				parseFinished(responseBody, curPos));

		// Saved only after the Finished check in parseFinished has passed, because a failed check
		// throws before this line.
		saveRnsFile(serverRandom, context);
		return rtnValue;
	}

	/******************************************
	 * Building Data Methods
	 ******************************************/

	/**
	 * 创建一个client_hello
	 * 
	 * @exception Exception
	 */
	private final byte[] buildClientHello() throws Exception {
		// Message layout: type byte, length, then version(2), random(32), compression(1),
		// cipher-suite list and certificate serial field.
		byte[] clientHello;
		// client_version: Client 声明的加密协议版本
		byte[] clientVersion = getClientVersion();
		// Client的随机数 ： 32 bytes
		// GMT Unix Time 表示从 1970年1月1号开始到现在的时间
		byte[] gmtUnixTime = Utils.getClientGMTUnixTime();
		// 4 time bytes plus 28 random bytes make the 32-byte client random. It is kept in
		// clientHelloRandom for every later PRF seed.
		byte[] clientRandomValue = getClientRandom(28);
		// Must stay in the field: computeVerifyData and handleServerKeyExchange2 both build their
		// seed as clientHelloRandom followed by mRNS.
		clientHelloRandom = Utils.joinBytes(gmtUnixTime, clientRandomValue);

		byte[] compressionMethodBytes = buildCompressionMethod();
		// 该Client支持的加密套件清单
		byte[] cipherSuitesBytes = buildCipherSuites();
		// Lets the server see which certificate the client already holds. A single 0 byte means
		// none.
		byte[] retVal = getCertSerialBytes();

		clientHello = Utils.joinBytes(clientVersion, clientHelloRandom,
				compressionMethodBytes, cipherSuitesBytes, retVal);

		byte[] type = new byte[1];
		type[0] = HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.client_hello
				.ordinal()];
		// Every message uses the same framing: one type byte from HandshakeConstants, then the
		// body length from intToByteArrayInNBO, then the body.
		byte[] length = Utils.intToByteArrayInNBO(clientHello.length);
		clientHello = Utils.joinBytes(type, length, clientHello);

		return clientHello;
	}

	/**
	 * Reads mTlsVersion, so it depends on getClientVersion having just run inside
	 * buildClientHello. Versions 1.4 and above send 10, all others send 0.
	 */
	private static final byte[] buildCompressionMethod() {

		if (mTlsVersion >= TLS_VERSION_1_4) {
			byte[] result = new byte[1];
			result[0] = 10;
			return result;
		} else {
			byte[] result = new byte[1];
			result[0] = 0;
			return result;
		}
	}

	/**
	 * The two-byte length prefix has its first byte left at 0. The second byte is 2 when only the
	 * SM list is sent and 4 when the primary and secondary lists are both sent.
	 */
	private static final byte[] buildCipherSuites() throws Exception {

		byte[] ciperSuite = HandshakeConstants.cipherSuitePrimary;
		byte[] h_ciperSuite = HandshakeConstants.cipherSuiteSecondary;
		byte[] lciperSuite_sm = HandshakeConstants.cipherSuiteSm;
		byte[] ciperSuitesLength = new byte[2];
		byte[] retVal;

		// Reads the config again instead of using the instance field, because this method is
		// static.
		if (EMPConfig.newInstance().isUseSM()) {
			ciperSuitesLength[1] = 2;
			retVal = Utils.joinBytes(ciperSuitesLength, lciperSuite_sm);
		} else {
			ciperSuitesLength[1] = 4;
			retVal = Utils.joinBytes(ciperSuitesLength, ciperSuite, h_ciperSuite);
		}

		return retVal;
	}

	/**
	 * Reads and decrypts the saved certificate file. It returns a length byte followed by the
	 * serial number's int value in network byte order, or {0} on any failure or absence.
	 */
	private final byte[] getCertSerialBytes() {
		byte[] retVal = null;
		byte[] certFile = null;

		try {
			certFile = ClientHello.readCertFile(ClientHello.appContext);

			if (certFile != null && certFile.length > 0) {
				Object cert = RSACipher.getCertificate(certFile);

				if (cert != null && cert instanceof X509Certificate) {
					// Only the low 32 bits of the serial survive intValue, so larger serials are
					// truncated before encoding.
					byte[] serialBytes = Utils
							.intToByteArrayInNBO(((X509Certificate) cert)
									.getSerialNumber().intValue());
					byte[] serialNumberLength = new byte[1];
					serialNumberLength[0] = (byte) serialBytes.length;
					retVal = Utils.joinBytes(serialNumberLength, serialBytes);
				}
			}

		} catch (Exception ex) {
			Utils.printException(ex);
		}

		// Falls back to {0} for a missing file, a non-X.509 object or any exception, so the hello
		// always has this field.
		if (retVal == null) {
			retVal = new byte[1];
			retVal[0] = 0;
		}

		return retVal;
	}

	/**
	 * 从sever_hello数据中获得必要信息 <br>
	 * 内容包含 包头的解析

	 */
	private final void handleServerHello(byte[] receivedBytes, Context context) throws Exception {
		// Full-path parse of the first reply. It sets mRNS, the session cookie, serverPublicKey
		// and the certificate-request flag, which sendClientKeyExchange then relies on.
		int curPos = 0;
		// The whole reply is kept as serverHelloBody for both Finished transcripts on the full
		// path, not just the hello portion.
		this.serverHelloBody = receivedBytes;
		Utils.printLog("ServerHelloResponse ---->", "");
		// 取得Server_Hello位于的部分
		curPos = parseServerHello(receivedBytes, curPos);
		// 从 Server_Hello之后的部分里面 取得 CERTIFICATE位于的部分
		curPos = parseCertificate(receivedBytes, curPos, context);
		// 取得 证书请求的部分的在包中的位置
		curPos = parseCertificateRequest(context, receivedBytes, curPos);
	}

	/**
	 * 在fullClientHello模式和fistyClientHello模式下的获得Server_Hello的出来逻辑。<br>
	 * 获得服务端随机数。<br>
	 * 返回值表示下回合的通讯可以在这个位置开始。
	 * 
	 * @return int
	 * @exception Exception
	 */
	private final int parseServerHello(byte[] bs, int curPos) throws Exception {

		// Every message starts with a one-byte type and a four-byte length. Reading the header
		// advances curPos by 5 in all cases.
		byte type = bs[curPos];// type[0]-> messagetype

		curPos += 1;
		// the length of the server_hello
		byte[] bytesNum = copyFourBytes(bs, curPos);
		curPos += 4;
		int serverHelloLength = Utils.byteArrayToIntInNBO(bytesNum, 0);
		// 不是server_hello则直接返回
		if (type != HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.server_hello
				.ordinal()]) {
			// If the first message is not a server hello, nothing is read from it, and mRNS and
			// the cookie keep their earlier values.
			return curPos;
		}
		// 掠过2 bytes ， 协议版本号
		byte[] clientVersion = new byte[2];
		System.arraycopy(bs, curPos, clientVersion, 0, 2);
		curPos += 2;

		// Gmt unix time
		byte[] gmtUnixTimeBytes = new byte[4];
		System.arraycopy(bs, curPos, gmtUnixTimeBytes, 0, 4);
		curPos += 4;

		// Server 的随机数： 28 bytes
		byte[] serverRandomBytes = new byte[28];
		System.arraycopy(bs, curPos, serverRandomBytes, 0, 28);
		curPos += 28;
		// The server time and random form the 32-byte mRNS that every later PRF seed uses. This
		// overwrites any random loaded from file.
		mRNS = Utils.joinBytes(gmtUnixTimeBytes, serverRandomBytes);

		// Session ID Length
		int sessionIdLength = bs[curPos];
		// The session-id length is one signed byte. It is then used as the array size for the id
		// copied next.
		curPos += 1;
		// Session ID
		byte[] sessionIdBytes = new byte[sessionIdLength];
		System.arraycopy(bs, curPos, sessionIdBytes, 0, sessionIdLength);
		curPos += sessionIdLength;
		Utils.printLog("session id ----> ", "");

		// cookie
		this.setSessionCookie("_session_id=" + new String(sessionIdBytes, "UTF-8"));
		// The id bytes are decoded as UTF-8 into the cookie set just above, so every later request
		// carries this session.
		Utils.printLog("session id ----> ", "");

		// 加密套件 转2个字节
		byte[] ciperSuite = new byte[2];
		// The chosen suite is read only to advance past it, 2 bytes. Nothing else uses it.
		ciperSuite[0] = bs[curPos];
		ciperSuite[1] = bs[curPos + 1];
		curPos += 2;
		return curPos;
	}

	/**
	 * 如果有下一个certificate内容，就解析证书内容，否则，直接解析密钥交换包 <br>
	 * <br>
	 * <br>
	 * 
	 * @return int
	 * @exception Exception
	 */

	private final int parseCertificate(byte[] bs, int curPos, Context context)
			throws Exception {
		// With fewer than two bytes left there is no further message, and the position is returned
		// unchanged.
		if (curPos > (bs.length - 2))
			return curPos;
		byte type = bs[curPos];
		curPos += 1;
		byte[] bytesNum = copyFourBytes(bs, curPos);
		curPos += 4;

		int length = Utils.byteArrayToIntInNBO(bytesNum, 0);

		if (type != HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.certificate
				.ordinal()]) {
			return curPos;
		}
		// Copies exactly the declared length. A length past the end of the array makes
		// System.arraycopy throw, and the constructor then reports a TLS failure.
		byte[] serverCertificate = new byte[length];
		System.arraycopy(bs, curPos, serverCertificate, 0, length);

		curPos += length;

		// 验证证书是否正确，如果正确则继续加密通信，否则提示访问非法。
		verifyServerCertificate(serverCertificate, context);

		// After a successful check, serverPublicKey now comes from the certificate in this reply,
		// not from the saved file.
		return curPos;
	}

	/**
	 * @exception Exception
	 */
	private final void verifyServerCertificate(byte[] certificate, Context context)
			throws IOException, CertificateException, Exception {
		// Only a certificate that passes verifyCertificate replaces the public key and is saved.
		// That saved copy is what later allows the resumed path.
		if (RSAAdapter.verifyCertificate(certificate, CERTIFICATE_PATH, context)) {
			this.serverPublicKey = RSAAdapter
					.getPublicKey(RSAAdapter
							.getCertificate(certificate));

			// 得到合法证书后，本地保存此次证书。
			saveCertFile(certificate, context);
		} else {
			// A failed check throws a TlsException whose message ends with the configured error
			// code and 9010.
			String s = EMPTips.getTLSVerifyCertificateFail();
			String errorCode = EMPTips.getErrorCode();
			if (!Utils.isEmpty(errorCode)) {
				s += errorCode + "9010";
			}
			throw new EMPExceptionUtils.TlsException(s);
		}
	}

	/**
	 * Encrypts with the customer key when one is set, then writes the certificate file. Failures
	 * are only logged.
	 */
	private static final void saveCertFile(byte[] rnsBytes, Context context) {

		try {
			byte[] cryptFile = ClientHello.encryptWithCustomerKey(rnsBytes);
			writeFile(context, CER_FILENAME, cryptFile);

		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * 如果存在证书申请包，程序继续向下走，如果没有则再解析 changeCipherSpec的部分的在包中的位置

	 * @return int
	 * @exception Exception
	 */
	private final int parseCertificateRequest(Context context, byte[] bs, int curPos)
			throws Exception {

		// If no bytes remain, the request flag is cleared. A message of another type leaves the
		// flag as it was.
		if (curPos > (bs.length - 2)) {
			this.certificateRequested = false;
			return curPos;
		}

		byte type = bs[curPos];
		curPos += 1;
		byte[] bytesNum = copyFourBytes(bs, curPos);
		curPos += 4;

		int length = Utils.byteArrayToIntInNBO(bytesNum, 0);

		if (type != HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.certificate_request
				.ordinal()]) {
			return curPos;
		}
		byte certType = bs[curPos];
		curPos += 1;

		// The flag is also saved to preferences, so buildCertificateMessage sends a client
		// certificate on later handshakes even if the server does not ask again.
		this.certificateRequested = true;
		AndroidPreferenceDB.ANDROIDDB.putString(serverTwowaySignKey,
				String.valueOf(this.certificateRequested));

		return curPos;
	}

	/**
	 * 
	 * @return <br>
	 *         byte[] 服务端对此次client_key_exchange通讯的响应
	 * @exception Exception
	 */
	private final byte[] sendClientKeyExchange(Context context, String url,
			String versionName, byte[] clientHelloBites,
			byte[] sererHelloBites, EMPThreadPool.Task task) throws Exception {

		// 如果，存在证书申请，请求TMS（证书管理中心）进行证书申请通讯，后在继续。
		requestCertificate(context, url, "/user/make_cert?");

		// 1/6
		byte[] clientKeyExchangeBytes = buildClientKeyExchange();

		// 2/6
		byte[] clientCertificate = null;
		// Same tolerance as the resumed path: a missing certificate or signature is logged and the
		// message is sent without it.
		try {
			clientCertificate = buildCertificateMessage(context, url);
		} catch (Exception e) {
			Utils.printException(e);
		}

		// 3/6
		byte[] clientCertificateVerify = null;
		// On the full path the signed data is the full client hello, the whole first server reply,
		// and key exchange plus certificate.
		try {
			clientCertificateVerify = buildCertificateVerify(context,
					clientHelloBites, sererHelloBites,
					Utils.joinBytes(clientKeyExchangeBytes, clientCertificate));
		} catch (Exception e) {
			Utils.printException(e);
		}

		// 4/6
		byte[] changeCipherSpecBytes = buildChangeCipherSpec();

		// Hashed in buildFinishedMessage together with the earlier hello bodies, which also sets
		// masterSecret for the next step.
		byte[] handshakeMessageBytes = Utils.joinBytes(clientKeyExchangeBytes,
				clientCertificate, clientCertificateVerify,
				changeCipherSpecBytes);

		// 5/6
		byte[] clientFinish = buildFinishedMessage(concatBytes(new byte[][] {
				clientHelloBody, serverHelloBody, handshakeMessageBytes }));

		byte[] offlineBody = buildOfflineBody();

		/**
		 * byte[] 加密 -> <br/>
		 * client_key_exchange &serverKeyExchange <br/>
		 * change cipher spec <br/>
		 * client finished 把备份的到此之前所有的数据做HMD5和SHA1，使用产生的主密钥型成的seed值进行进行加密运算 <br/>
		 * 把加密后的信息放在包体里发送
		 **/

		clientKeyExchangeBytes = Utils.joinBytes(clientKeyExchangeBytes,
				clientCertificate, clientCertificateVerify,
				changeCipherSpecBytes, clientFinish, offlineBody);
		// The offline records are trimmed off again so clientFinishBody matches the bytes covered
		// by the server's Finished.
		int finishBodyLength = (offlineBody == null) ? clientKeyExchangeBytes.length
				: (clientKeyExchangeBytes.length - offlineBody.length);
		// 保存不含离线数据的ClientFinish块
		this.clientFinishBody = new byte[finishBodyLength];
		System.arraycopy(clientKeyExchangeBytes, 0, this.clientFinishBody, 0,
				finishBodyLength);

		String uri="";
		// url here is the server base URI. The client type from config and the version name form
		// the ota_version parameter.
		uri = url.concat("/user/exchange?").concat("&ota_version=").concat(config.getClientType()).concat("-UMP-")
				.concat(versionName).concat("-080901");

		// Same sign rule as sendHandshake. mPMS was set by buildClientKeyExchange just above.
		if (mTlsVersion >= TLS_VERSION_1_3) {
			String str = AppVerify.verifyAndEncode(mPMS,  context);
			if(null==str || str.equals("")){
				str="0";
			}
			String signUri = Utils.escapeURIComponent(str);
			uri = uri.concat("&sign=").concat(signUri);
		}

		uri = uri + this.buildExtraParams(context);

		// 发送到服务器进行main通讯
		try {
			// Sent as an octet-stream post with the optional task. The raw reply goes to
			// handleServerKeyExchangeResponse.
			return (byte[]) httpManager.sendPostRequest(uri,
					Base64.encode(clientKeyExchangeBytes), false, null,
					"application/octet-stream", task);
		} catch (EMPExceptionUtils.HttpResponseException e) {
			String httpMsg = EMPTips.getTLSHttpConnectFail();
			String errorCode = EMPTips.getErrorCode();
			if (!Utils.isEmpty(errorCode)) {
				httpMsg += errorCode
						+ String.valueOf(httpManager.mResponseCode);
			}
			throw new EMPExceptionUtils.TlsException(httpMsg);
		}

	}

	/**
	 * 请求TMS生成证书，后将证书由TMS证书管理中心下载，之后一直使用。 如果删除程序进行重新安装，将会删除证书，之后需要再次向TMS申请证书
	 */
	private void requestCertificate(Context context, String tmsUserCdoe,
			String typUrl) {

		// Does nothing unless two-way authentication is configured or the server requested a
		// certificate. Every failure is logged and swallowed, so the handshake goes on without a
		// client certificate.
		try {

			if (this.twowayAuthentication || this.certificateRequested) {
				// 检测本地是否已经存在证书；如果不存在继续发送到TMS（证书管理中心）获得证书，后使用。
				// 如果存在，就直接使用。

				// 检查证书是否存在
				File file = new File(
						FileManager.FILEROOT.concat(CERTIFICATE_FILENAME));
				// An existing, readable certificate file ends the method, so a new key pair is
				// created only when none is stored.
				if (file.exists()) {
					Object buf = FileManager.readFileByAD(context,
							CERTIFICATE_FILENAME);
					if (null != buf) {
						return;
					}
				}

				// The password combines a fixed prefix with the current time, so each generation
				// gets a different password. The key pair is then read back from PUBLIC_KEY_PATH.
				String pwd = "RYTEMP" + System.currentTimeMillis();
				RSAAdapter.genKeys(context, pwd);
				Object publicKey = RSAAdapter.readPublicKeyFormAD(context,
						PUBLIC_KEY_PATH);

				String url = "";

				// In SM mode the public key is raw bytes sent as parameter k. Otherwise the RSA
				// modulus and exponent are sent as n and e. All values are Base64-encoded and then
				// URI-escaped.
				if (EMPConfig.newInstance().isUseSM()) {

					byte[] k = (byte[]) publicKey;
					String id = Utils.getUUID(context);
					url = tmsUserCdoe.concat(typUrl).concat("k=").concat(Utils.escapeURIComponent(Base64.encode(k))).concat("&id=")
							.concat(Utils.escapeURIComponent(id));
				} else {

					RSAPublicKey key = (RSAPublicKey) publicKey;
					url = tmsUserCdoe.concat(typUrl).concat("n=")
							.concat(Utils.escapeURIComponent(Base64.encode(key.getModulus().toByteArray())))
							.concat("&e=")
							.concat(Utils.escapeURIComponent(Base64.encode(key.getPublicExponent().toByteArray())))
							.concat("&id=")
							.concat(Utils.escapeURIComponent(Utils.getUUID(context)));
				}

				// The response body is stored as the client certificate that
				// buildCertificateMessage reads.
				byte[] responseBytes = (byte[]) httpManager
						.sendPostRequest(url, "", false, null, null, null);

				FileManager.saveFileByAD(context, responseBytes,
						CERTIFICATE_FILENAME);
			}
		} catch (Exception ex) {
			Utils.printException(ex);
		}
	}

	/**
	 * client_key_exchange包的创建，包含公钥计算等的容易增多的步骤。 <br>
	 * 因此方法的独立化。
	 * 
	 * @exception Exception
	 * @return <br>
	 *         byte[]
	 */
	private final byte[] buildClientKeyExchange() throws Exception {
		// The pre-master secret is set in mPMS before encryption, because the sign parameter and
		// computeVerifyData read it from there.
		byte[] retVal;
		// ClientKeyExchange

		byte[] clinetPremasterBytes = this.buildPreMasterSecret();
		mPMS = clinetPremasterBytes;
		Utils.printLog("PreMasterSecret ---->", "");

		byte[] E0_0 = { (byte) 0x00 };
		// Plaintext is the 48-byte pre-master secret, the 32-byte mRNS and a single 0x00 byte, 81
		// bytes in all, before RSA encryption.
		byte[] preMasterSecretBytes1 = Utils.joinBytes(clinetPremasterBytes,
				ClientHello.mRNS, E0_0, null);

		// Needs serverPublicKey from the saved certificate or the verified server certificate.
		// With a null key this step fails and the handshake aborts.
		byte[] preMasterSecretBytes = RSAAdapter.doPublicEncrypt(
				preMasterSecretBytes1,
				serverPublicKey, "RSA/ECB/PKCS1Padding");

		byte[] type = new byte[1];
		type[0] = HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.client_key_exchange
				.ordinal()];
		// The length is that of the RSA ciphertext, which follows the key size and not the 81-byte
		// plaintext.
		byte[] length = Utils.intToByteArrayInNBO(preMasterSecretBytes.length);
		retVal = Utils.joinBytes(type, length, preMasterSecretBytes);
		return retVal;
	}

	/**
	 * 获得预备的主密码，用来产生主密码
	 * 
	 * @exception Exception
	 */
	private final byte[] buildPreMasterSecret() throws Exception {

		// PMS 子组件 version号，2字节
		byte[] clientVersionBytes = getClientVersion();
		// PMS 子组件 随机数，46字节
		byte[] clientPobulicValueBytes = getClientRandom(46);
		// 2 version bytes followed by 46 random bytes, 48 bytes in total.
		return Utils.joinBytes(clientVersionBytes, clientPobulicValueBytes);
	}

	/**
	 * 一次通讯中 需要客户端发送公钥到服务器端的扩展处理 证书包
	 * @exception Exception
	 */
	private final byte[] buildCertificateMessage(Context context, String tmsUserCode)
			throws Exception {
		// The flag saved by parseCertificateRequest can only set certificateRequested to true
		// here. It is never cleared.
		String s = AndroidPreferenceDB.ANDROIDDB
				.getString(this.serverTwowaySignKey);
		if (null != s && s.toString().equalsIgnoreCase("true"))
			certificateRequested = true;

		// Returns null when neither side asks for a client certificate, or when the version is
		// below 1.2.
		if (!this.twowayAuthentication && !this.certificateRequested) {
			return null;
		}
		// 1.2之后的版本，支持此提供双向验证。以前的版本我们这里不使用，其他IB可能需要再建立一个Method和后存来请求服务器的证书
		if (mTlsVersion < TLS_VERSION_1_2) {
			return null;
		}

		// Reads the certificate saved by requestCertificate. If that file cannot be read, the null
		// buffer makes the length step throw, and the callers log it and send no certificate.
		byte[] certBuf = (byte[]) FileManager.readFileByAD(context,
				CERTIFICATE_FILENAME);
		byte[] type = new byte[1];
		type[0] = HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.certificate
				.ordinal()];

		byte[] certLength = Utils.intToByteArrayInNBO(certBuf.length);

		return Utils.joinBytes(type, certLength, certBuf);
	}

	/**
	 * 一次通讯中 需要客户端证书的存在时候，客户端签名的处理 当然，仅仅是在TMS等需要提供签名的时候的处理。
	 * 
	 * @param context
	 * @param handShakeBytes
	 * @param handShakeBytes2
	 * @param certificateBytes
	 * @return
	 * @throws Exception
	 */
	private final byte[] buildCertificateVerify(Context context,
			byte[] handShakeBytes, byte[] handShakeBytes2, byte[] certificateBytes)
			throws Exception {
		byte[] certificateVerifyBytes = null;

		// Returns null if any input is null or empty. On both paths a missing certificate message
		// therefore also means no certificate verify.
		if (handShakeBytes == null || handShakeBytes2 == null
				|| certificateBytes == null) {
			return null;
		}
		if (handShakeBytes2.length == 0 || handShakeBytes.length == 0
				|| certificateBytes.length == 0) {
			return null;
		}
		if (!this.twowayAuthentication && !this.certificateRequested) {
			return null;
		}

		/*
		 * 1.2之后的版本，支持此提供双向验证。以前的版本我们这里不使用，其他IB可能需要再建立一个Method和后存来请求服务器的证书
		 */
		if (mTlsVersion < TLS_VERSION_1_2) {
			return null;
		}

		// The three inputs are hashed together: MD5 gives 16 bytes and SHA-1 gives 20, 36 bytes in
		// all.
		byte[] bb = Utils.joinBytes(handShakeBytes, handShakeBytes2,
				certificateBytes);
		byte[] md5Bytes = computeMd5(bb);// 计算MD5

		byte[] sha1Bytes = computeSha1(bb);// 计算SHA1

		byte[] type = new byte[1];
		type[0] = HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.certificate_verify
				.ordinal()];

		bb = Utils.joinBytes(md5Bytes, sha1Bytes);
		int len = bb.length;

		byte[] data = null;

		// In SM mode the 36 hash bytes are signed as they are.
		if (EMPConfig.newInstance().isUseSM()) {
			data = new byte[len];
			for (int i = 0; i < len; i++)
				data[i] = bb[i];
		} else {
			// For RSA with NoPadding the data is right-aligned in a 128-byte block: 128 − 36 = 92
			// leading zero bytes, then the hashes from index 92.
			data = new byte[128];

			int init = 128 - len;

			for (int i = 0; i < len; i++)
				data[init + i] = bb[i];
		}
		// Signs with the private key read from PRIVATE_KEY_PATH. The length that follows is the
		// signature length.
		bb = RSAAdapter
				.doSign(data, RSAAdapter.readPrivateKeyFormAD(
						context, PRIVATE_KEY_PATH), "RSA/ECB/NoPadding",
						context);
		byte[] certLength = Utils.intToByteArrayInNBO(bb.length);

		certificateVerifyBytes = Utils.joinBytes(type, certLength, bb);

		return certificateVerifyBytes;
	}

	/**
	 * Returns null after logging if hashing throws.
	 */
	private final byte[] computeMd5(byte[] bb) {
		try {
			return HMacAdapter.MD5(bb);
		} catch (Exception e) {
			Utils.printException(e);
		}

		return null;
	}

	private final byte[] computeSha1(byte[] bb) {
		try {

			return HMacAdapter.SHA1(bb);
		} catch (Exception e) {
			Utils.printException(e);
		}

		return null;
	}

	/**
	 * @exception Exception
	 */
	private final byte[] buildChangeCipherSpec() throws Exception {
		// A fixed three-part message: type, a length of 1, and a single 0 byte.
		byte[] retVal;

		byte[] changeCihperSpecBytes = new byte[1];
		changeCihperSpecBytes[0] = 0;
		byte[] type = new byte[1];
		type[0] = HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.ChangeCipherSpec
				.ordinal()];

		// Change Cipher Spec 只有一个byte
		byte[] length = Utils.intToByteArrayInNBO(1);
		retVal = Utils.joinBytes(type, length, changeCihperSpecBytes);

		return retVal;
	}

	/**
	 * 拼接多个字节数组
	 * 
	 * @param buffer
	 * @return
	 * @exception Exception
	 */
	private static final byte[] concatBytes(byte[]... buffer) throws Exception {
		return Utils.joinBytes(buffer);

	}

	/**
	 * byte[] 加密 -> <br/>
	 * clinetKeyExchange&serverkeyExchange <br/>
	 * change cipher spec <br/>
	 * client finished
	 * @param handshakeMessageBytes
	 * @return
	 * @exception Exception
	 */
	private final byte[] buildFinishedMessage(byte[] handshakeMessageBytes)
			throws Exception {
		// Framed like all other messages. The body is the 12-byte verify data.
		byte[] retVal;
		byte[] type = new byte[1];
		type[0] = HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.finished
				.ordinal()];
		byte[] verifyData = computeVerifyData(handshakeMessageBytes);
		// 类型 + 长度 + verify data

		byte[] length = Utils.intToByteArrayInNBO(verifyData.length);
		retVal = Utils.joinBytes(type, length, verifyData);

		return retVal;
	}

	/**
	 * @exception Exception
	 * @return <br>
	 *         byte[]
	 */
	private final byte[] computeVerifyData(byte[] bytes) throws Exception {
		// Also derives and stores masterSecret, so handleServerKeyExchange2 can decrypt the server
		// key exchange only after a client Finished has been built.
		byte[] md5_;
		byte[] sha1_;
		byte[] verifyData;
		byte[] param;
		byte[] seed;
		byte[] label;
		byte[] fullseed;
		int verifyDataLength = 12;
		byte label_data[] = HMac.TLS_MD_CLIENT_FINISH_CONST();

		Utils.printLog("getVerifyData() label ---->", "");
		md5_ = HMacAdapter.MD5(bytes);
		Utils.printLog("getVerifyData() encryptedMd5 ---->", "");
		byte[] shabuff = bytes;
		sha1_ = HMacAdapter.SHA1(shabuff);
		Utils.printLog("getVerifyData() encryptedSha1 ---->", "");
		// The seed is MD5(16) followed by SHA-1(20) of all handshake bytes so far, 36 bytes.
		seed = Utils.joinBytes(md5_, sha1_);
		Utils.printLog("getVerifyData() seed ---->", "");

		label = label_data;
		// Client random first, then server random. The same order is used in
		// handleServerKeyExchange2.
		param = Utils.joinBytes(clientHelloRandom, mRNS);
		byte[] PRE_MASTER_SECRET = mPMS;
		// 68 bytes are derived so the result can be sliced by getAESKey (0–31), getAESIv (32–47)
		// and extractHmacKey (48–67).
		fullseed = prf(PRE_MASTER_SECRET,
				HMac.TLS_MD_MASTER_SECRET_CONST(), param, 68);
		// The 12-byte verify data comes from this 68-byte secret with the client-finish label.
		masterSecret = fullseed;
		// Finished 最终 对所有的通讯进行HMAC计算和验证 获得12的byte[]
		verifyData = TlsPrf.derive(masterSecret, label, seed, verifyDataLength);
		return verifyData;
	}

	/******************************************
	 * Parsing Data Methods
	 ******************************************/

	/**
	 * @exception Exception
	 * @return int
	 */
	private int parseServerKeyExchange(byte[] response, int curPos)
			throws Exception {

		// A message of another type is not consumed beyond its header, and no keys are derived.
		byte type = response[curPos];
		curPos += 1;
		// the length of the content
		byte[] bytesNum = copyFourBytes(response, curPos);
		curPos += 4;
		int length = Utils.byteArrayToIntInNBO(bytesNum, 0);
		byte[] encryptedServerKeyExchange = null;
		if (type == HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.server_key_exchange
				.ordinal()]) {

			encryptedServerKeyExchange = new byte[length];
			System.arraycopy(response, curPos, encryptedServerKeyExchange, 0,
					length);

			Utils.printLog(
					"handlerServerKeyExchange() encryptedServerKeyExchange ---->", "");
			// Decrypts and checks the body, then sets serverRandom, mPMS2 and all session keys
			// before curPos moves on.
			handleServerKeyExchange2(encryptedServerKeyExchange);
			curPos += length;
		}

		return curPos;

	}

	/**
	 * @exception Exception
	 * @return <br>
	 *         int
	 */
	private int parseChangeCipherSpec(byte[] response, int curPos)
			throws Exception {

		// Only the header is always read. For the expected type, curPos moves past the declared
		// length, normally 1.
		byte type = response[curPos];// type[0]-> messagetype
		curPos += 1;
		byte[] bytesNum = copyFourBytes(response, curPos);
		curPos += 4;
		int length = Utils.byteArrayToIntInNBO(bytesNum, 0);
		int cipherSpec = -1;
		if (type == HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.ChangeCipherSpec
				.ordinal()]) {
			cipherSpec = response[curPos];
			// The spec byte itself is read but has no effect on later steps.
			curPos += length;

			Utils.printLog("handleChangeCipherSpec() cipherSpec ---->",
					"");
		}

		return curPos;
	}

	/**
	 * 主密钥解密后，包含，server_hello的主要信息。 此处组装后，生成PreMasterSecret2
	 * 
	 * @param serverKeyExchangeBody
	 * @exception Exception
	 */
	private final void handleServerKeyExchange2(byte[] serverKeyExchangeBody)
			throws Exception {

		// The 68-byte masterSecret from computeVerifyData supplies the AES key (bytes 0–31), the
		// IV (32–47) and, in verifyHMacSha12, the HMAC key (48–67).
		byte[] key = masterSecret;
		byte[] aesKey = getAESKey(key);
		byte[] aesIV = getAESIv(key);
		byte[] decryptedSKE = AESAdapter.decrypt(
				serverKeyExchangeBody, aesKey, aesIV);
		Utils.printLog("handleServerKeyExchange() decryptedSKE ---->", "");
		int curPos = 0;
		// Decrypted layout: time(4), random(28), suite(2), pre-master part(46), then a hash of 32
		// bytes in SM mode or 20 otherwise.
		byte[] gmtUnixTimeBytes = new byte[4];
		System.arraycopy(decryptedSKE, curPos, gmtUnixTimeBytes, 0, 4);
		curPos += 4;

		Utils.printLog("handleServerKeyExchange() gmtUnixTimeByts ---->",
				"");

		byte[] serverRandom2Bytes = new byte[28];
		System.arraycopy(decryptedSKE, curPos, serverRandom2Bytes, 0, 28);
		curPos += 28;

		Utils.printLog("handleServerKeyExchange() serverRandom2_ ---->",
				"");

		// This second server random replaces serverRandom and is what saveRnsFile stores for the
		// next resumed handshake.
		serverRandom = Utils.joinBytes(gmtUnixTimeBytes,
				serverRandom2Bytes);
		byte[] cipherSuiteBytes = new byte[2];
		System.arraycopy(decryptedSKE, curPos, cipherSuiteBytes, 0, 2);
		curPos += 2;
		// Offset 34 here. The hash that follows starts at offset 80.
		byte[] preMasterSecretBytes2 = new byte[46];
		System.arraycopy(decryptedSKE, curPos, preMasterSecretBytes2, 0,
				46);
		curPos += 46;

		byte[] serverMasterHash;
		// The hash covers the 80 bytes made of serverRandom, suite and pre-master part. A mismatch
		// throws before any session key is derived.
		if (config.isUseSM()) {
			serverMasterHash = new byte[32];
			System.arraycopy(decryptedSKE, curPos, serverMasterHash, 0, 32);
		} else {
			serverMasterHash = new byte[20];
			System.arraycopy(decryptedSKE, curPos, serverMasterHash, 0, 20);
		}

		// 验证 为了加大协商的安全验证，协商包含hash值
		verifyHMacSha12(
				key,
				Utils.joinBytes(this.serverRandom, cipherSuiteBytes,
						preMasterSecretBytes2), serverMasterHash);

		// 从解密出来的数据里获取的带密码
		mPMS2 = Utils.joinBytes(cipherSuiteBytes,
				preMasterSecretBytes2);

		// The seed uses mRNS, not the second random just decrypted. For example, a 32-byte client
		// random followed by a 32-byte mRNS gives a 64-byte seed.
		byte[] seed = Utils.joinBytes(this.clientHelloRandom, mRNS);
		// Derived from the 48-byte mPMS2 (suite plus pre-master part). It is used both for the key
		// block and for checking the server Finished.
		this.sessionMasterSecret = this.prfMasterSecret(mPMS2, seed);
		this.deriveSessionKeys(this.sessionMasterSecret, seed);
	}

	/**
	 * Parse the Finish block. <br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @param finished
	 *            Server端的Finish 块body部分
	 * @param curPos
	 *            当前的字节的位置
	 * @exception Exception
	 */
	private int parseFinished(byte[] finished, int curPos) throws Exception {
		byte[] verifyData = null;

		// If the message is not a Finished, verifyData stays null and is still passed to the check
		// below.
		byte type = finished[curPos];

		curPos += 1;
		byte[] bytesNum = copyFourBytes(finished, curPos);
		curPos += 4;
		int length = Utils.byteArrayToIntInNBO(bytesNum, 0);
		// The check runs after the copy and throws a TlsException on mismatch, so no init content
		// is parsed when the server Finished is wrong.
		if (type == HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.finished
				.ordinal()]) {
			verifyData = new byte[length];
			System.arraycopy(finished, curPos, verifyData, 0, length);
			curPos += length;
			Utils.printLog("handleFinish() verifyData ---->", "");

		}

		// 验证服务端返回的finish包是否合法
		verifyFinishData2(verifyData);

		return curPos;
	}

	/**
	 * @return 加密通讯返回结果.
	 */
	private String parseInitContent(byte[] initContent, int curPos) {

		// Any parse or decrypt failure is logged and the empty string is returned, so the
		// handshake still counts as complete.
		String tempString = "";

		try {

			byte type = initContent[curPos];
			curPos += 1;

			byte[] bytesNum = copyFourBytes(initContent, curPos);
			curPos += 4;

			int length = Utils.byteArrayToIntInNBO(bytesNum, 0);

			// Decrypted with the server key and IV that deriveSessionKeys just stored, so this
			// must run after the server key exchange has been handled.
			if (type == HandshakeConstants.messageTypeCodes[HandshakeConstants.MessageType.InitContent
					.ordinal()]) {
				byte[] encryptedInit = new byte[length];
				System.arraycopy(initContent, curPos, encryptedInit, 0, length);
				curPos += length;
				// The text is decoded with the platform default charset.
				byte[] decryptedInitContent = AESAdapter.decrypt(encryptedInit,
						AESCipher.serverKey_, AESCipher.serverIv_);
				tempString = new String(decryptedInitContent);
				Utils.printLog("init content data init--->", tempString);
			}
			// Offline results, if any, start right after the init content.
			handleOfflineResult(initContent, curPos);
		} catch (Exception ex) {
			Utils.printException(ex);
		}

		return tempString;
	}

	/******************************************
	 * Saving Data Methods
	 ******************************************/

	private static final void saveRnsFile(byte[] rnsBytes, Context context) {

		// Stores the server random for the constructor's resumed path. A failed write only logs,
		// so the next start falls back to the full handshake.
		try {
			byte[] cryptFile = ClientHello.encryptWithCustomerKey(rnsBytes);

			writeFile(context, RNS2_FILENAME, cryptFile);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	private static final void writeFile(Context context, String fileName,
			byte[] buffer) {

		FileOutputStream os = null;

		try {
			// MODE_PRIVATE replaces any existing content, so each save keeps only the latest
			// value.
			os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			byte[] empytArr = new byte[0];
			os.write(empytArr);
			os.write(buffer);
			os.flush();
			os.close();
		} catch (Exception e) {
			Utils.printException(e);
		}

	}

	/******************************************
	 * Utility Methods
	 ******************************************/

	/**
	 * Verifies the HMAC
	 * 
	 * @param key
	 * @param message
	 * @param hash
	 * @exception Exception
	 */
	private final void verifyHMacSha12(byte[] key, byte[] message, byte[] hash)
			throws Exception {
		// The HMAC key is bytes 48–67 of the given key, which needs at least 68 bytes.
		byte[] dashKey = null;
		// analytical master key
		dashKey = extractHmacKey(key);

		// A null result throws a TlsException whose message ends with the error code and 9020.
		byte[] finalHash = HMacAdapter.encryptHMAC(message, dashKey,
				"HmacSHA1");
		if (finalHash == null) {
			String s = EMPTips.getTLSVerifyHMacFail();
			String errorCode = EMPTips.getErrorCode();
			if (!Utils.isEmpty(errorCode)) {
				s += errorCode + "9020";
			}
			throw new EMPExceptionUtils.TlsException(s);
		}
		// Only the HmacSHA1 output length is compared, 20 bytes. In SM mode the last 12 bytes of
		// the 32-byte hash are never checked. The first differing byte throws with 9021.
		for (int i = 0; i < finalHash.length; i++) {
			if (finalHash[i] != hash[i]) {
				String s = EMPTips.getTLSVerifyHMacFail();
				String errorCode = EMPTips.getErrorCode();
				if (!Utils.isEmpty(errorCode)) {
					s += errorCode + "9021";
				}
				throw new EMPExceptionUtils.TlsException(s);
			}
		}

		Utils.printLog("verifyHMacSha1() verify passed! ---->", "");
	}

	/**
	 * Calculate the prf of the master secret
	 * 
	 * @param pms
	 * @param clientServerRandom
	 * @exception Exception
	 */
	private final byte[] prfMasterSecret(byte[] pms, byte[] clientServerRandom)
			throws Exception {

		// A label different from computeVerifyData's, producing 48 bytes.
		byte[] prfLabel = HMac.TLS_MD_MASTER_SECRET2_CONST();

		return prf(pms, prfLabel, clientServerRandom, 48);
	}

	/**
	 * @param secret
	 * @param label
	 * @param seed
	 * @param size
	 * @exception Exception
	 */
	private final byte[] prf(byte[] secret, byte[] label, byte[] seed, int size)
			throws Exception {

		return TlsPrf.derive(secret, label, seed, size);
	}

	/**
	 * Derive the session keys
	 * 
	 * @param masterSecret
	 * @param clientServerRandom
	 * @exception Exception
	 */
	private final void deriveSessionKeys(byte[] masterSecret,
			byte[] clientServerRandom) throws Exception {

		// 136 bytes are derived and split into two 68-byte halves: first for the client, second
		// for the server.
		int size = 136;

		byte[] labels = HMac.TLS_MD_CLIENT_SERVER_KEYIVMAC_CONST();
		byte[] sourceBuffer = TlsPrf.derive(masterSecret, labels,
				clientServerRandom, size);

		// Each half holds key, IV and HMAC key at offsets 0, 32 and 48 (32 + 16 + 20 = 68). The
		// three names below all point to the same array.
		byte[] sessionKey = new byte[size / 2];
		System.arraycopy(sourceBuffer, 0, sessionKey, 0, size / 2);

		Utils.printLog("getFinalKey() sessionKey_ ---->", "");

		byte[] sessionKeyAES = sessionKey;// 客户端AES密钥
		Utils.printLog("getFinalKey() sessionKey_ key ---->", "");
		byte[] sessionKeyIv = sessionKey;
		Utils.printLog("getFinalKey() sessionKey_ iv ---->", "");

		byte[] sessionKeyHmac = sessionKey;// 计算HMAC的 KEY
		Utils.printLog("getFinalKey() sessionKey_ hmac ---->", "");

		// Bytes 68–135 of the derived block, sliced the same way as the client half.
		byte[] serverKey = new byte[size / 2];
		System.arraycopy(sourceBuffer, size / 2, serverKey, 0, size / 2);
		Utils.printLog("getFinalKey() serverKey ---->", "");

		byte[] serverKeyAES = serverKey;// 获得AES密钥---->server->client
		Utils.printLog("getFinalKey() serverKey key ---->", "");

		byte[] serverKeyIv = serverKey;

		Utils.printLog("getFinalKey() serverKey iv ---->", "");

		byte[] serverKeyHmac = serverKey;// 计算HMAC的 KEY

		Utils.printLog("getFinalKey() serverKey hmac ---->", "");

		// Stored in static AESCipher fields that parseInitContent, handleOfflineResult and the
		// rest of the app read after the handshake.
		AESCipher.clientKey_ = getAESKey(sessionKeyAES);
		AESCipher.clientIv_ = getAESIv(sessionKeyIv);
		AESCipher.serverKey_ = getAESKey(serverKeyAES);
		AESCipher.serverIv_ = getAESIv(serverKeyIv);

		// Exposed through getClientHmacKey and getServerHmacKey.
		clientHmacKey = extractHmacKey(sessionKeyHmac);
		serverHmacKey = extractHmacKey(serverKeyHmac);
	}

	/**
	 * Verifies the finish data
	 * 
	 * @param storedFinishData
	 * @exception Exception
	 */
	private final void verifyFinishData2(byte[] storedFinishData)
			throws Exception {
		// The expected 12 bytes are derived from sessionMasterSecret with the server-finish label,
		// over MD5 plus SHA-1 of the stored transcript.
		int verifyDataLength = 12;

		byte[] label_data = HMac.TLS_MD_SERVER_FINISH_CONST();
		// On the full path this is client hello, the first server reply, the client Finished block
		// and the server key-exchange block. On the resumed path only the combined client bytes
		// and the server block are set by this handshake.
		byte[] sourceMessage = getFinishedHandshakeData();
		byte[] md5_ = HMacAdapter.MD5(sourceMessage);

		byte[] sha1_ = HMacAdapter.SHA1(sourceMessage);

		byte[] seed = Utils.joinBytes(md5_, sha1_);

		// Finished 最终 对所有的通讯进行HMAC计算和验证 获得12的byte[]
		byte[] data = this.sessionMasterSecret;
		byte[] label = label_data;
		// A null result throws with the error code and 9030.
		byte[] verifyData = TlsPrf.derive(data, label, seed,
				verifyDataLength);

		if (verifyData == null) {
			String s = EMPTips.getTLSVerifyFinishDataFail();
			String errorCode = EMPTips.getErrorCode();
			if (!Utils.isEmpty(errorCode)) {
				s += errorCode + "9030";
			}
			throw new EMPExceptionUtils.TlsException(s);
		}
		// Compares byte by byte over the 12 bytes, throwing with 9031 at the first difference.
		for (int i = 0; i < verifyData.length; i++) {
			if (verifyData[i] != storedFinishData[i]) {
				String s = EMPTips.getTLSVerifyFinishDataFail();
				String errorCode = EMPTips.getErrorCode();
				if (!Utils.isEmpty(errorCode)) {
					s += errorCode + "9031";
				}
				throw new EMPExceptionUtils.TlsException(s);
			}
		}

		Utils.printLog("verifyFinishData() verify passed! ---->", "");
	}

	/**
	 * @exception Exception
	 */
	private final byte[] getFinishedHandshakeData() throws Exception {

		// The order must match the server's transcript: client hello, server hello, client finish
		// body, server key exchange body.
		return Utils.joinBytes(clientHelloBody, serverHelloBody,
				clientFinishBody, serverKeyExchangeBody);
	}

	/******************************************
	 * Key Methods
	 ******************************************/

	/**
	 * Gets the AES key
	 * 
	 * @return
	 */
	public static byte[] getAESKey(byte[] key) throws Exception {
		// Takes the first 32 bytes. The key must hold at least 32 bytes, or System.arraycopy
		// throws.
		int offset = 0;
		byte[] aeskey = new byte[32];
		System.arraycopy(key, offset, aeskey, 0, aeskey.length);

		return aeskey;

	}

	/**
	 * Gets the AES IV
	 * 
	 * @return
	 */
	public static byte[] getAESIv(byte[] key) throws Exception {
		// Takes bytes 32–47, so the key must hold at least 48 bytes.
		int offset = 32;
		byte[] iv = new byte[16];
		System.arraycopy(key, offset, iv, 0, iv.length);

		return iv;
	}

	/**
	 * Takes bytes 48–67, so the input must hold at least 68 bytes.
	 */
	private byte[] extractHmacKey(byte[] data) throws Exception {
		int offset = 48;
		byte[] hmacKey = new byte[20];
		System.arraycopy(data, offset, hmacKey, 0, hmacKey.length);

		return hmacKey;
	}

	/**
	 * Reads the four-byte length that follows each message type. Fewer than four remaining bytes
	 * make System.arraycopy throw.
	 */
	private byte[] copyFourBytes(byte[] bytes, int curPos) {
		byte[] temp = new byte[4];
		System.arraycopy(bytes, curPos, temp, 0, 4);
		return temp;
	}

	/****************************
	 * Extra Methods
	 ***************************************/

	/**
	 * Initializes a random byte array
	 * 
	 * @param 需要随机生成的数组尺寸
	 * @return 已创建的客户端随机数
	 */
	public static byte[] getClientRandom(int arrSize) throws Exception {
		// Uses a new SecureRandom each call. Sizes used here are 28 for the hello random and 46
		// for the pre-master secret.
		byte[] clientRandom = new byte[arrSize];
		new SecureRandom().nextBytes(clientRandom);
		return clientRandom;
	}

	/**
	 * Returns an empty string online. In offline mode the context must be an Activity, or the cast
	 * throws.
	 */
	private String buildExtraParams(Context context) {
		String str = "";

		if (offlineMode) {
			// The resource version is added only when the offline version is at least 2.0.
			str += "&platform=" + Utils.getPlatform().toLowerCase()
					+ "&resolution="
					+ Utils.getScreenResolution((Activity) context);
			if (config.getOfflineVersion() >= 2.0f) {

				str += "&res_ver="
						+ String.valueOf(config.getOfflineVersion());
			}
		}

		return str;
	}

	/**
	 * Returns null online. In offline mode it returns two records, type 12 with the app version
	 * and type 13 with the description, each with a 4-byte length.
	 */
	private byte[] buildOfflineBody() throws Exception {
		byte[] value = null;

		if (offlineMode) {

			String requenstStr = AndroidResources.Offline.getAppVersion();
			String optionStr = AndroidResources.Offline.getAppDesc();
			Utils.printLog("getOfflineBody --->", "reqHash:" + requenstStr
					+ "..optHash:" + optionStr);
			/***************** 请求包param list *****************/
			int offlineRequestbBodyLength = requenstStr.getBytes().length;
			// Each record is 1 type byte, 4 length bytes and the body. For example, a 3-byte
			// string gives an 8-byte record with the body at offset 5.
			byte[] sendOfflineRequestbBody = new byte[offlineRequestbBodyLength + 0x05];
			sendOfflineRequestbBody[0] = 12;
			byte[] changeBytes = Utils.intToByteArrayInNBO(offlineRequestbBodyLength);
			System.arraycopy(changeBytes, 0, sendOfflineRequestbBody, 0x01, changeBytes.length);
			System.arraycopy(requenstStr.getBytes(), 0, sendOfflineRequestbBody,
					0x05, offlineRequestbBodyLength);

			/***************** 选项包param list *****************/
			int offlineOptionbBodyLength = optionStr.getBytes().length;
			byte[] sendOfflineOptionbBody = new byte[offlineOptionbBodyLength + 0x05];
			sendOfflineOptionbBody[0] = 13;
			changeBytes = Utils.intToByteArrayInNBO(offlineOptionbBodyLength);
			System.arraycopy(changeBytes, 0, sendOfflineOptionbBody, 0x01, changeBytes.length);
			System.arraycopy(optionStr.getBytes(), 0, sendOfflineOptionbBody,
					0x05, offlineOptionbBodyLength);

			value = Utils.joinBytes(sendOfflineRequestbBody,
					sendOfflineOptionbBody);
		}
		return value;
	}

	/**
	 * Only runs in offline mode. It looks for a type-14 record after the init content and decrypts
	 * it with the server key and IV.
	 */
	private void handleOfflineResult(byte[] initContent, int curPos) {
		if (!offlineMode)
			return;

		try {
			String offlineResult = null;
			// If no bytes remain, offlineResult stays null and that null is still passed to
			// setAppDesc below.
			if (initContent.length > curPos) {
				byte type = initContent[curPos];
				curPos += 1;

				byte[] bytesNum = copyFourBytes(initContent, curPos);
				curPos += 4;

				int length = Utils.byteArrayToIntInNBO(bytesNum, 0);

				if (type == 14) {
					byte[] encryptedResult = new byte[length];
					System.arraycopy(initContent, curPos, encryptedResult, 0,
							length);
					curPos += length;

					byte[] offlineResultBody = AESAdapter.decrypt(
							encryptedResult, AESCipher.serverKey_,
							AESCipher.serverIv_);
					offlineResult = new String(offlineResultBody);
				}
			}

			// Any other record type also leaves the result null.
			Utils.printLog("handleOffline result--->", offlineResult);
			AndroidResources.Offline.setAppDesc(offlineResult);
		} catch (Exception ex) {
			Utils.printException(ex);
		}
	}

	/********************** file cryption ***********************/
	protected final static byte[] encryptWithCustomerKey(byte[] planeData) {

		// Null input returns null. Without both customer key and IV, or when encryption throws,
		// the data is returned unencrypted.
		if (planeData == null)
			return null;

		byte[] cryptData = null;

		// 使用用户密码加密
		if (AESCipher.customerKey_ != null && AESCipher.customerIv_ != null)
		{
			try {
				cryptData = AESAdapter.encrypt(planeData,
						AESCipher.customerKey_, AESCipher.customerIv_);
			} catch (Exception e) {
				Utils.printException(e);
				cryptData = planeData;
			}
		} else {
			// A file written this way is read back unchanged only if the customer key is also
			// absent when it is read.
			cryptData = planeData;
		}

		return cryptData;
	}

	/**
	 * Mirrors encryptWithCustomerKey. A missing key or a failed decryption returns the input
	 * unchanged, so callers cannot tell whether decryption took place.
	 */
	protected final static byte[] decryptWithCustomerKey(byte[] cryptData) {

		if (cryptData == null)
			return null;

		byte[] planeData = null;
		// 使用用户密码解密
		if (AESCipher.customerKey_ != null && AESCipher.customerIv_ != null)
		{
			try {
				planeData = AESAdapter.decrypt(cryptData,
						AESCipher.customerKey_, AESCipher.customerIv_);
			} catch (Exception e) {
				Utils.printException(e);
				planeData = cryptData;
			}
		} else {
			// With no customer key set, the stored bytes are treated as plain data.
			planeData = cryptData;
		}

		return planeData;
	}
	/********************** file cryption ***********************/
}
