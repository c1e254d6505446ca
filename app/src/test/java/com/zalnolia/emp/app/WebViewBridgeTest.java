/*
 * Builds a page whose webview div loads /h5/demo.html from the StandInServer, and takes the shadow
 * of its GUIWebView. The tests call the @JavascriptInterface methods of the bridge objects EMPJs
 * registered, by reflection, and read back the javascript: URLs the bridge sends, which
 * RecordingWebView records in order. Contacts answers contacts queries from an in-memory SQLite
 * database. Robolectric shadows drive media, location, sensors, started activities and
 * permissions. answer and sent match only URLs sent since the last clear of the recorded list.
 */
package com.zalnolia.emp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.zalnolia.emp.MediaAudioPlayer;
import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.gui.atom.atomrela.GUIWebView;
import com.zalnolia.emp.js.CameraActivity;
import com.zalnolia.emp.js.ContactPickerActivity;
import com.zalnolia.emp.js.EMPJs;
import com.zalnolia.emp.stub.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * HTML5 pages in a WebView and their JavaScript bridge: a page with a webview div is shown through
 * the launcher; the tests take the objects EMPJs gave its WebView and call them as the page's script
 * would (Robolectric runs no JavaScript), then read the javascript: URLs the WebView was sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewBridgeTest.RecordingWebView.class)
public class WebViewBridgeTest {

	/**
	 * Keeps every URL the WebView is sent, in order (Robolectric's keeps only the last).
	 */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * A synchronized list, whose iteration must still hold its lock, as sent does.
		 */
		final List<String> urls = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		@Override
		protected void loadUrl(String url) {
			urls.add(url);
			// Calling super keeps Robolectric's last-URL record, which the first test reads
			// through getLastLoadedUrl.
			super.loadUrl(url);
		}
	}

	/**
	 * The contacts provider Robolectric lacks: raw_contacts and data tables, queried as asked.
	 */
	public static class Contacts extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) opens an in-memory database. The data table has generic columns data1
			// to data5 next to mimetype and raw_contact_id.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table raw_contacts (_id integer primary key)");
			db.execSQL("create table data (_id integer primary key, raw_contact_id integer, mimetype, data1, data2,"
					+ " data3, data4, data5)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The table is the URI's last path segment, so raw_contacts and data URIs map to
			// tables of the same names. No grouping is applied.
			return db.query(uri.getLastPathSegment(), columns, where, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The result is the URI with the new row id appended.
			return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), "_id", values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return db.update(uri.getLastPathSegment(), values, where, args);
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return db.delete(uri.getLastPathSegment(), where, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private StandInServer server;
	private String serverUrl;
	private Program program;
	private RecordingWebView shadow;

	@Before
	public void start() throws Exception {
		server = new StandInServer();
		serverUrl = "http://127.0.0.1:" + server.start(0);
		program = Program.start(serverUrl);
		// Robolectric's network info has no type name, which a device's always has (EMPJs puts it
		// into the page as EMPHttp.connectType).
		ReflectionHelpers.setField(((ConnectivityManager) program.activity.getSystemService(
				Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(), "mTypeName", "WIFI");
		// The div's relative url is resolved against the server URL.
		program.load("<content><head></head><body><div type='webview' url='/h5/demo.html'/></body></content>");
		// The shadow of the page's WebView, through which every test calls and reads.
		shadow = Shadow.extract(find(program.page()));
	}

	@After
	public void close() {
		program.close();
		server.stop();
	}

	private static GUIWebView find(View view) {
		if (view instanceof GUIWebView) {
			return (GUIWebView) view;
		}
		// Depth-first: returns the first GUIWebView in child order, or null when the tree has
		// none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			GUIWebView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Calls a method of the object the WebView was given under name, as the page's script would:
	 * only methods marked @JavascriptInterface are reachable (the anonymous classes are not public).
	 */
	private Object call(String name, String method, Object... args) throws Exception {
		Object bridge = shadow.getJavascriptInterface(name);
		for (Method m : bridge.getClass().getMethods()) {
			// Matches only by name and argument count, and the first such method found is invoked.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				assertTrue(name + "." + method, m.isAnnotationPresent(JavascriptInterface.class));
				// Needed because the bridge's class is not public. Returning the bridge lets
				// callers read its fields.
				m.setAccessible(true);
				m.invoke(bridge, args);
				return bridge;
			}
		}
		throw new NoSuchMethodException(name + "." + method);
	}

	/** Forgets the URLs sent so far, makes the call and returns the first URL then sent starting with prefix. */
	private String answer(String prefix, String name, String method, Object... args) throws Exception {
		// Clearing first means a URL left by an earlier call with the same prefix cannot answer
		// this one.
		shadow.urls.clear();
		call(name, method, args);
		return sent(prefix);
	}

	/** Waits for a URL starting with prefix among those sent since the last clear. */
	private String sent(String prefix) {
		// The one-element array lets the lambda hand out the match, and the wait ends at the first
		// URL with the prefix.
		String[] found = new String[1];
		program.waitFor(() -> {
			synchronized (shadow.urls) {
				for (String url : shadow.urls) {
					if (url.startsWith(prefix)) {
						found[0] = url;
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared by the owner's own class, not inherited
		// ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void pageIsLoadedWithDeviceInfoAndHttpAnswersThroughStandIn() throws Exception {
		// The div's url is resolved against the server; the device object is injected on building.
		assertEquals(serverUrl + "/h5/demo.html", shadow.getLastLoadedUrl());
		assertTrue(shadow.urls.toString(), shadow.urls.contains("javascript: var device = new Object(); device.name = '"
				+ com.zalnolia.emp.tool.Utils.getDeviceName() + "'; device.platform = 'Android'; device.version = '"
				+ android.os.Build.VERSION.RELEASE + "'; device.uuid = ''; device.time = function() {  EMPDevice.time(); };"));

		// A successful post answers state '0' with the page body escaped into a script string:
		// quotes become \" and the line break becomes \n.
		assertEquals("javascript: state='0'; cb('0', '<html><body><p id=\\\"stand-in\\\">stand-in html5 page for"
				+ " /h5/demo.html</p><p id=\\\"params\\\">a=1</p></body></html>\\n');",
				answer("javascript: state=", "EMPTmpHttp", "httpPostASync", "/h5/demo.html", "cb", "a=1"));
		// An empty url answers state '1' with a tip text.
		assertEquals("javascript: state='1'; cb('1', '网络请求输入的url地址为空');",
				answer("javascript: state=", "EMPTmpHttp", "httpPostASync", "", "cb", null));

		// JsLocation.replace fetches a page from the server and shows it in place of this one.
		View before = program.page();
		call("EMPTmpLocation", "replace", "/page/first.xml", "r", null);
		program.waitFor(() -> program.page() != before);
		assertTrue(Program.visibleText(program.waitForPage()).contains("stand-in page"));
	}

	@Test
	public void databaseAndFileAreWrittenAndRead() throws Exception {
		// Every successful database call answers 0 and 'succeeded'. A select answers its rows as
		// JSON text, and a failing statement answers 1 with a message.
		String ok = "javascript: var dbcallback = d; dbcallback(0, 'succeeded');";
		assertEquals(ok, answer("javascript: var dbcallback", "EMPDatabase", "open", "t.db", "d"));
		assertEquals(ok, answer("javascript: var dbcallback", "EMPDatabase", "exec", "t.db", "create table t (k)"));
		assertEquals(ok, answer("javascript: var dbcallback", "EMPDatabase", "exec", "t.db", "insert into t values ('a')"));
		assertEquals("javascript: var dbcallback = d; dbcallback(0, '[{\\\"k\\\":\\\"a\\\"}]');",
				answer("javascript: var dbcallback", "EMPDatabase", "exec", "t.db", "select k from t"));
		assertTrue(answer("javascript: var dbcallback", "EMPDatabase", "exec", "t.db", "insert into none values (1)")
				.startsWith("javascript: var dbcallback = d; dbcallback(1, '"));

		// Text read back is quoted for the script, so quotes and line breaks in it reach the callback.
		assertEquals("javascript:var writemp = w;  writemp(0);", answer("javascript:var writemp", "EMPFile", "write", "a.txt", "it's\nhi", "w"));
		assertEquals("javascript:var readtmp = r;  readtmp(0 , 'it\\'s\\nhi');",
				answer("javascript:var readtmp", "EMPFile", "read", "a.txt", "text", "r"));
		assertEquals("javascript:var readtmp = r;  readtmp(3 , '');",
				answer("javascript:var readtmp", "EMPFile", "read", "none.txt", "text", "r"));
	}

	@Test
	public void audioPlaysPausesResumesAndStops() throws Exception {
		// Every media source is reported as 60000 ms long with no preparation delay, so playback
		// can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		FileManager.saveFileByEncrypt(FileManager.FILEROOT + "write-resources/a.mp3", new byte[]{1, 2, 3});
		assertEquals("javascript:var loadcallback = l; loadcallback();",
				answer("javascript:var loadcallback", "EMPAudio", "load", "a.mp3", "l"));
		// call returns the bridge, whose audio field holds the MediaAudioPlayer. Its mediaPlayer
		// field may still be null at first, so the wait checks both the field and the STARTED
		// state.
		MediaAudioPlayer player = (MediaAudioPlayer) field(call("EMPAudio", "play", 1), "audio");
		program.waitFor(() -> field(player, "mediaPlayer") != null
				&& shadowOf((MediaPlayer) field(player, "mediaPlayer")).getState() == ShadowMediaPlayer.State.STARTED);
		MediaPlayer media = (MediaPlayer) field(player, "mediaPlayer");
		call("EMPAudio", "pause");
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(media).getState());
		call("EMPAudio", "resume");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media).getState());
		// Stopping ends the media player and clears the field.
		call("EMPAudio", "stop");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
		assertNull(field(player, "mediaPlayer"));
	}

	@Test
	public void contactIsAddedPickedAndDeleted() throws Exception {
		// Registered under the contacts authority, so the bridge's contacts calls reach this
		// provider.
		Contacts provider = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(program.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS);
		Object[] person = {"Li", "X", "Wang", "13800000000", "li@example.com", "Road 1"};
		assertEquals("javascript: var contactresult = a; contactresult(0);", answer("javascript: var contactresult",
				"EMPContact", "add", person[0], person[1], person[2], person[3], person[4], person[5], "a"));

		call("EMPContact", "open", "p");
		ShadowActivity.IntentForResult started = shadowOf(program.activity).getNextStartedActivityForResult();
		assertEquals(ContactPickerActivity.class.getName(), started.intent.getComponent().getClassName());
		// The picker is started for a result with request code 3.
		assertEquals(3, started.requestCode);
		Activity picker = Robolectric.buildActivity(ContactPickerActivity.class, started.intent).setup().get();
		shadow.urls.clear();
		ListView list = (ListView) shadowOf(picker).getContentView();
		// Clicking the first row picks the one contact added above. Its six fields come back into
		// Person in the order they were added.
		list.performItemClick(null, 0, 0);
		assertEquals("javascript: var contactcallback = p; contactcallback(0, new Person('Li', 'X', 'Wang',"
				+ " '13800000000', 'li@example.com', 'Road 1'));", sent("javascript: var contactcallback"));
		assertTrue(picker.isFinishing());

		assertEquals("javascript: var contactresult = d; contactresult(0);", answer("javascript: var contactresult",
				"EMPContact", "del", person[0], person[1], person[2], person[3], person[4], person[5], "d"));
		// Both tables end empty, so del removed the data rows and the raw contact row alike.
		for (String table : new String[]{"data", "raw_contacts"}) {
			try (Cursor rows = provider.db.query(table, null, null, null, null, null, null)) {
				assertEquals(table, 0, rows.getCount());
			}
		}
	}

	@Test
	public void cameraPhotoIsHandedBack() throws Exception {
		shadowOf(program.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		call("EMPCamera", "open", "c");
		ShadowActivity.IntentForResult started = shadowOf(program.activity).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(EMPJs.CAMERA_REQUEST_CODE, started.requestCode);
		Activity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
		// CameraActivity starts the system's image capture for a result.
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

		shadow.urls.clear();
		// The capture result carries a 4 by 4 bitmap under "data", and the callback receives the
		// path of the saved photo.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		String url = sent("javascript: var cameracallback");
		String prefix = "javascript: var cameracallback = c; cameracallback(0, '";
		// Cuts the path out between the prefix and the closing "');".
		File photo = new File(url.substring(prefix.length(), url.length() - "');".length()));
		assertTrue(url, url.startsWith(prefix) && photo.getName().endsWith(".jpg"));
		// The photo lands in the emppic folder of the app's files directory and is not empty.
		assertEquals(new File(program.activity.getFilesDir(), "emppic"), photo.getParentFile());
		assertTrue(photo.length() > 0);
		assertTrue(camera.isFinishing());
	}

	@Test
	public void locationAndAccelerationReachThePage() throws Exception {
		shadowOf(program.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		shadow.urls.clear();
		call("EMPGeolocation", "getCurrentLocation", "g", 10);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		fix.setTime(System.currentTimeMillis());
		// The simulated GPS fix is what answers the pending request made with callback g.
		shadowOf((LocationManager) program.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The callback gets the name Position, which another URL defines with the fix's
		// coordinates.
		assertEquals("javascript:g(0, Position)", sent("javascript:g("));
		assertTrue(shadow.urls.contains("javascript:var Position = new Object(); Position.latitude = 31.25;"
				+ " Position.longitude = 121.5;"));

		SensorManager sensors = (SensorManager) program.activity.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric reports no sensors until one is added through the shadow.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(sensor);
		shadow.urls.clear();
		call("EMPAccelerometer", "startAccelerometer", "a", 0.1f);
		// Readings are sent on each tick of the interval, after the listener is registered.
		program.waitFor(() -> {
			// An event is sent on every poll of the wait, so events sent before the listener
			// exists are simply sent again.
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(sensor, new float[]{1, 2, 3}).build());
			// The page gets x and y negated and z as sent: the reading (1, 2, 3) becomes -1.0,
			// -2.0, 3.0.
			return shadow.urls.contains("javascript:var Acceleration = new Object(); Acceleration.x = -1.0;"
					+ " Acceleration.y = -2.0; Acceleration.z = 3.0;");
		});
		assertEquals("javascript:a(0,Acceleration)", sent("javascript:a("));
		assertEquals("javascript:s(1);", answer("javascript:s(", "EMPAccelerometer", "stopAccelerometer", "s"));
		// Stopping unregisters the sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		// stopping again still answers
		assertEquals("javascript:s(1);", answer("javascript:s(", "EMPAccelerometer", "stopAccelerometer", "s"));
	}
}
