package com.zalnolia.emp.stub;

import com.zalnolia.emp.TlsPrf;
import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.HMac;
import com.zalnolia.emp.stub.StandInServer.Reply;
import com.zalnolia.emp.stub.StandInServer.Request;
import com.zalnolia.emp.stub.StandInServer.Route;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

/**
 * The traffic after a handshake, as CryptoHttpManager sends and expects it, with the keys of the
 * session named by the request's X-Emp-Cookie.
 * <p>
 * A request is on the channel when it names an established session and either carries
 * X-Emp-Signature (every CryptoHttpManager request with a body once the handshake set the keys) or
 * has no body and is not a HttpManager.read (which sends Android-Version); handshake requests never
 * are. Requests off the channel go to the route as they came, and its reply goes back as it is.
 * <ul>
 * <li>Request: X-Emp-Signature must be Base64(HMAC-SHA1(client MAC key, body)). TLS 1.4: body =
 * Base64(signature || serial(40 hex digits) || E), the signature (made with the client certificate's
 * key) only when the client has one; E = AES(client key, RNC(32) || text), or RNC || text from a
 * client built without encryption. TLS 1.1-1.3: serial || Base64(AES(client key, text)); 1.0: no
 * serial.</li>
 * <li>Reply: TLS 1.4: Base64(HMAC-SHA1(server MAC key, C) || C), C = AES(server key, content) (the
 * content itself for a client without encryption). 1.0-1.3: Base64(AES(server key, content)) with
 * X-Emp-Signature = Base64(HMAC-SHA1(server MAC key, that text)). The content type is the route's.</li>
 * </ul>
 * The route sees the opened text, with headers {@link #SESSION_HEADER} (the session id) and, on 1.4,
 * {@link #RNC_HEADER} (hex of the RNC, the seed of Encryptor's one-time key).
 */
public class SecureChannel {

	public static final String SESSION_HEADER = "X-Stub-Session";
	public static final String RNC_HEADER = "X-Stub-Rnc";

	/** Paths of the handshake; the client neither encodes nor checks them. */
	static final String[] HANDSHAKE_PATHS = { "/user/hello", "/user/exchange", "/user/handshake",
			"/user/make_cert" };

	/** Digits of the client certificate serial before each 1.1+ body (TLSUtils.SERIAL_LENGTH). */
	static final int SERIAL_LENGTH = 40;

	private final Map<String, TlsSession> sessions = new ConcurrentHashMap<String, TlsSession>();
	private final SecureRandom random = new SecureRandom();
	private final AtomicBoolean badHmac = new AtomicBoolean();
	private final AtomicBoolean expireCipher = new AtomicBoolean();

	/**
	 * The next reply on the channel carries a MAC (1.4) or X-Emp-Signature (1.0-1.3) that does not
	 * match, which the client must reject.
	 */
	public void badHmacOnNextReply() {
		badHmac.set(true);
	}

	/**
	 * The next reply on the channel carries X-Emp-CipherExpiry: 0, so the client's next request
	 * shakes hands again first.
	 */
	public void expireCipherOnNextReply() {
		expireCipher.set(true);
	}

	/**
	 * The route behind the channel: requests on it are opened before and their 200 replies sealed
	 * after. Wrapping a wrapped route gives it back as it is.
	 */
	public Route secure(Route route) {
		return route instanceof Secured ? route : new Secured(route);
	}

	TlsSession newSession() {
		byte[] id = new byte[16];
		random.nextBytes(id);
		TlsSession session = new TlsSession(hex(id));
		sessions.put(session.id, session);
		return session;
	}

	/**
	 * The session the request names by its X-Emp-Cookie (or Cookie) _session_id, or null.
	 */
	TlsSession session(Request request) {
		String id = sessionId(request);
		return id == null ? null : sessions.get(id);
	}

	/**
	 * The session a route behind the channel is called for, or null off the channel.
	 */
	TlsSession sessionOf(Request request) {
		String id = request.headers.get(SESSION_HEADER);
		return id == null ? null : sessions.get(id);
	}

	private static String sessionId(Request request) {
		String cookie = request.headers.get("X-Emp-Cookie");
		if (cookie == null) {
			cookie = request.headers.get("Cookie");
		}
		if (cookie == null) {
			return null;
		}
		for (String part : cookie.split(";")) {
			part = part.trim();
			if (part.startsWith("_session_id=")) {
				return part.substring("_session_id=".length());
			}
		}
		return null;
	}

	boolean onChannel(Request request) {
		for (String path : HANDSHAKE_PATHS) {
			if (request.path.startsWith(path)) {
				return false;
			}
		}
		if (sessionId(request) == null) {
			return false;
		}
		return request.headers.containsKey("X-Emp-Signature")
				|| (request.body.length == 0 && !request.headers.containsKey("Android-Version"));
	}

	private final class Secured implements Route {

		private final Route route;

		Secured(Route route) {
			this.route = route;
		}

		public Reply handle(Request request) throws Exception {
			if (!onChannel(request)) {
				return route.handle(request);
			}
			TlsSession session = session(request);
			if (session == null || !session.established) {
				return refused("no secure session " + sessionId(request));
			}
			String signature = request.headers.get("X-Emp-Signature");
			if (signature != null && !signature.equals(base64(hmac(session.clientMac, request.body)))) {
				return refused("X-Emp-Signature does not match the body");
			}
			boolean encrypted = true;
			byte[] rnc = null;
			byte[] text = request.body;
			if (request.body.length > 0) {
				if (session.minor >= 4) {
					byte[] e = openV14(session, request.body);
					if (e == null) {
						return refused("bad TLS 1.4 request body");
					}
					byte[] decrypted = decryptOrNull(e, session.clientKey, session.clientIv);
					encrypted = decrypted != null && decrypted.length >= 32 && isUtf8(decrypted, 32);
					byte[] withRnc = encrypted ? decrypted : e;
					if (withRnc.length < 32) {
						return refused("bad TLS 1.4 request body");
					}
					rnc = Arrays.copyOf(withRnc, 32);
					text = Arrays.copyOfRange(withRnc, 32, withRnc.length);
				} else {
					String body = new String(request.body, StandardCharsets.US_ASCII);
					if (session.minor >= 1) {
						if (body.length() < SERIAL_LENGTH || !isSerial(request.body, 0)) {
							return refused("no certificate serial before the body");
						}
						body = body.substring(SERIAL_LENGTH);
					}
					text = aesDecrypt(Base64.getDecoder().decode(body.trim()), session.clientKey, session.clientIv);
				}
			}
			Request opened = new Request(request.path, request.query, text);
			opened.headers.putAll(request.headers);
			opened.headers.put(SESSION_HEADER, session.id);
			if (rnc != null) {
				opened.headers.put(RNC_HEADER, hex(rnc));
			}
			Reply reply = route.handle(opened);
			if (reply == null || reply.status != 200) {
				return reply;
			}
			return seal(session, reply, encrypted);
		}
	}

	/**
	 * Takes signature and serial off a 1.4 body, checking the signature when there is one, and
	 * returns E; null if the body is not of that form.
	 */
	private static byte[] openV14(TlsSession session, byte[] body) throws Exception {
		byte[] all = Base64.getDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim());
		int signatureLength = session.clientPublicKey == null ? 0
				: (session.clientPublicKey.getModulus().bitLength() + 7) / 8;
		for (int offset : new int[] { signatureLength, 0 }) {
			if (all.length >= offset + SERIAL_LENGTH && isSerial(all, offset)) {
				byte[] signed = Arrays.copyOfRange(all, offset, all.length);
				if (offset > 0 && !verifySignature(session, Arrays.copyOf(all, offset), signed)) {
					return null;
				}
				return Arrays.copyOfRange(all, offset + SERIAL_LENGTH, all.length);
			}
		}
		return null;
	}

	/**
	 * TLSUtils.sign: MD5||SHA1 of the data, left-padded to the modulus, RSA/ECB/NoPadding with the
	 * client's private key.
	 */
	private static boolean verifySignature(TlsSession session, byte[] signature, byte[] data) {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
			rsa.init(Cipher.DECRYPT_MODE, session.clientPublicKey);
			byte[] recovered = rsa.doFinal(signature);
			byte[] digest = join(md5(data), sha1(data));
			byte[] expected = new byte[Math.max(recovered.length, digest.length)];
			System.arraycopy(digest, 0, expected, expected.length - digest.length, digest.length);
			byte[] got = new byte[expected.length];
			System.arraycopy(recovered, 0, got, got.length - recovered.length, recovered.length);
			return MessageDigest.isEqual(expected, got);
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean isSerial(byte[] data, int offset) {
		for (int i = offset; i < offset + SERIAL_LENGTH; i++) {
			byte c = data[i];
			if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'))) {
				return false;
			}
		}
		return true;
	}

	Reply seal(TlsSession session, Reply reply, boolean encrypted) throws Exception {
		byte[] body;
		String signature = null;
		if (session.minor >= 4) {
			byte[] c = encrypted ? aesEncrypt(reply.body, session.serverKey, session.serverIv) : reply.body;
			byte[] mac = hmac(session.serverMac, c);
			if (badHmac.getAndSet(false)) {
				// The client compares the MACs as Strings: an ASCII first byte unlike the right
				// one always makes them differ.
				mac[0] = (byte) (mac[0] == 'x' ? 'y' : 'x');
			}
			body = base64(join(mac, c)).getBytes(StandardCharsets.US_ASCII);
		} else {
			body = base64(aesEncrypt(reply.body, session.serverKey, session.serverIv))
					.getBytes(StandardCharsets.US_ASCII);
			signature = base64(hmac(session.serverMac, body));
			if (badHmac.getAndSet(false)) {
				signature = (signature.charAt(0) == 'x' ? "y" : "x") + signature.substring(1);
			}
		}
		Reply sealed = new Reply(reply.contentType, body);
		sealed.headers.putAll(reply.headers);
		if (signature != null) {
			sealed.headers.put("X-Emp-Signature", signature);
		}
		if (expireCipher.getAndSet(false)) {
			sealed.headers.put("X-Emp-CipherExpiry", "0");
		}
		return sealed;
	}

	static Reply refused(String why) {
		Reply reply = Reply.text(why);
		reply.status = 403;
		return reply;
	}

	/* ---------------------------- crypto helpers (explicit keys only) ---------------------------- */

	static byte[] prf(byte[] secret, byte[] label, byte[] seed, int length) throws Exception {
		return TlsPrf.derive(secret, label, seed, length);
	}

	static byte[] hmac(byte[] key, byte[] data) throws Exception {
		return HMac.encryptHMAC(data, key, "HmacSHA1");
	}

	static byte[] aesEncrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
		return AESCipher.encrypt(data, key, iv);
	}

	static byte[] aesDecrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
		return AESCipher.decrypt(data, key, iv);
	}

	static byte[] decryptOrNull(byte[] data, byte[] key, byte[] iv) {
		if (data.length == 0 || data.length % 16 != 0) {
			return null;
		}
		try {
			return aesDecrypt(data, key, iv);
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] md5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	static byte[] sha1(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			if (part != null) {
				out.write(part, 0, part.length);
			}
		}
		return out.toByteArray();
	}

	static byte[] range(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	static String hex(byte[] data) {
		StringBuilder s = new StringBuilder();
		for (byte b : data) {
			s.append(String.format("%02x", b & 0xFF));
		}
		return s.toString();
	}

	static byte[] unhex(String s) {
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	private static boolean isUtf8(byte[] data, int offset) {
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data, offset, data.length - offset));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}
}
