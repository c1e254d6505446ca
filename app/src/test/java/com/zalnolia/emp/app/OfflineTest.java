/*
 * Runs the offline Lua library against a local HTTP server that serves the package from test
 * resources, and checks what ends up stored under FileManager.FILEROOT. Each case sets the offline
 * version, starts the program and binds a Probe as the Lua global probe. Lua callbacks then add
 * events to it, and lua waits for a named event, so the event list shows both the outcome and the
 * order. close stops the server and puts the version back to 0.
 */
package com.zalnolia.emp.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.gui.atom.DivWebView;
import com.zalnolia.emp.gui.atom.Img;
import com.zalnolia.emp.stub.StandInServer;
import com.zalnolia.emp.tool.EMPConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Offline resources through the program, on the Lua route (offline.download, update_resource ...;
 * no handshake): the version check, the download of the package with each file's hash checked,
 * pages read from the stored package, optional and H5 files, and removal.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	/**
	 * What the Lua callbacks report, in order; bound in Lua as "probe".
	 */
	public static class Probe {
		/**
		 * Synchronized, so the list stays consistent while the test reads it even if callbacks add
		 * from another thread.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		public void add(String event) {
			events.add(event);
		}
	}

	/**
	 * Progress is reported as "progress done/total". At the end, each failed entry adds "failed
	 * name" and then "finished n" follows with their count, so "finished 0" means every file was
	 * stored.
	 */
	private static final String UPDATE = "offline.update_resource{"
			+ "processCallback = function(done, total) probe:add('progress ' .. done .. '/' .. total) end,"
			+ "finishedCallback = function(failed) local n = 0"
			+ " for _, f in pairs(failed) do probe:add('failed ' .. f); n = n + 1 end"
			+ " probe:add('finished ' .. n) end}";

	private StandInServer server;
	private String host;
	private Program program;
	private final Probe probe = new Probe();

	@Before
	public void start() throws Exception {
		server = new StandInServer();
		// Port 0 lets the server pick a free port, and start returns its number for the base URL.
		host = "http://127.0.0.1:" + server.start(0);
	}

	@After
	public void close() {
		if (program != null) {
			program.close();
		}
		server.stop();
		// Put back to 0 so the next case starts from no stored package version, whatever this case
		// set.
		EMPConfig.newInstance().setOfflineVersion(0f);
	}

	private void startProgram(float offlineVersion) {
		// EMPConfig is one per process and MainActivity sets only the server on it.
		EMPConfig.newInstance().setOfflineVersion(offlineVersion);
		program = Program.start(host);
		// Bound right after start so every later script, including a case's first one, sees probe.
		program.render().getEMPLua().addJavaInterface("probe", probe);
	}

	/**
	 * Runs the Lua and waits until the probe has the event.
	 */
	private void lua(String script, String event) {
		program.render().doLua(script);
		// Events are never removed here, so an event from an earlier call also satisfies the wait;
		// cases clear the list when they need a fresh one.
		program.waitFor(() -> probe.events.contains(event));
	}

	/**
	 * The first connect: the version check, then the download of what it lists.
	 */
	private void checkAndUpdate() {
		// Status 1 means the check found something to fetch, and the update then stores all of it.
		lua("offline.download(function(title, status) probe:add('check ' .. status) end)", "check 1");
		lua(UPDATE, "finished 0");
	}

	/**
	 * The value of a Lua expression, as text.
	 */
	private String luaValue(String expression) {
		// Cleared first so that index 0 is this expression's result, turned into text by tostring.
		probe.events.clear();
		program.render().doLua("probe:add(tostring(" + expression + "))");
		program.waitFor(() -> !probe.events.isEmpty());
		return probe.events.get(0);
	}

	private static File stored(String path) {
		return new File(FileManager.FILEROOT + path);
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(stored(path).toPath());
	}

	/**
	 * Returns the bytes the server hands out, read from the test's /offline resources, for
	 * comparison with what was stored.
	 */
	private static byte[] served(String name) throws Exception {
		try (InputStream in = OfflineTest.class.getResourceAsStream("/offline/" + name)) {
			return in.readAllBytes();
		}
	}

	private String shownText() {
		return Program.visibleText(program.page());
	}

	/**
	 * Four files are fetched, shown by "progress 4/4". The three main files go to
	 * offline-resources and news/list.xml goes to plug-in-resources, each stored byte for byte as
	 * served. A second check then reports -1.
	 */
	@Test
	public void firstConnectDownloadsChecksAndStoresThePackageAndASecondCheckFindsNothingNew()
			throws Exception {
		startProgram(0f);
		checkAndUpdate();
		assertTrue(probe.events.toString(), probe.events.contains("progress 4/4"));
		for (String name : new String[] { "offline_home.xml", "offline_home.lua", "offline_logo.png" }) {
			assertArrayEquals(name, served("files/" + name), read("offline-resources/" + name));
		}
		assertArrayEquals(served("files/news/list.xml"), read("plug-in-resources/news/list.xml"));

		lua("offline.download(function(title, status) probe:add('recheck ' .. status) end)", "recheck -1");
	}

	/**
	 * local: names are read from the stored package. The logo Img is waited on until its drawable
	 * is set.
	 */
	@Test
	public void pagesScriptsAndImagesAreReadFromTheStoredPackage() {
		startProgram(0f);
		checkAndUpdate();
		program.render().loadLocalFile("local:offline_home.xml");
		program.waitFor(() -> shownText().contains("offline package script"));
		Img logo = find(program.page(), Img.class);
		program.waitFor(() -> logo.getDrawable() != null);
		program.render().loadLocalFile("local:news/list.xml");
		program.waitFor(() -> shownText().contains("offline package news"));
	}

	/**
	 * Only the version check runs before news.zip alone is fetched, so its file exists while the
	 * main package's files do not. The locally kept list of optional downloads names news.zip.
	 */
	@Test
	public void anOptionalPackageIsDownloadedOnRequest() {
		startProgram(0f);
		lua("offline.download(function(title, status) probe:add('check ' .. status) end)", "check 1");
		lua("offline.downfile('news.zip', 'res', function(ok) probe:add('optional ' .. tostring(ok)) end)",
				"optional true");
		assertTrue(stored("plug-in-resources/news/list.xml").exists());
		assertFalse(stored("offline-resources/offline_home.xml").exists());
		assertTrue(luaValue("offline.optDownloadDescInLocal()").contains("news.zip"));
	}

	/**
	 * The server answers the logo request with other bytes, so the logo's hash fails. The update
	 * reports that file as failed and finishes with 1. The logo is neither on disk nor in
	 * AndroidResources.Offline, while the other files are stored.
	 */
	@Test
	public void aFileWhoseHashDoesNotMatchIsRejectedAndNotStored() throws Exception {
		server.route("/ota/files/res/offline_logo.png",
				request -> StandInServer.Reply.bytes("not the logo".getBytes("UTF-8")));
		startProgram(0f);
		lua("offline.download(function(title, status) probe:add('check ' .. status) end)", "check 1");
		lua(UPDATE, "finished 1");
		assertTrue(probe.events.toString(), probe.events.contains("failed res/offline_logo.png"));
		assertFalse(stored("offline-resources/offline_logo.png").exists());
		assertNull(AndroidResources.Offline.getItemData("offline_logo.png"));
		assertTrue(stored("offline-resources/offline_home.xml").exists());

		// served right, a second update fetches only that file and counts afresh
		byte[] logo = served("files/offline_logo.png");
		server.route("/ota/files/res/offline_logo.png", request -> StandInServer.Reply.bytes(logo));
		// Cleared so that the whole event list of the second round can be compared exactly.
		probe.events.clear();
		lua("offline.download(function(title, status) probe:add('check ' .. status) end)", "check 1");
		lua(UPDATE, "finished 0");
		assertEquals("[check 1, progress 1/1, finished 0]", probe.events.toString());
	}

	@Test
	public void aStoredFileIsRemoved() {
		startProgram(0f);
		checkAndUpdate();
		assertEquals("true", luaValue("offline.removeOfflineFile('offline_home.xml')"));
		assertFalse(stored("offline-resources/offline_home.xml").exists());
		assertNull(AndroidResources.Offline.getItemData("offline_home.xml"));
		assertTrue(stored("offline-resources/offline_home.lua").exists());
	}

	/**
	 * With version 2.1 the steps run one at a time: update_hash reports 3, update_desc reports 1,
	 * and then the update stores the H5 app under h5-resources.
	 */
	@Test
	public void anH5PackageIsReadThroughH5OfflineLoaderIntoAWebViewPage() throws Exception {
		startProgram(2.1f);
		lua("offline.update_hash(function(r) probe:add('hash ' .. r) end)", "hash 3");
		lua("offline.update_desc(function(r) probe:add('desc ' .. r) end)", "desc 1");
		lua(UPDATE, "finished 0");
		assertTrue(stored("h5-resources/app/index.html").exists());
		// a handshake now finds the stored package current
		lua("tls:connect({}, function(t) probe:add('update ' .. t.update) end)", "update 0");

		// The web view's JS bridge names the network type, which Robolectric's network leaves null.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(program.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		// shouldInterceptRequest is called directly with the page's URL. Its response must carry
		// text/html and exactly the bytes of the package's index.html.
		String url = host + "/app/index.html";
		program.load("<content><head></head><body><div type=\"webview\" url=\"" + url
				+ "\" gooffline=\"true\" style=\"width:200px;height:200px\"></div></body></content>");
		DivWebView div = find(program.page(), DivWebView.class);
		WebResourceResponse response = shadowOf(div.mWebView).getWebViewClient()
				.shouldInterceptRequest(div.mWebView, url);
		assertEquals("text/html", response.getMimeType());
		assertArrayEquals(served("h5/app/index.html"), response.getData().readAllBytes());
	}

	/**
	 * Searches depth-first with root included, returning the first match, or null when there is
	 * none.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
