/*
 * Drives device features through Lua pages loaded into a Program that is started before each test
 * and closed after it. The features are audio playback states, the video dialog opened from Lua
 * and from the web view's script bridge, location fixes, accelerometer readings, and the map's
 * markers and centre. Each test fills PAGE with Lua and markup, feeds the Robolectric shadows
 * (media players, location and sensor managers, dialogs), and waits for the label r to show the
 * outcome. The helpers read r, collect views by type, place resource files and build inputs, so
 * they only work once a page is loaded.
 */
package com.zalnolia.emp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.Marker;
import com.zalnolia.emp.gui.atom.DivMap;
import com.zalnolia.emp.js.JsVideo;
import com.zalnolia.emp.lua.LuaMetatable;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio, video, location, the accelerometer and the map, driven by Lua in pages shown through the
 * launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	/**
	 * The first %s receives the script and the second receives extra markup placed after the label
	 * r, so every page has r with the text "-" until a script changes it.
	 */
	private static final String PAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><content><head><script>%s</script>"
			+ "</head><body><div><label id=\"r\">-</label>%s</div></body></content>";
	/** Lua: shows its argument in the label r. */
	private static final String SHOW = "function show(s) document:getElementById('r'):setPropertyByName('text', s) end\n";

	/**
	 * A new program for each test, so pages, players and listeners never carry over from one test
	 * to the next.
	 */
	private Program program;

	@Before
	public void setUp() {
		program = Program.start(null);
	}

	@After
	public void tearDown() {
		program.close();
	}

	@Test
	public void audioPlaysPausesResumesAndStopsMissingFileReported() throws Exception {
		// Written before the page loads, because the script calls load('beep.wav') while the page
		// is loading.
		resourceFile("beep.wav", wav());
		// Robolectric's player plays any source it is given a length for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		// Gathers every player shadow in creation order: index 0 is the one from a:load, and index
		// 1 is the later http player.
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// audio.new():load('none.wav') runs on a second object, so the failed load does not
		// disturb a, which is then played.
		program.load(String.format(PAGE, SHOW + "a = audio.new()\n"
				+ "show(tostring(a:load('beep.wav')) .. ' ' .. tostring(audio.new():load('none.wav')))\n"
				+ "a:play(function() end, 1)", ""));
		// tostring of each load result, joined by a space: true for the file written above, false
		// for the absent one.
		assertEquals("true false", text("r"));
		// Playback starts asynchronously, so the test waits for exactly one player in STARTED
		// before driving it.
		program.waitFor(() -> players.size() == 1 && players.get(0).getState() == State.STARTED);
		ShadowMediaPlayer player = players.get(0);
		// Each Lua call is checked against the shadow's state: pause gives PAUSED, resume gives
		// STARTED again, and stop leaves the player in END.
		lua("a:pause()", () -> player.getState() == State.PAUSED);
		lua("a:resume()", () -> player.getState() == State.STARTED);
		lua("a:stop()", () -> player.getState() == State.END);
		// an http source plays from its address
		lua("h = audio.new() h:load('http://127.0.0.1:1/beep.wav') h:play(function() end, 1)",
				() -> players.size() == 2 && players.get(1).getState() == State.STARTED);
	}

	@Test
	public void videoOpensInItsDialogAndClosesJsPauseKeepsIt() throws Exception {
		// Robolectric's network info has no type name, which a device's always has (the page's web
		// view puts it into its script).
		ReflectionHelpers.setField(((ConnectivityManager) program.activity.getSystemService(
				Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(), "mTypeName", "WIFI");
		// Sixteen zero bytes are enough, because only the path's presence and the dialog are
		// checked, never decoding.
		resourceFile("clip.mp4", new byte[16]);
		program.load(String.format(PAGE, "v = video.new()\n"
				+ "v:load('clip.mp4')\n"
				+ "v:play(function() end, {x = 0, y = 0, width = 200, height = 150})",
				"<div type=\"webview\" id=\"w\" style=\"width:100px;height:50px;\"/>"));
		// null means any showing dialog counts, since none has been seen yet.
		Dialog dialog = waitForDialog(null);
		// The root view of the top bar is the dialog's whole content, so the buttons are searched
		// in one tree.
		View content = dialog.findViewById(R.id.video_TopBar).getRootView();
		for (int id : new int[]{R.id.video_TopBar, R.id.video_BottomBar, R.id.video_CloseBtn}) {
			assertTrue(content.findViewById(id).isShown());
		}
		assertTrue(content.findViewById(R.id.video_CloseBtn).performClick());
		assertFalse(dialog.isShowing());

		// The JS bridge's video: pause keeps the dialog, stop closes it.
		WebView web = find(program.page(), WebView.class).get(0);
		// The web view's script bridge object under the name EMPVideo is the same object the
		// page's script would call.
		JsVideo js = (JsVideo) shadowOf(web).getJavascriptInterface("EMPVideo");
		// The second argument is null, and load still reports true for the existing clip.
		assertEquals(true, js.load("clip.mp4", null));
		js.play("{\"x\":0,\"y\":0,\"width\":200,\"height\":150}");
		// The Lua dialog is passed in so that only a new dialog opened by the bridge's play is
		// accepted.
		Dialog jsDialog = waitForDialog(dialog);
		js.pause();
		assertTrue(jsDialog.isShowing());
		js.stop();
		assertFalse(jsDialog.isShowing());

		// a video whose path did not load can still be disposed
		lua(SHOW + "n = video.new() show(tostring(n:load('none.mp4'))) n:dispose() show('disposed')",
				() -> text("r").equals("disposed"));
	}

	@Test
	public void locationFixesReachListenerUntilStopped() {
		// The shadow records the registered listeners and can push fixes to them.
		LocationManager manager = (LocationManager) program.activity.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager locations = shadowOf(manager);
		program.load(String.format(PAGE, SHOW + "g = gps.new()\n"
				+ "g:startUpdateLocation()\n"
				+ "g:setListener(function(t) show(t.latitude .. ',' .. t.longitude) end)", ""));
		// A fix is simulated only after the script has registered a listener, or it would reach
		// nobody.
		program.waitFor(() -> !locations.getLocationUpdateListeners().isEmpty());
		locations.simulateLocation(fix(31.25, 121.5));
		program.waitFor(() -> text("r").equals("31.25,121.5"));

		// Stopping must unregister the listener, which the wait on an empty listener list checks.
		program.render().doLua("g:stopUpdateLocation()");
		program.waitFor(() -> locations.getLocationUpdateListeners().isEmpty());
		locations.simulateLocation(fix(39.75, 116.25));
		// Time for a late delivery of the second fix to show up, in which case r would no longer
		// read 31.25,121.5.
		program.idle(300);
		assertEquals("31.25,121.5", text("r"));
	}

	@Test
	public void accelerometerReadingsReachListenerAtTheSetInterval() {
		SensorManager sensors = (SensorManager) program.activity.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's sensor manager starts with no accelerometer, so one is added before the
		// script asks for it.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		program.load(String.format(PAGE, SHOW + "n = 0\n"
				+ "accelerometer.setAccelerometerInterval(100)\n"
				+ "accelerometer.startAccelerometer()\n"
				+ "accelerometer.setListener(function(t)\n"
				+ "  n = n + 1\n"
				+ "  show(n .. ' ' .. t.accelerometerX .. ' ' .. t.accelerometerY .. ' ' .. t.accelerometerZ)\n"
				+ "end)", ""));
		// One registered listener means startAccelerometer has run.
		program.waitFor(() -> shadowOf(sensors).getListeners().size() == 1);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[]{1.5f, -2.25f, 9.75f}).build());
		// Portrait: both device axes are negated.
		program.waitFor(() -> text("r").endsWith(" -1.5 2.25 9.75"));
		// The script's counter n is taken once the first reading is shown, and later readings are
		// counted from there.
		int first = ticks();
		long start = System.currentTimeMillis();
		// Only one sensor event is ever sent, so the count rises from readings paced by the 100 ms
		// interval the script set.
		program.waitFor(() -> ticks() >= first + 4);
		long took = System.currentTimeMillis() - start;
		program.render().doLua("accelerometer.stopAccelerometer()");
		// Four more readings at 100 ms take about 400 ms; the range 300 to 2500 ms allows for
		// timer jitter and a slow test host.
		assertTrue("4 readings in " + took + " ms", took >= 300 && took < 2500);
	}

	@Test
	public void mapShowsAnnotationsCentredWhereTheScriptSays() {
		// SHOW fills only the script slot, and the map div goes in the markup slot.
		program.load(String.format(PAGE, SHOW, "<div type=\"map\" id=\"m\" style=\"width:300px;height:200px;\"/>"));
		program.render().doLua("local m = document:getElementById('m')\n"
				+ "m:addAnnotation(39.905, 116.395, 'A', 'a')\n"
				+ "m:addAnnotation(39.895, 116.405, 'B', 'b')\n"
				+ "m:setCenter(39.9, 116.4)");
		// The activity's map view is checked below to be inside the page's map element, so its
		// AMap is the one the script drives.
		AMap map = program.activity.getMapView().getMap();
		// The map keeps the centre to a millionth of a degree.
		program.waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - 39.9) < 1e-5);
		assertEquals(116.4, map.getCameraPosition().target.longitude, 1e-5);
		// The map view has been placed as a child of the page's map element.
		assertTrue(find(program.page(), DivMap.class).get(0).indexOfChild(program.activity.getMapView()) >= 0);
		// The map's own controls show the pictures its SDK carries for the app's assets.
		List<ImageView> controls = find(program.activity.getMapView(), ImageView.class);
		// The check would pass vacuously with no controls, so at least one is required.
		assertFalse(controls.isEmpty());
		for (ImageView control : controls) {
			assertTrue(control.getDrawable().getIntrinsicWidth() > 0);
		}
		// Sorting makes the result independent of marker order. The expected list holds the two
		// annotations and a third, untitled marker at the centre; "null" sorts last because
		// uppercase letters come before lowercase.
		TreeSet<String> shown = new TreeSet<String>();
		for (Marker marker : map.getMapScreenMarkers()) {
			shown.add(marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
		}
		assertEquals("[A 39.905,116.395, B 39.895,116.405, null 39.9,116.4]", shown.toString());

		// Lua tables are 1-based, so all[1] is the first annotation added and all[2] the second.
		program.render().doLua("local all = document:getElementById('m'):getAllAnnotations()\n"
				+ "show(#all .. ' ' .. all[1].title .. all[1].lat .. ' ' .. all[2].subtitle .. all[2].lon)");
		program.waitFor(() -> !text("r").equals("-"));
		// Traced: #all gives 2, all[1].title .. all[1].lat gives A39.905, and all[2].subtitle ..
		// all[2].lon gives b116.405.
		assertEquals("2 A39.905 b116.405", text("r"));
	}

	/** Runs Lua in the page and waits for its effect. */
	private void lua(String code, Callable<Boolean> effect) {
		// The effect is awaited rather than asserted at once, because the script's work finishes
		// asynchronously.
		program.render().doLua(code);
		program.waitFor(effect);
	}

	private int ticks() {
		// In the accelerometer test r reads "n x y z", so the first word is the reading count.
		return Integer.parseInt(text("r").split(" ")[0]);
	}

	private Dialog waitForDialog(Dialog before) {
		// The latest dialog must differ from before and be showing, so the call does not return a
		// dialog that was already found or has been closed.
		program.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// A fix is given a time, which the location path may use to decide whether to deliver it.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Puts a plain file where page resources are looked up first (files/write-resources). */
	private void resourceFile(String name, byte[] data) throws Exception {
		// The file goes under the activity's files directory in write-resources, creating the
		// folder first if it is missing.
		File file = new File(program.activity.getFilesDir(), "write-resources/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** A WAV of 100 ms of silence, 8 kHz 8-bit mono PCM. */
	private static byte[] wav() {
		// The standard 44-byte RIFF/WAVE header is followed by 800 data bytes: 8000 samples a
		// second for 0.1 s at one byte each.
		ByteBuffer wav = ByteBuffer.allocate(44 + 800).order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian fields in header order: RIFF size 36 + 800, a 16-byte fmt chunk, PCM
		// format 1, one channel, 8000 Hz, a byte rate of 8000, block align 1 and 8 bits, then the
		// data chunk of 800 bytes.
		wav.put("RIFF".getBytes()).putInt(36 + 800).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(800);
		// Unsigned 8-bit PCM uses 128 as its midpoint, so the 800 samples from offset 44 to 843
		// are silence.
		Arrays.fill(wav.array(), 44, 844, (byte) 128);
		return wav.array();
	}

	private String text(String id) {
		// The document element for the id is used through LuaMetatable to reach its view, which is
		// assumed to be a TextView such as the label r.
		return ((TextView) ((LuaMetatable) program.render().getEMPDocument().getElementById(id)).getView())
				.getText().toString();
	}

	/**
	 * Depth-first search that returns matches in drawing order, including the root itself and
	 * instances of subclasses.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		// Only view groups have children to descend into; leaves end the recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}
}
