/*
 * Runs a prosody XMPP server as a child process for tests and publishes pubsub content to it.
 * start picks a free port, writes the plugin and a generated config into a temp folder, launches
 * prosody and polls the port until it accepts connections. createNode and publish go through
 * request, which opens one publisher socket on first use: it registers, logs in with SASL PLAIN,
 * restarts the stream and binds. Then it sends IQ sets and matches each reply by its id. The
 * received buffer and the nextId counter are shared by every step of that exchange. start must
 * come before any request, and stop undoes everything.
 */
package com.zalnolia.emp.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The push server for tests: Debian's prosody (/usr/bin/prosody, package prosody) run as a
 * subprocess on a free port of 127.0.0.1 from a config in a temp folder. Domain "ermp" with the
 * pubsub service "pubsub.ermp" that PubSubSync talks to; plain authentication without TLS; in-band
 * registration (PushClient registers its account); everything kept in memory. The module
 * mod_ermp_pubsub (test resource prosody/) adds result set paging of items and the empty
 * unsubscribe result the client expects.
 * <p>
 * The account "ewp_pubsub" (the owner in the client's node names /home/ermp/ewp_pubsub/...) is a
 * server admin: {@link #createNode} and {@link #publish} act as it, over a plain socket of their own
 * (a Smack connection in this JVM would parse the replies with the client's providers, which
 * PushClient registers for all connections and which do not read a publish result).
 */
public class XmppServer {

	public static final String DOMAIN = "ermp";
	public static final String PUBSUB = "pubsub.ermp";
	/** What the client puts before a short node name. */
	public static final String NODE_PREFIX = "/home/ermp/ewp_pubsub/";

	private static final String PUBLISHER = "ewp_pubsub";
	private static final String PUBLISHER_PASSWORD = "publisher";
	private static final String PUBSUB_NS = "http://jabber.org/protocol/pubsub";

	private File dir;
	private Process process;
	/** Ends the server if the JVM exits before {@link #stop}. */
	private Thread exitHook;
	private Socket publisher;
	private Reader publisherIn;
	private final StringBuilder received = new StringBuilder();
	private int nextId;
	private int port;

	/**
	 * Starts the server on a free port and waits until it accepts connections; returns the port.
	 */
	public int start() throws IOException, InterruptedException {
		// port must be set before config() runs, because the config writes it into c2s_ports.
		port = freePort();
		dir = Files.createTempDirectory("prosody").toFile();
		File plugins = new File(dir, "plugins");
		plugins.mkdirs();
		// If the resource is not on the test classpath, in is null and Files.copy throws
		// NullPointerException.
		try (InputStream in = XmppServer.class.getResourceAsStream("/prosody/mod_ermp_pubsub.lua")) {
			Files.copy(in, new File(plugins, "mod_ermp_pubsub.lua").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File config = new File(dir, "prosody.cfg.lua");
		Files.write(config.toPath(), config(plugins).getBytes(StandardCharsets.UTF_8));
		// prosody's console output goes to stdout.txt, while log() reads prosody.log, the file
		// named in the config.
		process = new ProcessBuilder("prosody", "--config", config.getAbsolutePath()).directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "stdout.txt")).start();
		exitHook = new Thread(process::destroyForcibly);
		Runtime.getRuntime().addShutdownHook(exitHook);
		// Gives prosody 15 s in all, polling every 50 ms, and each poll may wait up to 200 ms in
		// accepts.
		long end = System.currentTimeMillis() + 15000;
		while (!accepts(port)) {
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				// The log is read first because stop deletes the folder that holds it.
				String log = log();
				stop();
				throw new IOException("prosody did not start:\n" + log);
			}
			Thread.sleep(50);
		}
		return port;
	}

	public int port() {
		return port;
	}

	/**
	 * Stops the server and removes its folder.
	 */
	public void stop() {
		// Each resource is nulled after release, so stop can run twice, as it does when start
		// fails and the caller stops again.
		if (publisher != null) {
			try {
				publisher.close();
			} catch (IOException e) {
				// already closed
			}
			publisher = null;
		}
		if (process != null) {
			// destroy asks prosody to end, and waitFor blocks until it has exited, so the port and
			// folder are free afterwards.
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller.
				Thread.currentThread().interrupt();
			}
			process = null;
		}
		if (exitHook != null) {
			try {
				// removeShutdownHook throws IllegalStateException once JVM shutdown has begun.
				Runtime.getRuntime().removeShutdownHook(exitHook);
			} catch (IllegalStateException e) {
				// the JVM is exiting: the hook runs anyway
			}
			exitHook = null;
		}
		if (dir != null) {
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				// Files.walk lists a folder before its contents, so reverse order deletes files
				// before the folders that hold them.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (IOException e) {
				// a temp folder left behind
			}
			dir = null;
		}
	}

	/**
	 * The server's log so far.
	 */
	public String log() {
		try {
			// Gives "" when the file cannot be read, for example before prosody has written it.
			return new String(Files.readAllBytes(new File(dir, "prosody.log").toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Creates a leaf node, given by its short name ("news"), keeping up to 100 items.
	 */
	public void createNode(String name) throws IOException {
		// The node gets NODE_PREFIX before its name, so "news" becomes
		// "/home/ermp/ewp_pubsub/news". The node_config form sets pubsub#max_items to 100.
		request("<pubsub xmlns='" + PUBSUB_NS + "'><create node='" + NODE_PREFIX + name + "'/><configure>"
				+ "<x xmlns='jabber:x:data' type='submit'><field var='FORM_TYPE' type='hidden'><value>"
				+ PUBSUB_NS + "#node_config</value></field><field var='pubsub#max_items'><value>100</value>"
				+ "</field></x></configure></pubsub>");
	}

	/**
	 * Publishes an item on a node given by its short name, with the entry fields the client stores.
	 */
	public void publish(String node, String itemId, String title, String summary, String content,
			String updated) throws IOException {
		// Only title, summary and content are escaped; node, itemId and updated are inserted as
		// given.
		request("<pubsub xmlns='" + PUBSUB_NS + "'><publish node='" + NODE_PREFIX + node
				+ "'><item id='" + itemId + "'><entry xmlns='http://www.w3.org/2005/Atom'><title>"
				+ escape(title) + "</title><summary>" + escape(summary) + "</summary><type>text</type><updated>"
				+ updated + "</updated><content>" + escape(content) + "</content></entry></item></publish></pubsub>");
	}

	/**
	 * Sends an IQ set to the pubsub service as the publisher and waits for its result.
	 */
	private void request(String childXml) throws IOException {
		// The connection opens lazily on the first request and is reused for later ones until
		// stop.
		if (publisher == null) {
			openPublisher();
		}
		// Any answer but "result", including "error" or a tag without a type, fails with
		// everything received since the send.
		String type = iq("to='" + PUBSUB + "'", childXml);
		if (!"result".equals(type)) {
			throw new IOException("pubsub request failed: " + received);
		}
	}

	/**
	 * Connects as the publisher: registers the account, authenticates (SASL PLAIN) and binds.
	 */
	private void openPublisher() throws IOException {
		// The 5 s read timeout makes a blocked read in await throw SocketTimeoutException when the
		// server stays silent.
		publisher = new Socket("127.0.0.1", port);
		publisher.setSoTimeout(5000);
		publisherIn = new InputStreamReader(publisher.getInputStream(), StandardCharsets.UTF_8);
		openStream();
		// The answer's type is not checked, so an account that already exists still goes on to
		// login.
		iq("", "<query xmlns='jabber:iq:register'><username>" + PUBLISHER + "</username><password>"
				+ PUBLISHER_PASSWORD + "</password></query>");
		// The PLAIN message is an empty authzid, NUL, the user, NUL and the password, all
		// Base64-encoded.
		String plain = Base64.getEncoder().encodeToString(("\0" + PUBLISHER + "\0" + PUBLISHER_PASSWORD)
				.getBytes(StandardCharsets.UTF_8));
		send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + plain + "</auth>");
		// Waits for whichever answer comes; group() tells which one it was.
		if (!await(Pattern.compile("<success|<failure")).group().equals("<success")) {
			throw new IOException("publisher login failed: " + received);
		}
		// After SASL success XMPP requires a new stream header, and the server answers with fresh
		// features.
		openStream();
		// Binding resource "publisher" gives the full JID ewp_pubsub@ermp/publisher.
		iq("", "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>publisher</resource></bind>");
	}

	private void openStream() throws IOException {
		// Clearing the buffer keeps await from matching the features of the previous stream.
		received.setLength(0);
		send("<stream:stream to='" + DOMAIN + "' xmlns='jabber:client'"
				+ " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
		// The server's stream header never closes, so the end of the features is the signal that
		// the server is ready.
		await(Pattern.compile("</stream:features>"));
	}

	/**
	 * Sends an IQ set and returns the type of its answer.
	 */
	private String iq(String to, String childXml) throws IOException {
		// Ids run pub1, pub2 and so on. nextId is never reset, so ids stay unique across
		// reconnections.
		String id = "pub" + (++nextId);
		// Clearing before the send means only replies to this request can match.
		received.setLength(0);
		send("<iq type='set' id='" + id + "' " + to + ">" + childXml + "</iq>");
		// Matches the opening iq tag carrying this id in either quote style; \b stops an attribute
		// such as "xid" from counting.
		Matcher tag = await(Pattern.compile("<iq\\b[^>]*\\bid=['\"]" + id + "['\"][^>]*>"));
		// Reads type from the matched tag alone: "<iq type='result' id='pub3'>" gives "result",
		// and a tag without a type gives "".
		Matcher type = Pattern.compile("\\btype=['\"](\\w+)").matcher(tag.group());
		return type.find() ? type.group(1) : "";
	}

	private void send(String xml) throws IOException {
		OutputStream out = publisher.getOutputStream();
		out.write(xml.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Reads from the publisher's stream until the pattern is found in what came since the last
	 * send.
	 */
	private Matcher await(Pattern pattern) throws IOException {
		char[] buffer = new char[4096];
		while (true) {
			// Searches the whole buffer each time, so a match split across two reads is still
			// found.
			Matcher matcher = pattern.matcher(received);
			if (matcher.find()) {
				return matcher;
			}
			// Blocks until data arrives. A return of -1 means the server closed the stream, and a
			// timeout propagates as IOException.
			int n = publisherIn.read(buffer);
			if (n < 0) {
				throw new IOException("publisher stream closed: " + received);
			}
			received.append(buffer, 0, n);
		}
	}

	private String config(File plugins) {
		String path = dir.getAbsolutePath();
		// Everything lives in the temp folder with in-memory storage, so nothing carries over
		// between runs. The module name "ermp_pubsub" loads mod_ermp_pubsub.lua from plugin_paths.
		return "run_as_root = true\n"
				+ "data_path = \"" + path + "\"\n"
				+ "plugin_paths = { \"" + plugins.getAbsolutePath() + "\" }\n"
				+ "log = { info = \"" + path + "/prosody.log\" }\n"
				+ "interfaces = { \"127.0.0.1\" }\n"
				+ "c2s_ports = { " + port + " }\n"
				+ "c2s_require_encryption = false\n"
				+ "allow_unencrypted_plain_auth = true\n"
				+ "allow_registration = true\n"
				+ "authentication = \"internal_plain\"\n"
				+ "storage = \"memory\"\n"
				+ "admins = { \"" + PUBLISHER + "@" + DOMAIN + "\" }\n"
				+ "modules_enabled = { \"roster\", \"saslauth\", \"disco\", \"register\", \"ping\" }\n"
				+ "modules_disabled = { \"s2s\", \"tls\", \"posix\", \"offline\" }\n"
				+ "VirtualHost \"" + DOMAIN + "\"\n"
				+ "Component \"" + PUBSUB + "\" \"pubsub\"\n"
				+ "\tmodules_enabled = { \"ermp_pubsub\" }\n";
	}

	private static String escape(String text) {
		// & is replaced first so the entities added later are not escaped again: "a<b&c" becomes
		// "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static int freePort() throws IOException {
		// Port 0 lets the OS choose a free port. The socket closes on return so prosody can bind
		// the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static boolean accepts(int port) {
		try (Socket socket = new Socket()) {
			// Gives up after 200 ms; a refused or timed-out connection counts as not yet
			// accepting.
			socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
