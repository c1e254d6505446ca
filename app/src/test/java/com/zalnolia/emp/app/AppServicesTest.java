/*
 * Robolectric tests that start the whole program on its start page and drive it through Lua. An
 * uncaught exception on a worker thread must leave a crash report, a toast, an app-exit record and
 * a call to the extra handler. Tracked page loads must record the page and run its track scripts,
 * and corp must download, hand off and report APK installs and launch other apps. Encrypted
 * preferences must keep values out of the stored file. EMPConfig and the application are shared
 * across tests, so tearDown undoes each test's changes.
 */
package com.zalnolia.emp.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.zalnolia.emp.EncryptedPreferences;
import com.zalnolia.emp.OfflineStore2;
import com.zalnolia.emp.android.EMPApplication;
import com.zalnolia.emp.stub.CorpRoutes;
import com.zalnolia.emp.stub.StandInServer;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.track.EMPTrackTool;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's services beside the page: the crash handler, page tracking, installing and
 * launching other apps (corp), and encrypted storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppServicesTest {

	/**
	 * Set by each test so that tearDown can close the program and stop the server even when an
	 * assertion fails.
	 */
	private Program program;
	private StandInServer server;

	@After
	public void tearDown() {
		// Tracking and the extra handler live in shared singletons and would otherwise leak into
		// the next test.
		EMPConfig.newInstance().setTrack(false);
		EMPConfig.newInstance().setEMPTrackTool(null);
		((EMPApplication) RuntimeEnvironment.getApplication()).setExtraHandler(null);
		if (program != null) {
			program.close();
		}
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void crashOnBackgroundThreadWritesReportShowsToastAndCallsExtraHandler() throws Exception {
		// No server base is passed; this test needs none.
		program = Program.start(null);
		// The crash report goes to external storage, which counts as absent unless marked mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Track track = new Track();
		EMPConfig.newInstance().setTrack(true);
		EMPConfig.newInstance().setEMPTrackTool(track);
		final List<Throwable> handed = Collections.synchronizedList(new ArrayList<Throwable>());
		((EMPApplication) RuntimeEnvironment.getApplication()).setExtraHandler((t, e) -> {
			handed.add(e);
			// The handler kills the process once this returns; what a handler throws is ignored
			// by the JVM and ends only the crashing thread, so the test JVM lives on.
			throw new IllegalStateException("stop before the process is killed");
		});
		final IllegalStateException crash = new IllegalStateException("crash probe");
		Thread worker = new Thread(() -> {
			throw crash;
		});
		// A daemon thread, so a stuck worker cannot keep the JVM alive; join waits at most 10
		// seconds.
		worker.setDaemon(true);
		worker.start();
		worker.join(10000);

		// The handler must get the very exception the worker threw, and only once.
		assertEquals(1, handed.size());
		assertSame(crash, handed.get(0));
		// Reports are named crash-*.log under zalnolia/crash; finding exactly one means the crash
		// was written once.
		File[] reports = new File(Environment.getExternalStorageDirectory(), "zalnolia/crash")
				.listFiles((dir, name) -> name.startsWith("crash-") && name.endsWith(".log"));
		assertNotNull(reports);
		assertEquals(1, reports.length);
		String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("versionName=1.0\n"));
		assertTrue(report, report.contains("java.lang.IllegalStateException: crash probe"));
		// The toast and the exit record arrive later, so the test waits for both before comparing
		// the toast text.
		program.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !track.exits.isEmpty());
		assertEquals(program.activity.getString(R.string.toast_crash), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackedPageLoadIsRecordedAndRunsItsTrackScriptOnlyWithTrackingOn() throws Exception {
		program = Program.start(null);
		Track track = new Track();
		EMPConfig.newInstance().setEMPTrackTool(track);
		EMPConfig.newInstance().setTrack(true);
		String page;
		try (InputStream in = program.activity.getAssets().open("main.xml")) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Reading a page file with tracking on registers its text under the file name; the page's
		// track script is mdap/<name>_track.lua.
		program.render().doLua("file:write('mdap/main_track.lua', [[file:write('track-ran.txt', 'main')]])"
				+ " file:write('mdap/default_track.lua', [[file:write('default-ran.txt', 'all')]])"
				+ " file:read('main.xml', 'text')");
		// Loading the page text that was read under main.xml makes the tracker record main.xml and
		// run both scripts.
		program.load(page);
		program.waitFor(() -> !track.pageIds.isEmpty());
		assertEquals(Collections.singletonList("main.xml"), track.pageIds);
		assertTrue(track.times.get(0) >= 0);
		// Scripts write into write-resources under the files directory, so this marker file proves
		// that main_track.lua ran.
		File ran = new File(program.activity.getFilesDir(), "write-resources/track-ran.txt");
		assertTrue(ran.exists());
		// every tracked page runs the shared default script too
		assertTrue(new File(program.activity.getFilesDir(), "write-resources/default-ran.txt").exists());

		// With tracking off, the same load must record nothing more and must not recreate the
		// deleted marker.
		EMPConfig.newInstance().setTrack(false);
		assertTrue(ran.delete());
		program.load(page);
		assertEquals(1, track.pageIds.size());
		assertFalse(ran.exists());
	}

	@Test
	public void corpInstallReportsProgressThenHandsTheApkToTheInstallerAndReportsFailure()
			throws Exception {
		server = new StandInServer();
		// Port 0 lets the server pick a free port, which start returns.
		String base = "http://127.0.0.1:" + server.start(0);
		program = Program.start(base);
		// The callback appends progress/status for each report and shows the log, followed by the
		// URL, in the status label.
		program.render().doLua("log = '' corp.install('corp/app.apk', function(t)"
				+ " log = log .. t.progress .. '/' .. t.status .. ' '"
				+ " document:getElementById('status'):setPropertyByName('text', log .. t.url) end)");
		Intent[] started = new Intent[1];
		// The lambda keeps the started intent as it polls, because getNextStartedActivity removes
		// what it returns.
		program.waitFor(() -> (started[0] = shadowOf(program.activity.getApplication())
				.getNextStartedActivity()) != null);
		program.waitFor(() -> status().endsWith("100/0 " + base + "/corp/app.apk"));
		// Every step before the URL must carry status 0, with at least three steps and the first
		// below 100, so progress was reported during the download.
		String[] steps = status().substring(0, status().lastIndexOf(' ')).split(" ");
		assertTrue(status(), steps.length >= 3 && !steps[0].startsWith("100/"));
		for (String step : steps) {
			assertTrue(status(), step.endsWith("/0"));
		}
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		// The APK is shared as a content URI under the app's apk authority, with read permission,
		// because the installer runs in another process.
		assertEquals("content://com.zalnolia.emp.app.apk/temp.apk", started[0].getDataString());
		assertTrue((started[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("application/vnd.android.package-archive",
				program.activity.getContentResolver().getType(started[0].getData()));
		assertArrayEquals(CorpRoutes.APK, Files.readAllBytes(
				new File(program.activity.getFilesDir(), "temp.apk").toPath()));
		// The installer's broadcast ends the install with status 1.
		program.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
				Uri.parse("package:com.example.app")));
		program.waitFor(() -> status().contains("100/1 "));

		// A file that is not an APK ends with status 2 and no progress steps before it.
		program.render().doLua("log = '' corp.install('corp/app.txt', function(t)"
				+ " log = log .. t.progress .. '/' .. t.status .. ' '"
				+ " document:getElementById('status'):setPropertyByName('text', log .. t.url) end)");
		program.waitFor(() -> status().equals("100/2 " + base + "/corp/app.txt"));
	}

	@Test
	public void corpTellsInstalledPackagesAndLaunchesThem() {
		program = Program.start(null);
		PackageManager pm = program.activity.getPackageManager();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// The package gets a launcher activity so that corp.launch has an entry point to start.
		shadowOf(pm).installPackage(other);
		ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addActivityIfNotPresent(main);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);

		program.render().doLua("corp.launch('com.example.other')"
				+ " document:getElementById('status'):setPropertyByName('text',"
				+ " tostring(corp.isInstalled('com.example.other')) .. ','"
				+ " .. tostring(corp.isInstalled('com.example.none')))");
		// The launch runs before the check, so its intent is already queued once the label reads
		// true,false.
		program.waitFor(() -> status().equals("true,false"));
		Intent started = shadowOf(program.activity.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(main, started.getComponent());
	}

	@Test
	public void encryptedPreferencesReadBackWithoutPlainTextInTheFile() throws Exception {
		program = Program.start(null);
		EncryptedPreferences prefs = new EncryptedPreferences(program.activity, "t");
		// The value is JSON whose rev field readRev must find after decryption.
		prefs.putEncryptedStrings(Collections.singletonMap("news/list.xml", "{\"rev\":\"plain-rev-42\"}"));

		assertEquals("plain-rev-42", new OfflineStore2(program.activity).readRev("news/list.xml", prefs));
		// The key is stored as it is, but the value must not appear in clear in the preferences
		// file.
		File file = new File(program.activity.getDataDir(), "shared_prefs/t.xml");
		String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(stored, stored.contains("news/list.xml"));
		assertFalse(stored, stored.contains("plain-rev-42"));
	}

	/**
	 * The text of the start page's status label, the second shown text.
	 */
	private String status() {
		// Returns an empty string while the page shows fewer than two lines.
		String[] lines = Program.visibleText(program.page()).split("\n");
		return lines.length > 1 ? lines[1] : "";
	}

	/**
	 * A track tool that keeps what it is given.
	 */
	private static class Track extends EMPTrackTool {
		/**
		 * Synchronized lists, because the crash thread and the UI thread add to them while the
		 * test thread reads.
		 */
		final List<String> pageIds = Collections.synchronizedList(new ArrayList<String>());
		final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
		final List<Long> exits = Collections.synchronizedList(new ArrayList<Long>());

		@Override
		public void recordPageID(String pageid) {
			pageIds.add(pageid);
		}

		@Override
		public void recordTime(long time) {
			times.add(time);
		}

		@Override
		public void trackAppExit(long exitTime) {
			exits.add(exitTime);
		}

		/**
		 * Push tokens are not checked by these tests.
		 */
		@Override
		public void setPushToken(String token) {
		}
	}
}
