package com.zalnolia.emp.stub;

import java.security.interfaces.RSAPublicKey;

/**
 * One client's secure session on the stand-in, named by the _session_id the server_hello handed
 * out (the client sends it back as X-Emp-Cookie). Holds only the server's own copy of the keys.
 */
class TlsSession {

	final String id;

	/** Minor version of the client's hello: 0-4 for TLS 1.0-1.4. */
	int minor;

	/** Full handshake, between /user/hello and /user/exchange: the hello and its reply. */
	byte[] clientHello;
	byte[] helloReply;

	byte[] clientRandom;
	/** Random of the server_hello (the client's mRNS). */
	byte[] serverRandom;

	/** Suite || pre-master secret 2, sent in server_key_exchange (the client's mPMS2). */
	byte[] pms2;

	byte[] clientKey, clientIv, clientMac;
	byte[] serverKey, serverIv, serverMac;

	/** One-time key of Encryptor fields on tls <= 1.3, from the last /user_s/dynamickey. */
	byte[] onceKey, onceIv;

	/** Public key of the client certificate sent in the handshake, or null. */
	RSAPublicKey clientPublicKey;

	/** True once the handshake has set the session keys. */
	boolean established;

	TlsSession(String id) {
		this.id = id;
	}

	/**
	 * The version as the client's EMPConfig spells it, e.g. "1.4".
	 */
	String version() {
		return "1." + minor;
	}
}
