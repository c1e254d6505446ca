package com.zalnolia.emp.stub;

import static com.zalnolia.emp.stub.SecureChannel.aesDecrypt;
import static com.zalnolia.emp.stub.SecureChannel.aesEncrypt;
import static com.zalnolia.emp.stub.SecureChannel.base64;
import static com.zalnolia.emp.stub.SecureChannel.hex;
import static com.zalnolia.emp.stub.SecureChannel.hmac;
import static com.zalnolia.emp.stub.SecureChannel.join;
import static com.zalnolia.emp.stub.SecureChannel.md5;
import static com.zalnolia.emp.stub.SecureChannel.prf;
import static com.zalnolia.emp.stub.SecureChannel.range;
import static com.zalnolia.emp.stub.SecureChannel.refused;
import static com.zalnolia.emp.stub.SecureChannel.sha1;

import com.zalnolia.emp.HandshakeConstants;
import com.zalnolia.emp.HandshakeConstants.MessageType;
import com.zalnolia.emp.security.HMac;
import com.zalnolia.emp.stub.StandInServer.Reply;
import com.zalnolia.emp.stub.StandInServer.Request;
import com.zalnolia.emp.stub.StandInServer.Route;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

/**
 * The server side of ClientHello's handshakes, and the requests that need a session's keys.
 * <ul>
 * <li>/user/hello: client_hello in; server_hello (new random and session id) || certificate (DER,
 * signed by the test CA) [|| certificate_request when asked for] out.</li>
 * <li>/user/exchange: client_key_exchange (RSA PKCS#1: PMS(48) || the server_hello random || 0) [||
 * certificate || certificate_verify] || ChangeCipherSpec || finished [|| offline blocks 12, 13] in,
 * checked; server_key_exchange || ChangeCipherSpec || finished || InitContent (the first page)
 * [|| offline result 14] out.</li>
 * <li>/user/handshake: the short handshake, the whole client part in one body, its
 * client_key_exchange echoing the random2 of an earlier server_key_exchange; one byte out when that
 * random2, the cached certificate's serial or the finished does not fit (the client then starts a
 * full handshake), else server_hello || certificate || server_key_exchange || ChangeCipherSpec ||
 * finished || InitContent.</li>
 * <li>/user/make_cert: a client certificate for the RSA key n, e (Base64), signed by the test CA.</li>
 * <li>/user/appverify: refused (no app signature can be made here), on the channel.</li>
 * <li>/user_s/dynamickey: the server random of Encryptor's one-time key on TLS &lt;= 1.3.</li>
 * </ul>
 * Key schedule (ClientHello): ms68 = PRF(PMS, "master secret", clientRandom || random, 68) where
 * random is the server_hello random (full) or the echoed random2 (short); server_key_exchange =
 * AES(ms68[0:32], ms68[32:48], random2 || suite || pms2(46) || HMAC-SHA1(ms68[48:68], random2 ||
 * suite || pms2)); sms = PRF(suite || pms2, "master secret2", clientRandom || serverHelloRandom, 48);
 * keys = PRF(sms, "key expansion", same seed, 136): client key, IV, MAC key = [0:32], [32:48],
 * [48:68], server's = [68:100], [100:116], [116:136]. Handshake replies carry X-Emp-CipherExpiry
 * with the key lifetime.
 */
public class HandshakeRoutes {

	/**
	 * Answers the offline blocks of tls:connect: the result (block 14) for the client's request and
	 * option hashes and the handshake request that carried them, or null for none.
	 */
	public interface OfflineAnswer {
		String result(String requestHash, String optionHash, Request request) throws Exception;
	}

	private static final Map<StandInServer, HandshakeRoutes> INSTANCES = Collections
			.synchronizedMap(new WeakHashMap<StandInServer, HandshakeRoutes>());

	public final SecureChannel channel = new SecureChannel();

	private final StandInKeys keys = StandInKeys.get();
	private final SecureRandom random = new SecureRandom();

	/** random2 values sent in server_key_exchange, each good for one short handshake. */
	private final Set<String> issuedRandoms = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private final AtomicInteger fullHandshakes = new AtomicInteger();
	private final AtomicInteger shortHandshakes = new AtomicInteger();
	private final AtomicInteger rehandshakes = new AtomicInteger();
	private final AtomicInteger appVerifyRefusals = new AtomicInteger();

	private volatile boolean requestClientCertificate;
	private volatile long cipherLifetime = 1800;
	private volatile String firstPage = "first.xml";
	private volatile OfflineAnswer offlineAnswer;

	private HandshakeRoutes() {
	}

	/**
	 * Adds the handshake routes and those of {@link ContentRoutes} to the server.
	 */
	public static HandshakeRoutes register(StandInServer server) {
		final HandshakeRoutes routes = new HandshakeRoutes();
		INSTANCES.put(server, routes);
		server.route("/user/hello", new Route() {
			public Reply handle(Request request) throws Exception {
				return routes.hello(request);
			}
		});
		server.route("/user/exchange", new Route() {
			public Reply handle(Request request) throws Exception {
				return routes.exchange(request);
			}
		});
		server.route("/user/handshake", new Route() {
			public Reply handle(Request request) throws Exception {
				return routes.shortHandshake(request);
			}
		});
		server.route("/user/make_cert", new Route() {
			public Reply handle(Request request) throws Exception {
				return routes.makeCertificate(request);
			}
		});
		server.route("/user/appverify", routes.channel.secure(new Route() {
			public Reply handle(Request request) throws Exception {
				return routes.appVerify(request);
			}
		}));
		server.route("/user_s/dynamickey", routes.channel.secure(new Route() {
			public Reply handle(Request request) throws Exception {
				return routes.dynamicKey(request);
			}
		}));
		ContentRoutes.register(server, routes.channel);
		return routes;
	}

	/**
	 * The handshake routes of the server (for tests: counters and settings).
	 */
	public static HandshakeRoutes of(StandInServer server) {
		return INSTANCES.get(server);
	}

	public int fullHandshakes() {
		return fullHandshakes.get();
	}

	public int shortHandshakes() {
		return shortHandshakes.get();
	}

	/** Handshakes the client marked X-Emp-Rehandshake (started by an expired cipher). */
	public int rehandshakes() {
		return rehandshakes.get();
	}

	public int appVerifyRefusals() {
		return appVerifyRefusals.get();
	}

	/** Whether server_hello asks for a client certificate (two-way TLS, /user/make_cert). */
	public void setRequestClientCertificate(boolean request) {
		requestClientCertificate = request;
	}

	/** Seconds the session keys last, sent as X-Emp-CipherExpiry with every handshake reply. */
	public void setCipherLifetime(long seconds) {
		cipherLifetime = seconds;
	}

	/** Name of the page file sent as InitContent (default first.xml). */
	public void setFirstPage(String name) {
		firstPage = name;
	}

	public void setOfflineAnswer(OfflineAnswer answer) {
		offlineAnswer = answer;
	}

	/* ------------------------------------- full handshake ------------------------------------- */

	private synchronized Reply hello(Request request) throws Exception {
		countRehandshake(request);
		byte[] message = decode(request.body);
		Blocks blocks = Blocks.parse(message);
		if (blocks.hello == null) {
			return refused("no client_hello");
		}
		TlsSession session = channel.newSession();
		readClientHello(session, blocks.hello);
		session.serverRandom = newRandom();
		session.clientHello = message;
		session.helloReply = join(serverHello(session), certificate(),
				requestClientCertificate ? block(MessageType.certificate_request, new byte[] { 1 }) : null);
		return Reply.bytes(session.helloReply);
	}

	private synchronized Reply exchange(Request request) throws Exception {
		TlsSession session = channel.session(request);
		if (session == null || session.helloReply == null) {
			return refused("no client_hello for this session");
		}
		byte[] body = decode(request.body);
		Blocks blocks = Blocks.parse(body);
		byte[] prefix = join(session.clientHello, session.helloReply);
		byte[] masterSecret = checkClientPart(session, prefix, body, blocks, session.serverRandom);
		if (masterSecret == null) {
			return refused("client_key_exchange, certificate_verify or finished does not verify");
		}
		byte[] reply = serverPart(session, masterSecret, null, join(prefix, range(body, 0, blocks.finishedEnd)),
				blocks, request);
		session.clientHello = null;
		session.helloReply = null;
		fullHandshakes.incrementAndGet();
		return handshakeReply(reply);
	}

	/* ------------------------------------ short handshake ------------------------------------- */

	private synchronized Reply shortHandshake(Request request) throws Exception {
		countRehandshake(request);
		byte[] body = decode(request.body);
		Blocks blocks = Blocks.parse(body);
		if (blocks.hello == null) {
			return refused("no client_hello");
		}
		TlsSession session = channel.newSession();
		byte[] serial = readClientHello(session, blocks.hello);
		byte[] ourSerial = intToBytes(keys.serverCertificate.getSerialNumber().intValue());
		byte[] masterSecret = MessageDigest.isEqual(serial, ourSerial)
				? checkClientPart(session, null, body, blocks, null) : null;
		if (masterSecret == null) {
			// One byte: the client forgets nothing and starts a full handshake.
			return Reply.bytes(new byte[] { 0 });
		}
		session.serverRandom = newRandom();
		byte[] head = join(serverHello(session), certificate());
		byte[] reply = serverPart(session, masterSecret, head, range(body, 0, blocks.finishedEnd), blocks, request);
		shortHandshakes.incrementAndGet();
		return handshakeReply(reply);
	}

	/* ----------------------------------- both handshakes ------------------------------------- */

	/**
	 * Reads version and random of a client_hello body; returns the certificate serial it names.
	 */
	private static byte[] readClientHello(TlsSession session, byte[] hello) {
		session.minor = Math.min(hello[1], 4);
		session.clientRandom = range(hello, 2, 34);
		int pos = 35;
		int suites = ((hello[pos] & 0xFF) << 8) | (hello[pos + 1] & 0xFF);
		pos += 2 + suites;
		int serialLength = hello[pos] & 0xFF;
		return serialLength == 0 ? new byte[] { 0 } : range(hello, pos + 1, pos + 1 + serialLength);
	}

	/**
	 * Checks client_key_exchange, the optional client certificate and certificate_verify, and
	 * finished; returns ms68, or null if one does not verify. expectedRandom is the random the key
	 * exchange must echo; null for one of the issued random2 values (short handshake), which is
	 * used up.
	 */
	private byte[] checkClientPart(TlsSession session, byte[] prefix, byte[] body, Blocks blocks,
			byte[] expectedRandom) throws Exception {
		if (blocks.keyExchange == null || blocks.finished == null || blocks.changeCipherSpecEnd < 0) {
			return null;
		}
		byte[] secret;
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keys.serverKey);
			secret = rsa.doFinal(blocks.keyExchange);
		} catch (Exception e) {
			return null;
		}
		if (secret.length != 81) {
			return null;
		}
		byte[] pms = range(secret, 0, 48);
		byte[] echoed = range(secret, 48, 80);
		if (expectedRandom != null ? !MessageDigest.isEqual(expectedRandom, echoed)
				: !issuedRandoms.remove(hex(echoed))) {
			return null;
		}
		byte[] masterSecret = prf(pms, HMac.TLS_MD_MASTER_SECRET_CONST(), join(session.clientRandom, echoed), 68);

		if (blocks.certificate != null) {
			X509Certificate certificate = keys.verifiedByCa(blocks.certificate);
			if (certificate == null || !(certificate.getPublicKey() instanceof RSAPublicKey)) {
				return null;
			}
			session.clientPublicKey = (RSAPublicKey) certificate.getPublicKey();
		}
		if (blocks.certificateVerify != null) {
			if (session.clientPublicKey == null) {
				return null;
			}
			byte[] signed = join(prefix, range(body, 0, blocks.certificateVerifyStart));
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
			rsa.init(Cipher.DECRYPT_MODE, session.clientPublicKey);
			byte[] recovered = rsa.doFinal(blocks.certificateVerify);
			byte[] digest = join(md5(signed), sha1(signed));
			byte[] expected = new byte[recovered.length];
			System.arraycopy(digest, 0, expected, expected.length - digest.length, digest.length);
			if (!MessageDigest.isEqual(expected, recovered)) {
				return null;
			}
		}

		byte[] transcript = join(prefix, range(body, 0, blocks.changeCipherSpecEnd));
		byte[] finished = prf(masterSecret, HMac.TLS_MD_CLIENT_FINISH_CONST(),
				join(md5(transcript), sha1(transcript)), 12);
		return MessageDigest.isEqual(finished, blocks.finished) ? masterSecret : null;
	}

	/**
	 * server_key_exchange || ChangeCipherSpec || finished || InitContent [|| offline result] after
	 * head; sets the session keys. transcript is what the client hashed up to its finished.
	 */
	private byte[] serverPart(TlsSession session, byte[] masterSecret, byte[] head, byte[] transcript,
			Blocks blocks, Request request) throws Exception {
		byte[] random2 = newRandom();
		byte[] suite = HandshakeConstants.cipherSuitePrimary;
		byte[] pms2 = new byte[46];
		random.nextBytes(pms2);
		byte[] exchanged = join(random2, suite, pms2);
		byte[] keyExchange = aesEncrypt(join(exchanged, hmac(range(masterSecret, 48, 68), exchanged)),
				range(masterSecret, 0, 32), range(masterSecret, 32, 48));
		byte[] replyHead = join(head, block(MessageType.server_key_exchange, keyExchange),
				block(MessageType.ChangeCipherSpec, new byte[] { 0 }));

		session.pms2 = join(suite, pms2);
		byte[] seed = join(session.clientRandom, session.serverRandom);
		byte[] sessionSecret = prf(session.pms2, HMac.TLS_MD_MASTER_SECRET2_CONST(), seed, 48);
		byte[] block = prf(sessionSecret, HMac.TLS_MD_CLIENT_SERVER_KEYIVMAC_CONST(), seed, 136);
		session.clientKey = range(block, 0, 32);
		session.clientIv = range(block, 32, 48);
		session.clientMac = range(block, 48, 68);
		session.serverKey = range(block, 68, 100);
		session.serverIv = range(block, 100, 116);
		session.serverMac = range(block, 116, 136);

		byte[] all = join(transcript, replyHead);
		byte[] finished = prf(sessionSecret, HMac.TLS_MD_SERVER_FINISH_CONST(), join(md5(all), sha1(all)), 12);
		byte[] page = StandInServer.page(firstPage).getBytes(StandardCharsets.UTF_8);
		byte[] offline = null;
		OfflineAnswer answer = offlineAnswer;
		if (blocks.requestHash != null && answer != null) {
			String result = answer.result(blocks.requestHash, blocks.optionHash, request);
			if (result != null) {
				offline = frame((byte) 14, aesEncrypt(result.getBytes(StandardCharsets.UTF_8), session.serverKey,
						session.serverIv));
			}
		}
		issuedRandoms.add(hex(random2));
		session.established = true;
		return join(replyHead, block(MessageType.finished, finished),
				block(MessageType.InitContent, aesEncrypt(page, session.serverKey, session.serverIv)), offline);
	}

	private byte[] serverHello(TlsSession session) {
		byte[] id = session.id.getBytes(StandardCharsets.UTF_8);
		return block(MessageType.server_hello, join(new byte[] { 1, (byte) session.minor }, session.serverRandom,
				new byte[] { (byte) id.length }, id, HandshakeConstants.cipherSuitePrimary));
	}

	private byte[] certificate() throws Exception {
		return block(MessageType.certificate, keys.serverCertificateBytes());
	}

	private Reply handshakeReply(byte[] reply) {
		Reply answer = Reply.bytes(reply);
		answer.headers.put("X-Emp-CipherExpiry", String.valueOf(cipherLifetime));
		return answer;
	}

	private void countRehandshake(Request request) {
		if ("1".equals(request.headers.get("X-Emp-Rehandshake"))) {
			rehandshakes.incrementAndGet();
		}
	}

	/** gmt_unix_time(4) || 28 random bytes. */
	private byte[] newRandom() {
		byte[] rest = new byte[28];
		random.nextBytes(rest);
		return join(intToBytes((int) (System.currentTimeMillis() / 1000)), rest);
	}

	/* ------------------------------------ other requests ------------------------------------- */

	private Reply makeCertificate(Request request) throws Exception {
		Map<String, String> query = ContentRoutes.fields(request.query);
		if (query.containsKey("k")) {
			Reply reply = Reply.text("SM2 client certificates are not made by the stand-in");
			reply.status = 501;
			return reply;
		}
		if (!query.containsKey("n") || !query.containsKey("e")) {
			return refused("n and e are needed");
		}
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(Base64.getDecoder().decode(query.get("n"))),
				new BigInteger(Base64.getDecoder().decode(query.get("e")))));
		String id = query.containsKey("id") ? query.get("id") : "client";
		return Reply.bytes(keys.issue(key, id).getEncoded());
	}

	private Reply appVerify(Request request) {
		appVerifyRefusals.incrementAndGet();
		String sign = ContentRoutes.fields(request.query).get("sign");
		String why = sign == null || "0".equals(sign) ? "no app signature was sent"
				: "the app signature does not verify";
		return Reply.text("<error string=\"app verification refused: " + why + "\" />");
	}

	/**
	 * Body (inside the channel): AES(client key, "clientrandom=&lt;escaped Base64 of 32 bytes&gt;");
	 * reply AES(server key, serverrandom="&lt;Base64&gt;"). The one-time key of later Encryptor fields
	 * is PRF(suite || pms2, "once secret", clientrandom || serverrandom, 48).
	 */
	private Reply dynamicKey(Request request) throws Exception {
		TlsSession session = channel.sessionOf(request);
		if (session == null) {
			return Reply.text("<error string=\"no secure session\" />");
		}
		String inner = new String(aesDecrypt(Base64.getDecoder().decode(request.bodyText().trim()),
				session.clientKey, session.clientIv), StandardCharsets.UTF_8);
		String clientRandom = ContentRoutes.fields(inner).get("clientrandom");
		if (clientRandom == null) {
			return Reply.text("<error string=\"no clientrandom\" />");
		}
		byte[] serverRandom = new byte[32];
		random.nextBytes(serverRandom);
		byte[] once = prf(session.pms2, HMac.TLS_ONCE_SECRET_CONST(),
				join(Base64.getDecoder().decode(clientRandom), serverRandom), 48);
		session.onceKey = range(once, 0, 32);
		session.onceIv = range(once, 32, 48);
		String answer = "<dynamickey serverrandom=\"" + base64(serverRandom) + "\" />";
		return Reply.text(base64(aesEncrypt(answer.getBytes(StandardCharsets.UTF_8), session.serverKey,
				session.serverIv)));
	}

	/* ----------------------------------------- framing ---------------------------------------- */

	private static byte code(MessageType type) {
		return HandshakeConstants.messageTypeCodes[type.ordinal()];
	}

	static byte[] block(MessageType type, byte[] body) {
		return frame(code(type), body);
	}

	private static byte[] frame(byte type, byte[] body) {
		return join(new byte[] { type }, intToBytes(body.length), body);
	}

	private static byte[] intToBytes(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	private static byte[] decode(byte[] body) {
		return Base64.getDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim());
	}

	/**
	 * The blocks a client sends: [type][length(4)][body] one after another.
	 */
	private static final class Blocks {
		byte[] hello, keyExchange, certificate, certificateVerify, finished;
		int certificateVerifyStart = -1, changeCipherSpecEnd = -1, finishedEnd = -1;
		String requestHash, optionHash;

		static Blocks parse(byte[] data) {
			Blocks blocks = new Blocks();
			int pos = 0;
			while (pos + 5 <= data.length) {
				byte type = data[pos];
				int length = ((data[pos + 1] & 0xFF) << 24) | ((data[pos + 2] & 0xFF) << 16)
						| ((data[pos + 3] & 0xFF) << 8) | (data[pos + 4] & 0xFF);
				int end = pos + 5 + length;
				if (length < 0 || end > data.length) {
					throw new IllegalArgumentException("block of type " + type + " runs past the end");
				}
				byte[] body = range(data, pos + 5, end);
				if (type == code(MessageType.client_hello)) {
					blocks.hello = body;
				} else if (type == code(MessageType.client_key_exchange)) {
					blocks.keyExchange = body;
				} else if (type == code(MessageType.certificate)) {
					blocks.certificate = body;
				} else if (type == code(MessageType.certificate_verify)) {
					blocks.certificateVerify = body;
					blocks.certificateVerifyStart = pos;
				} else if (type == code(MessageType.ChangeCipherSpec)) {
					blocks.changeCipherSpecEnd = end;
				} else if (type == code(MessageType.finished)) {
					blocks.finished = body;
					blocks.finishedEnd = end;
				} else if (type == 12) {
					blocks.requestHash = new String(body, StandardCharsets.UTF_8);
				} else if (type == 13) {
					blocks.optionHash = new String(body, StandardCharsets.UTF_8);
				} else {
					throw new IllegalArgumentException("unknown block type " + type);
				}
				pos = end;
			}
			return blocks;
		}
	}
}
