package com.zalnolia.emp.stub;

import static com.zalnolia.emp.stub.SecureChannel.aesDecrypt;
import static com.zalnolia.emp.stub.SecureChannel.aesEncrypt;
import static com.zalnolia.emp.stub.SecureChannel.join;
import static com.zalnolia.emp.stub.SecureChannel.prf;
import static com.zalnolia.emp.stub.SecureChannel.range;
import static com.zalnolia.emp.stub.SecureChannel.unhex;

import com.zalnolia.emp.security.HMac;
import com.zalnolia.emp.stub.StandInServer.Reply;
import com.zalnolia.emp.stub.StandInServer.Request;
import com.zalnolia.emp.stub.StandInServer.Route;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Requests answered from the stand-in's page files (resources pages/...), all behind the secure
 * channel, so each works with and without a handshake:
 * <ul>
 * <li>/ebank_s/get_html5 (JsHttp.httpPostASync): body url=..[&amp;params=..]; answers
 * pages/html5/&lt;last segment of url&gt;.</li>
 * <li>/map/get_pic (AndroidResources): body url=..; answers pages/pic/&lt;last segment&gt; as
 * image/png. On TLS &lt;= 1.3 the client adds a layer of AES of its own to body and reply, and so
 * does this route.</li>
 * <li>/form/&lt;name&gt; (a &lt;form action&gt;): pages/form/&lt;name&gt;.</li>
 * <li>/lua/&lt;name&gt; (http:postAsyn, http.postSyn, any Lua post or get): pages/lua/&lt;name&gt;; the
 * query parameter delay=&lt;ms&gt; holds the reply back.</li>
 * </ul>
 * A missing page answers 404. Names without an extension get ".xml". Pages are text with
 * placeholders: ${name} is the request's field (body, then query; URI-unescaped); ${tls:name},
 * ${rsa:name}, ${tlsrsa:name} that field opened as Encryptor wrapped it for encryptmode 01/E1/AE1,
 * A0, A1; ${_channel} "tls1.x" or "plain" as the request came. Values are XML-escaped.
 */
public class ContentRoutes {

	private static final Pattern PLACEHOLDER = Pattern
			.compile("\\$\\{(?:(tls|rsa|tlsrsa):)?([A-Za-z0-9_.\\-]+)\\}");

	private final SecureChannel channel;

	private ContentRoutes(SecureChannel channel) {
		this.channel = channel;
	}

	static void register(StandInServer server, SecureChannel channel) {
		final ContentRoutes routes = new ContentRoutes(channel);
		server.route("/ebank_s/get_html5", channel.secure(new Route() {
			public Reply handle(Request request) throws Exception {
				Map<String, String> fields = fields(request.bodyText());
				return routes.page(request, "html5/" + lastSegment(fields.get("url")), fields);
			}
		}));
		server.route("/map/get_pic", channel.secure(new Route() {
			public Reply handle(Request request) throws Exception {
				return routes.picture(request);
			}
		}));
		server.route("/form/", channel.secure(new Route() {
			public Reply handle(Request request) throws Exception {
				return routes.page(request, "form/" + request.path.substring("/form/".length()),
						fields(request));
			}
		}));
		server.route("/lua/", channel.secure(new Route() {
			public Reply handle(Request request) throws Exception {
				Map<String, String> fields = fields(request);
				if (fields.containsKey("delay")) {
					Thread.sleep(Math.min(Long.parseLong(fields.get("delay")), 30000L));
				}
				return routes.page(request, "lua/" + request.path.substring("/lua/".length()), fields);
			}
		}));
	}

	private Reply picture(Request request) throws Exception {
		TlsSession session = channel.sessionOf(request);
		boolean ownLayer = session != null && session.minor <= 3;
		String body = request.bodyText();
		if (ownLayer) {
			body = new String(aesDecrypt(Base64.getDecoder().decode(body.trim()), session.clientKey,
					session.clientIv), StandardCharsets.UTF_8);
		}
		byte[] picture = resource("pic/" + lastSegment(fields(body).get("url")));
		if (picture == null) {
			return notFound(request.path);
		}
		return new Reply("image/png", ownLayer ? aesEncrypt(picture, session.serverKey, session.serverIv) : picture);
	}

	private Reply page(Request request, String name, Map<String, String> fields) throws Exception {
		if (name.lastIndexOf('.') <= name.lastIndexOf('/')) {
			name = name + ".xml";
		}
		byte[] page = resource(name);
		if (page == null) {
			return notFound(name);
		}
		TlsSession session = channel.sessionOf(request);
		Matcher m = PLACEHOLDER.matcher(new String(page, StandardCharsets.UTF_8));
		StringBuffer text = new StringBuffer();
		while (m.find()) {
			String value;
			if ("_channel".equals(m.group(2))) {
				value = session == null ? "plain" : "tls" + session.version();
			} else {
				value = fields.get(m.group(2));
				if (m.group(1) != null) {
					value = reveal(session, request, value, m.group(1));
				}
			}
			m.appendReplacement(text, Matcher.quoteReplacement(escapeXml(value == null ? "" : value)));
		}
		m.appendTail(text);
		return new Reply(contentType(name), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A field as Encryptor wrapped it: "tls" (encryptmode 01/E1/AE1) Base64(AES(one-time key,
	 * value)); "rsa" (A0) Base64(RSA PKCS#1 with the key of the asset rootCA/A1Cert.crt, which is
	 * the stand-in's server certificate); "tlsrsa" (A1) the RSA form wrapped as "tls". On 1.4 the
	 * one-time key is PRF(suite || pms2, "once secret", RNC || server_hello random, 48), RNC leading
	 * the request; on 1.0-1.3 it came from /user_s/dynamickey. Null if it cannot be opened.
	 */
	private static String reveal(TlsSession session, Request request, String value, String form) {
		if (value == null) {
			return null;
		}
		try {
			byte[] data = Base64.getDecoder().decode(value);
			if (!"rsa".equals(form)) {
				if (session == null) {
					return null;
				}
				byte[] key = session.onceKey;
				byte[] iv = session.onceIv;
				if (session.minor >= 4) {
					String rnc = request.headers.get(SecureChannel.RNC_HEADER);
					if (rnc == null) {
						return null;
					}
					byte[] once = prf(session.pms2, HMac.TLS_ONCE_SECRET_CONST(),
							join(unhex(rnc), session.serverRandom), 48);
					key = range(once, 0, 32);
					iv = range(once, 32, 48);
				}
				if (key == null) {
					return null;
				}
				data = aesDecrypt(data, key, iv);
			}
			if (!"tls".equals(form)) {
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, StandInKeys.get().serverKey);
				data = rsa.doFinal(data);
			}
			return new String(data, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The fields of a request: its body's, then its query's.
	 */
	static Map<String, String> fields(Request request) {
		Map<String, String> fields = fields(request.query);
		fields.putAll(fields(request.bodyText()));
		return fields;
	}

	/**
	 * Pairs of name=value&amp;.. as Utils.escapeURIComponent writes them ('+' is a plus).
	 */
	static Map<String, String> fields(String text) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (text == null) {
			return fields;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(unescape(name), unescape(value));
		}
		return fields;
	}

	private static String unescape(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String lastSegment(String url) {
		if (url == null) {
			return "";
		}
		int end = url.length();
		for (char c : new char[] { '?', '#', '&' }) {
			if (url.indexOf(c) >= 0) {
				end = Math.min(end, url.indexOf(c));
			}
		}
		url = url.substring(0, end);
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * A page file's bytes, or null.
	 */
	static byte[] resource(String name) throws Exception {
		if (name.contains("..")) {
			return null;
		}
		InputStream in = StandInServer.class.getResourceAsStream("/pages/" + name);
		return in == null ? null : StandInServer.readAll(in);
	}

	private static String contentType(String name) {
		if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".json")) {
			return "application/json";
		} else if (name.endsWith(".xml")) {
			return "text/xml; charset=utf-8";
		}
		return "text/html; charset=utf-8";
	}

	private static Reply notFound(String name) {
		Reply reply = Reply.text("no page " + name);
		reply.status = 404;
		return reply;
	}

	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
