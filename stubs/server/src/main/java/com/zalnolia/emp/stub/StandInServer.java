package com.zalnolia.emp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the project's server, which can't be had: an HTTP server on 127.0.0.1 answering the
 * requests the client makes, from its own page files (resources under pages/). Routes are matched
 * by the longest path prefix; each area of the client adds its routes in the constructor.
 */
public class StandInServer {

	/**
	 * Answers one request.
	 */
	public interface Route {
		Reply handle(Request request) throws Exception;
	}

	/**
	 * One request: path, query and body.
	 */
	public static class Request {
		public final String path;
		public final String query;
		public final byte[] body;
		public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

		Request(String path, String query, byte[] body) {
			this.path = path;
			this.query = query == null ? "" : query;
			this.body = body;
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * One reply: status 200 unless set, the content type the client needs, the body and headers.
	 */
	public static class Reply {
		public int status = 200;
		public final String contentType;
		public final byte[] body;
		public final Map<String, String> headers = new TreeMap<String, String>();

		public Reply(String contentType, byte[] body) {
			this.contentType = contentType;
			this.body = body;
		}

		public static Reply text(String text) {
			return new Reply("text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply bytes(byte[] data) {
			return new Reply("application/octet-stream", data);
		}
	}

	private final TreeMap<String, Route> routes = new TreeMap<String, Route>();

	private HttpServer server;

	public StandInServer() {
		route("/page/", new Route() {
			public Reply handle(Request request) throws Exception {
				return Reply.text(page(request.path.substring("/page/".length())));
			}
		});
		CorpRoutes.register(this);
		HandshakeRoutes.register(this);
		OfflineRoutes.register(this);
		PushRoutes.register(this);
	}

	public void route(String pathPrefix, Route route) {
		routes.put(pathPrefix, route);
	}

	/**
	 * The text of a page file of the stand-in.
	 */
	public static String page(String name) throws IOException {
		InputStream in = StandInServer.class.getResourceAsStream("/pages/" + name);
		if (in == null) {
			throw new IOException("no page " + name);
		}
		return new String(readAll(in), StandardCharsets.UTF_8);
	}

	/**
	 * Starts on the given port of 127.0.0.1, or on a free one when 0; returns the port.
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String path = exchange.getRequestURI().getPath();
			Request request = new Request(path, exchange.getRequestURI().getRawQuery(),
					readAll(exchange.getRequestBody()));
			for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
				request.headers.put(h.getKey(), h.getValue().get(0));
			}
			Map.Entry<String, Route> match = routes.floorEntry(path);
			while (match != null && !path.startsWith(match.getKey())) {
				match = routes.lowerEntry(match.getKey());
			}
			reply = match == null ? null : HandshakeRoutes.of(this).channel.secure(match.getValue()).handle(request);
			if (reply == null) {
				reply = Reply.text("no route for " + path);
				reply.status = 404;
			}
		} catch (Exception e) {
			reply = Reply.text(String.valueOf(e));
			reply.status = 500;
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			exchange.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Runs the stand-in on the port given as the first argument (default 4002) until killed.
	 */
	public static void main(String[] args) throws IOException {
		int port = new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 4002);
		System.out.println("stand-in server on http://127.0.0.1:" + port);
	}
}
