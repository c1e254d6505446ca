/*
 * Extends the socket downloader with a versioned block packet, optional TLS and, depending on
 * mode, signing and AES encryption. mode comes from settings.getResultCode() once at construction.
 * open() uses a TLS socket for mode 3 and a plain socket otherwise. fetch sends modes 1 and 2
 * through requestWithTls, whose packet adds session, signature and nonce blocks, and modes 0 and 3
 * through the inherited request(), which still calls this class's buildPacket and receive. Mode 2
 * also encrypts the request with the client key and decrypts the reply with the server key. Any
 * other mode makes fetch return null.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.net.HttpManager;
import com.zalnolia.emp.net.TLSUtils;
import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.adapter.AESAdapter;
import com.zalnolia.emp.tool.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketDownloader extends SocketDownloader{
	
	protected int mode = -1;

	
	public TlsSocketDownloader(OfflineResourceManager settings,
			String baseUrl, int port) {
		super(settings, baseUrl, port);	
		mode = settings.getResultCode();		
	}
	
	
	private void connectTls() throws Exception {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// default trust managers validate the server certificate chain
		sslContext.init(null, null, null);
		SSLSocketFactory ssf = sslContext.getSocketFactory();		

		URL url = new URL(this.baseUrl);
		SSLSocket sslSocket = (SSLSocket)ssf.createSocket(url.getHost(), this.port);
		// getSession() runs the handshake if it has not run yet, and then the platform's default
		// verifier checks the host name against the session. On a mismatch the socket is closed
		// before the exception is thrown.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(url.getHost(), sslSocket.getSession())) {
			sslSocket.close();
			throw new SSLPeerUnverifiedException("Host name not verified: " + url.getHost());
		}
		// The shared fields are replaced only after verification passes, so a failed check leaves
		// them as they were.
		socket = sslSocket;
		this.inputStream = socket.getInputStream();
		this.outputStream = socket.getOutputStream();
	}
	
	@Override
	public OfflineFetcher open() {
		try {
			if(mode == 3){
				connectTls();
			}else{
				connect();
			}
			return this;
		} catch (Exception e) {
			Utils.printLog("Offline==",
					"Socket下载对象创建失败，可能为提供的IP 或 端口有误！");
			Utils.printException(e);
			return null;
		}
	}


	@Override
	public byte[] fetch(RetryableRequest req) throws Exception {
		// Unlike the superclass, only the key must be non-empty. An empty url is allowed and just
		// leaves the path prefix out.
		if (req == null || isEmpty(req.getKey())){
			return null;
		}
		request = req;
		byte[] data = null;
		if(mode == 1 || mode == 2){
			data = requestWithTls();
		}else{
			if(mode == 0 || mode == 3){
				data = request();
			}
		}
		return data;
	}
		
	protected boolean isEmpty(String filePath) {
		return Utils.isEmpty(filePath);
	}
	

	private byte[] requestWithTls() {
		byte[]data = null;
		try {
			// putGroup runs in finally, so it follows every getGroup even when building, sending
			// or receiving throws.
			TLSUtils.getGroup();
			if (send(buildPacket()) )  {
				data = receive();
			}
		}catch(Exception e){
			Utils.printException(e);
		}finally{
			try {
				TLSUtils.putGroup();
			} catch (Exception e) {
				Utils.printException(e);
			}	
		}	
		return data;
	}
	
	// packet: 2-byte protocol version, then type/length/value blocks (request, session, signature, serial number)
	@Override
	protected byte[] buildPacket() {
		// With mode 0 and a 20-byte JSON the packet is 27 bytes: two version bytes, then 0x03, the
		// length 00 00 00 14 and the JSON.
		String requestJson = buildRequestJson();
		List<byte[]> list = new ArrayList<byte[]>();
		int protocolVersionSize = 2;
		int size = protocolVersionSize;
		try{
			byte[] keyBytes = requestJson.getBytes();
			// In mode 2 the encrypted bytes, not the JSON text, are framed here and are also the
			// bytes signed below.
			if(mode == 2){
				keyBytes = AESAdapter.encrypt(keyBytes, AESCipher.clientKey_, AESCipher.clientIv_);
			}
			int jsonSz = keyBytes.length;
			byte[] json = new byte[jsonSz+5];
			byte[] jsonLen = Utils.intToByteArrayInNBO(jsonSz);
			json[0] = 0x03;
			System.arraycopy(jsonLen, 0, json, 1, jsonLen.length);
			System.arraycopy(keyBytes, 0, json, 5, jsonSz);
			size+=json.length;
			list.add(json);

			if(mode == 1 || mode == 2){
				String empCookie = HttpManager.EMP_COOKIE;
				// After trimming, drops as many leading characters as "_session_id=" has, so
				// "_session_id=ab12" yields "ab12". The cookie must start with that name.
				String sessionId = empCookie.trim().substring("_session_id=".length());
				int sessionSz = sessionId.getBytes().length;
				byte[] sessionCook = new byte[sessionSz+5];
				byte[] sessionLen = Utils.intToByteArrayInNBO(sessionSz);
				sessionCook[0] = 0x00;
				System.arraycopy(sessionLen, 0, sessionCook, 1, sessionLen.length);
				System.arraycopy(sessionId.getBytes(), 0, sessionCook, 5, sessionSz);
				size+=sessionCook.length;
				list.add(sessionCook);
				
				byte[] nonce = TLSUtils.getSerialNumber();
				
				// The signature covers the nonce followed by the request bytes. Its block is left
				// out when sign returns null, while the nonce block is always added.
				byte[] signedText = TLSUtils.sign(Utils.joinBytes(nonce, keyBytes));
				
				if(signedText != null){			
					int signedTextSz = signedText.length;
					byte[] signedText_ = new byte[signedTextSz + 5];
					byte[] signedTextLen = Utils.intToByteArrayInNBO(signedTextSz);
					signedText_[0] = 0x01;
					System.arraycopy(signedTextLen, 0, signedText_, 1, signedTextLen.length);
					System.arraycopy(signedText, 0, signedText_, 5, signedTextSz);
					size+=signedText_.length;
					list.add(signedText_);
				}
				
				int nonceSz = nonce.length;
				byte[] nonce_ = new byte[nonceSz + 5];
				byte[] nonceLen = Utils.intToByteArrayInNBO(nonceSz);
				nonce_[0] = 0x02;
				System.arraycopy(nonceLen, 0, nonce_, 1, nonceLen.length);
				System.arraycopy(nonce, 0, nonce_, 5, nonceSz);
				size+=nonce_.length;		
				list.add(nonce_);
				
			}
		}catch(Exception e){
			Utils.printException(e);
		}
	
		// Blocks follow the version bytes in list order: request 0x03, then, in modes 1 and 2,
		// session 0x00, signature 0x01 and nonce 0x02.
		byte[] result = new byte[size];
		int index = 0;
		byte[] protocolVersionBytes = protocolVersionBytes();
		for(int x = 0; x<protocolVersionBytes.length ; x++){
			result[x] = protocolVersionBytes[x];
			index += 1;
		}			
		for(int x = 0; x< list.size();x++){
			System.arraycopy(list.get(x), 0, result, index, list.get(x).length);
			index += list.get(x).length;
		}
		return result;
	}
	
	// major and minor parts of the offline version, one byte each
	private byte[] protocolVersionBytes() {
	// Splits the float's decimal text at the dot: 2.1f prints as "2.1", giving major 2 and minor
	// 1, and 1.0f gives 1 and 0.
	byte[] protocolVersionBytes = new byte[2];
		
		int majorNumber;
		
		int minorNumber;	
			
			majorNumber = (int)offlineVersion;
			minorNumber = Integer.parseInt(String.valueOf(offlineVersion).substring(String.valueOf(offlineVersion).indexOf(".")+1));
	
		protocolVersionBytes[0] = (byte)majorNumber;	
		protocolVersionBytes[1] = (byte)minorNumber;
		
		return protocolVersionBytes;
	}
	
	@Override
	protected byte[] receive() {	
		byte[] data = null;
		int rspCode = -2;
		if(socket.isInputShutdown()) {			
			return data;
		}
		try {
			// The reply version is two bytes joined as "major.minor" and parsed, so 2 and 1 become
			// 2.1. An unsupported version returns null without reading further.
			int majorVersion = (this.inputStream.read() & 0x000000FF);
			int minorVersion = (this.inputStream.read() & 0x000000FF);
			
			String versionStr = String.valueOf(majorVersion)+"."+String.valueOf(minorVersion);
			float offlineProtocolVersion = Float.valueOf(versionStr);
			
			Utils.printLog("Offline==", "TCPDownload Offline protocol Version : "+offlineProtocolVersion);
			
			if(ResourceHelper.isSupportedVersion(offlineProtocolVersion)){
				
				byte[] sign = null;
				byte[] content = null;
				// Block type 0 or 2 is content and type 1 is a signature. Type 0 with length 0
				// becomes empty content directly, because readBytes would return one byte.
				int signOrContent = (this.inputStream.read() & 0x000000FF);

				rspCode = ((this.inputStream.read() & 0x000000FF) << 24) +
				((this.inputStream.read() & 0x000000FF) << 16) +
				((this.inputStream.read() & 0x000000FF) << 8) +
				((this.inputStream.read() & 0x000000FF) << 0);

				if(signOrContent==0 && rspCode == 0){
					content = new byte[0];
				}else{
					byte[] flag = readBytes(rspCode);
					if(signOrContent == 2){
						content = flag;
					}else if(signOrContent == 1){
						sign = flag;
					}else if(signOrContent == 0){
						content = flag;
					}
				}

				// Modes 1 and 2 expect a second block, either a signature (1) or content (0). The
				// pair must pass signTheCheck, or null is returned.
				if(mode == 1 || mode == 2){
					int sc = (this.inputStream.read() & 0x000000FF);
					if(sc != -1){
						rspCode = ((this.inputStream.read() & 0x000000FF) << 24) +
						((this.inputStream.read() & 0x000000FF) << 16) +
						((this.inputStream.read() & 0x000000FF) << 8) +
						((this.inputStream.read() & 0x000000FF) << 0);
						byte[] flag2 = readBytes(rspCode);
						if(sc == 1){
							sign = flag2;
						}else if(sc == 0){
							content = flag2;
						}
						if(!TLSUtils.signTheCheck(content,sign)){
							Utils.printLog("Offline==", request.getUrl() +" / "+request.getKey() +"  验签失败!");
							return null;
						}
						
						// Decryption comes after the signature check, so the signature is checked
						// over the ciphertext.
						if(mode == 2){
							content = AESAdapter.decrypt(content, AESCipher.serverKey_, AESCipher.serverIv_);
						}						
					}
					
				}
				data = content;				
			} else {								
				data = null;
			}
		}catch(Exception ex){
			data = null;
			Utils.printException(ex);
			// A read or decrypt failure yields null and probes the link through reconnect.
			reconnect();
		}
		return data;
	}
				
}
