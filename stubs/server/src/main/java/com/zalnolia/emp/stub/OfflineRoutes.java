package com.zalnolia.emp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The offline package endpoints (OfflineResourceManager and its subclasses): the version check
 * /ota/resource_update?, the hash check /ota/resource_hash? and the file downloads under
 * /ota/files/, all from the stand-in's own package (resources under offline/, listed in
 * offline/package.txt). Every rev is the SHA-1 of the bytes served, as the client checks it.
 * <p>
 * The replies follow the client's offline version, which it sends as "version": 0 gets the
 * OfflineUpdater form (mustupdate, host, server, download, deleted), 1 and up the form of
 * OfflineResourceManager2 (m, h, t, l, d). Downloads go over HTTP (t is 0): GET of
 * host + module/key (HttpFetcher, versions below 2) or POST path=module/key (PostFetcher).
 * From version 2.1 (H5OfflineLoader) the answer also carries "h5": the H5 package (resources
 * under offline/h5/, listed in offline/h5.txt), fetched under the module "h5".
 */
public class OfflineRoutes {

	public static final String UPDATE = "/ota/resource_update";
	public static final String HASH = "/ota/resource_hash";
	public static final String FILES = "/ota/files/";

	/**
	 * The module the package's files are listed under; the client puts it before each key.
	 */
	public static final String MODULE = "res";

	/**
	 * Single files by key.
	 */
	static final Map<String, byte[]> SINGLES = new TreeMap<String, byte[]>();

	/**
	 * Zip members by zip name ("news.zip") and key ("news/list.xml").
	 */
	static final Map<String, Map<String, byte[]>> ZIP_MEMBERS = new TreeMap<String, Map<String, byte[]>>();

	/**
	 * The zips as served, by zip name.
	 */
	static final Map<String, byte[]> ZIPS = new TreeMap<String, byte[]>();

	/**
	 * The H5 package's files by key ("app/index.html").
	 */
	static final Map<String, byte[]> H5 = new TreeMap<String, byte[]>();

	static {
		try {
			load();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void register(StandInServer server) {
		server.route(UPDATE, new StandInServer.Route() {
			public StandInServer.Reply handle(StandInServer.Request request) {
				Map<String, String> form = form(request.bodyText());
				return json(updateReply(form.get("desc"), form.get("version"), host(request)));
			}
		});
		server.route(HASH, new StandInServer.Route() {
			public StandInServer.Reply handle(StandInServer.Request request) {
				Map<String, String> form = form(request.bodyText());
				return json(hashReply(form.get("hash"), form.get("version"), host(request)));
			}
		});
		server.route(FILES, new StandInServer.Route() {
			public StandInServer.Reply handle(StandInServer.Request request) {
				String path = request.path.substring(FILES.length());
				if (request.body.length > 0) {
					path = form(request.bodyText()).get("path");
				}
				byte[] data = file(path);
				return data == null ? null : StandInServer.Reply.bytes(data);
			}
		});
		HandshakeRoutes.of(server).setOfflineAnswer(new HandshakeRoutes.OfflineAnswer() {
			public String result(String requestHash, String optionHash, StandInServer.Request request) {
				return hashReply(requestHash, form(request.query).get("res_ver"), host(request));
			}
		});
	}

	/**
	 * Where the client downloads the files: /ota/files/ on the host the request was sent to.
	 */
	static String host(StandInServer.Request request) {
		return "http://" + request.headers.get("Host") + FILES;
	}

	/**
	 * Answer to the hash check: the same on /ota/resource_hash? and in the handshake's offline
	 * result. Version 1 reads a number, 2 and up a JSON object with it as "m"; 0 means the client's
	 * hash is the package's, 1 that it differs, 3 that the client has none.
	 *
	 * @param hash the client's hash ("s" of its client desc), may be empty
	 * @param version the client's offline version, as it sends it ("2.0"), or null for 1
	 * @param host the download address for the 2.x form
	 */
	public static String hashReply(String hash, String version, String host) {
		int result;
		if (hash == null || hash.length() == 0) {
			result = 3;
		} else {
			result = hash.equalsIgnoreCase(packageHash()) ? 0 : 1;
		}
		if (version(version) < 2.0f) {
			return String.valueOf(result);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("m", result);
		reply.addProperty("t", 0);
		reply.addProperty("st", 0);
		reply.addProperty("h", host);
		return reply.toString();
	}

	/**
	 * Answer to the version check: what the client lacks or holds in another rev is listed for
	 * download, what it holds and the package lacks as deleted; with neither, the answer says the
	 * resources are up to date.
	 *
	 * @param desc the client's desc snapshot: {"resources":{key:{"rev":..}}} on version 0,
	 *        {"l":{key:rev, zip:{"r":..,"c":{member:rev}}, "s":hash}} from version 1, with
	 *        "h5":{key:rev} from version 2.1
	 */
	public static String updateReply(String desc, String version, String host) {
		JsonObject local = new JsonObject();
		JsonObject localH5 = new JsonObject();
		if (desc != null && desc.length() > 0) {
			JsonObject snapshot = JsonParser.parseString(desc).getAsJsonObject();
			String section = version(version) < 1.0f ? "resources" : "l";
			if (snapshot.has(section) && snapshot.get(section).isJsonObject()) {
				local = snapshot.getAsJsonObject(section);
			}
			if (snapshot.has("h5") && snapshot.get("h5").isJsonObject()) {
				localH5 = snapshot.getAsJsonObject("h5");
			}
		}
		Map<String, String> revs = revs();
		JsonArray deleted = new JsonArray();
		for (Map.Entry<String, JsonElement> entry : local.entrySet()) {
			if (!entry.getKey().equals("s") && !revs.containsKey(entry.getKey())) {
				deleted.add(entry.getKey());
			}
		}
		Map<String, String> changed = new TreeMap<String, String>();
		for (Map.Entry<String, String> rev : revs.entrySet()) {
			if (!rev.getValue().equalsIgnoreCase(localRev(local.get(rev.getKey())))) {
				changed.put(rev.getKey(), rev.getValue());
			}
		}
		boolean latest = changed.isEmpty() && deleted.size() == 0;
		if (version(version) < 1.0f) {
			return updateReply0(changed, deleted, latest, host);
		}
		if (version(version) < 2.1f) {
			return updateReply1(changed, deleted, latest, host).toString();
		}
		JsonObject h5 = new JsonObject();
		for (Map.Entry<String, byte[]> file : H5.entrySet()) {
			String rev = sha1(file.getValue());
			if (!rev.equalsIgnoreCase(localRev(localH5.get(file.getKey())))) {
				JsonObject entry = new JsonObject();
				entry.addProperty("r", rev);
				entry.addProperty("mime", URLConnection.guessContentTypeFromName(file.getKey()));
				h5.add(file.getKey(), entry);
			}
		}
		JsonObject reply = updateReply1(changed, deleted, latest && h5.size() == 0, host);
		JsonObject section = new JsonObject();
		section.add("h5", h5);
		section.addProperty("s", packageHash());
		reply.add("h5", section);
		return reply.toString();
	}

	/**
	 * OfflineUpdater's form: "server" describes the whole package, "download" names the module of
	 * each file to fetch.
	 */
	private static String updateReply0(Map<String, String> changed, JsonArray deleted, boolean latest,
			String host) {
		JsonObject server = new JsonObject();
		for (Map.Entry<String, String> rev : revs().entrySet()) {
			JsonObject entry = new JsonObject();
			entry.addProperty("rev", rev.getValue());
			if (ZIP_MEMBERS.containsKey(rev.getKey())) {
				JsonObject members = new JsonObject();
				for (Map.Entry<String, byte[]> member : ZIP_MEMBERS.get(rev.getKey()).entrySet()) {
					members.addProperty(member.getKey(), sha1(member.getValue()));
				}
				entry.add("desc", members);
			}
			server.add(rev.getKey(), entry);
		}
		JsonObject download = new JsonObject();
		for (String key : changed.keySet()) {
			download.addProperty(key, MODULE);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("mustupdate", latest ? "-1" : "1");
		reply.addProperty("host", host);
		reply.add("server", server);
		reply.add("download", download);
		reply.add("deleted", deleted);
		return reply.toString();
	}

	/**
	 * OfflineResourceManager2's form: "l" lists the files to fetch under their module, and "s",
	 * the package hash the client keeps once all have arrived.
	 */
	private static JsonObject updateReply1(Map<String, String> changed, JsonArray deleted, boolean latest,
			String host) {
		JsonObject module = new JsonObject();
		for (Map.Entry<String, String> rev : changed.entrySet()) {
			JsonObject entry = new JsonObject();
			entry.addProperty("r", rev.getValue());
			if (ZIP_MEMBERS.containsKey(rev.getKey())) {
				JsonObject members = new JsonObject();
				for (Map.Entry<String, byte[]> member : ZIP_MEMBERS.get(rev.getKey()).entrySet()) {
					JsonObject child = new JsonObject();
					child.addProperty("r", sha1(member.getValue()));
					members.add(member.getKey(), child);
				}
				entry.add("c", members);
			}
			module.add(rev.getKey(), entry);
		}
		JsonObject l = new JsonObject();
		if (!latest) {
			l.add(MODULE, module);
		}
		l.addProperty("s", packageHash());
		JsonObject reply = new JsonObject();
		reply.addProperty("m", latest ? -1 : 1);
		reply.addProperty("h", host);
		reply.addProperty("t", 0);
		reply.add("l", l);
		reply.add("d", deleted);
		return reply;
	}

	/**
	 * The rev a client desc entry holds: {"rev":..} (version 0), a plain rev, or {"r":..}.
	 */
	private static String localRev(JsonElement entry) {
		if (entry == null || entry.isJsonNull()) {
			return "";
		}
		if (entry.isJsonPrimitive()) {
			return entry.getAsString();
		}
		JsonObject object = entry.getAsJsonObject();
		for (String name : new String[] { "rev", "r" }) {
			if (object.has(name) && object.get(name).isJsonPrimitive()) {
				return object.get(name).getAsString();
			}
		}
		return "";
	}

	/**
	 * The bytes of a download path, "module/key" as the client builds it; the module may hold
	 * "/" itself (a zip member's module is "res/news"), so the key is the first tail of the path
	 * that the package knows.
	 */
	static byte[] file(String path) {
		if (path == null) {
			return null;
		}
		for (int slash = path.indexOf('/'); slash >= 0; slash = path.indexOf('/', slash + 1)) {
			String key = path.substring(slash + 1);
			if (SINGLES.containsKey(key)) {
				return SINGLES.get(key);
			}
			if (ZIPS.containsKey(key)) {
				return ZIPS.get(key);
			}
			for (Map<String, byte[]> members : ZIP_MEMBERS.values()) {
				if (members.containsKey(key)) {
					return members.get(key);
				}
			}
			if (path.startsWith("h5/") && H5.containsKey(key)) {
				return H5.get(key);
			}
		}
		return null;
	}

	/**
	 * The rev of each top-level resource: single files and whole zips.
	 */
	static Map<String, String> revs() {
		Map<String, String> revs = new TreeMap<String, String>();
		for (Map.Entry<String, byte[]> single : SINGLES.entrySet()) {
			revs.put(single.getKey(), sha1(single.getValue()));
		}
		for (Map.Entry<String, byte[]> zip : ZIPS.entrySet()) {
			revs.put(zip.getKey(), sha1(zip.getValue()));
		}
		return revs;
	}

	/**
	 * The package hash: SHA-1 of its "key=rev" lines, so it changes with any file.
	 */
	public static String packageHash() {
		StringBuilder lines = new StringBuilder();
		for (Map.Entry<String, String> rev : revs().entrySet()) {
			lines.append(rev.getKey()).append('=').append(rev.getValue()).append('\n');
		}
		for (Map.Entry<String, byte[]> file : H5.entrySet()) {
			lines.append("h5/").append(file.getKey()).append('=').append(sha1(file.getValue())).append('\n');
		}
		return sha1(lines.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void load() throws IOException {
		String list = new String(resource("package.txt"), StandardCharsets.UTF_8);
		for (String line : list.split("\n")) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			byte[] data = resource("files/" + line);
			if (line.indexOf('/') > 0) {
				String zip = line.substring(0, line.indexOf('/')) + ".zip";
				if (!ZIP_MEMBERS.containsKey(zip)) {
					ZIP_MEMBERS.put(zip, new TreeMap<String, byte[]>());
				}
				ZIP_MEMBERS.get(zip).put(line, data);
			} else {
				SINGLES.put(line, data);
			}
		}
		for (Map.Entry<String, Map<String, byte[]>> zip : ZIP_MEMBERS.entrySet()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream stream = new ZipOutputStream(out);
			for (Map.Entry<String, byte[]> member : zip.getValue().entrySet()) {
				ZipEntry entry = new ZipEntry(member.getKey());
				entry.setTime(0);
				stream.putNextEntry(entry);
				stream.write(member.getValue());
				stream.closeEntry();
			}
			stream.close();
			ZIPS.put(zip.getKey(), out.toByteArray());
		}
		for (String line : new String(resource("h5.txt"), StandardCharsets.UTF_8).split("\n")) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				H5.put(line, resource("h5/" + line));
			}
		}
	}

	private static byte[] resource(String name) throws IOException {
		InputStream in = OfflineRoutes.class.getResourceAsStream("/offline/" + name);
		if (in == null) {
			throw new IOException("no offline file " + name);
		}
		return StandInServer.readAll(in);
	}

	static String sha1(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static float version(String version) {
		if (version == null || version.length() == 0) {
			return 1.0f;
		}
		try {
			return Float.parseFloat(version);
		} catch (NumberFormatException e) {
			return 1.0f;
		}
	}

	/**
	 * The parameters of a form body, decoded.
	 */
	static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			try {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			} catch (IllegalArgumentException e) {
				form.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return form;
	}

	private static StandInServer.Reply json(String text) {
		return new StandInServer.Reply("application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
