package com.zalnolia.emp.stub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The push token upload of PushRegistrar.uploadToken: a POST of
 * "token=..&amp;os=android&amp;app=..&amp;client=.." to /ebank/push, on the secure channel after a
 * handshake. Each upload is kept (for tests) and answered with an empty JSON object.
 */
public class PushRoutes {

	public static final String PUSH = "/ebank/push";

	private static final Map<StandInServer, PushRoutes> INSTANCES = Collections
			.synchronizedMap(new WeakHashMap<StandInServer, PushRoutes>());

	/** The uploads received, oldest first, each as its form fields. */
	public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<Map<String, String>>();

	private PushRoutes() {
	}

	/**
	 * Adds the route; the handshake routes must be registered first, as this one is behind their
	 * secure channel.
	 */
	public static void register(StandInServer server) {
		final PushRoutes routes = new PushRoutes();
		INSTANCES.put(server, routes);
		server.route(PUSH, HandshakeRoutes.of(server).channel.secure(new StandInServer.Route() {
			public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
				routes.uploads.add(form(request.bodyText()));
				return StandInServer.Reply.text("{}");
			}
		}));
	}

	/**
	 * The push routes of the server (for tests: the uploads received).
	 */
	public static PushRoutes of(StandInServer server) {
		return INSTANCES.get(server);
	}

	private static Map<String, String> form(String body) throws UnsupportedEncodingException {
		Map<String, String> fields = new TreeMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}
}
