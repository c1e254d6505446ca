/*
 * Checks three plug-ins as the launcher joins them: the chart atoms, the QR scanner and the
 * document reader. Each test starts a fresh Program, loads page markup or runs Lua through the
 * render, then inspects the built view tree by type through find. Drawing is checked on
 * Robolectric shadow canvases. Activity results are passed between the scanner and the launcher by
 * hand. The @After hook closes the Program that every test must assign to mProgram.
 */
package com.zalnolia.emp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalnolia.emp.chart.atom.DivTips;
import com.zalnolia.emp.chart.atom.InputCake;
import com.zalnolia.emp.chart.atom.Li;
import com.zalnolia.emp.chart.atom.ULBallPlot;
import com.zalnolia.emp.chart.atom.ULBarPlot;
import com.zalnolia.emp.chart.atom.ULColumnPlot;
import com.zalnolia.emp.chart.atom.ULCubePlot;
import com.zalnolia.emp.chart.atom.ULLinePlot;
import com.zalnolia.emp.chart.atom.ULXscale;
import com.zalnolia.emp.chart.atom.ULYscale;
import com.zalnolia.emp.chart.chartrela.PlotZone;
import com.zalnolia.qrcode.zxing.activity.CaptureActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The charts, the QR-code hook (empqrcode) and the document-reader hook (empreader), as the
 * launcher joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	/** Scales 40..0 (a step of 20px per 10) and Jan..Mar (60px a slot); values 10, 30, 20. */
	private static final String AXES = "<ul type='yscale' class='ys'><li>40</li><li>30</li><li>20</li>"
			+ "<li>10</li><li>0</li></ul><ul type='xscale' class='xs'><li>Jan</li><li>Feb</li><li>Mar</li></ul>";
	/**
	 * The first %s sets the class, and each %1$s reuses it, so all three items share one class;
	 * their values 10, 30 and 20 fall in the Jan, Feb and Mar slots in that order.
	 */
	private static final String VALUES = "<li class='%s' value='10'/><li class='%1$s' value='30'/>"
			+ "<li class='%1$s' value='20'/>";

	/**
	 * JUnit gives each test a new folder and deletes it afterwards, so the reader test's file
	 * never outlives the test.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	/**
	 * Set by each test and closed by close(), so the activity and its Lua state are freed between
	 * tests.
	 */
	private Program mProgram;

	@After
	public void close() {
		mProgram.close();
	}

	@Test
	public void chartsPlaceValuesByTheirScalesAndTapShowsValue() {
		mProgram = Program.start(null);
		StringBuilder plots = new StringBuilder();
		// The line plot draws its points with the pt class; the bar, column and cube plots share
		// the bar class, which is 20px wide.
		for (String type : new String[]{"lineplot", "barplot", "columnplot", "cubeplot"}) {
			plots.append("<div type='plot' class='plot'>").append(AXES).append("<ul type='").append(type)
					.append("' class='line'>").append(String.format(VALUES, "lineplot".equals(type) ? "pt" : "bar"))
					.append("</ul></div>");
		}
		// A fifth plot repeats the column values with 12.5 in place of 10. Since find walks the
		// tree in order, this is the second ULColumnPlot found.
		plots.append("<div type='plot' class='plot'>").append(AXES).append("<ul type='columnplot' class='line'>")
				.append(String.format(VALUES, "bar").replace("'10'", "'12.5'")).append("</ul></div>");
		// Every plot is 300x200. With these scales the baseline sits at y=195 and a value rises
		// 2px per unit, so 10 gives y=175 and 30 gives y=135. The x slots are 60px wide, with
		// centres at 30, 90 and 150.
		View page = mProgram.load("<content><head><style>.plot{width:300px;height:200px;color:#000000;}"
				+ ".ys{font-size:12px;color:#333333;margin-top:20px;} .xs{font-size:12px;color:#333333;margin-top:60px;}"
				+ ".bar{background-color:#3366CC;width:20px;} .line{width:2px;background-color:#FF0000;}"
				+ ".pt{background-color:#FF0000;width:8px;height:8px;} .c1{background-color:#FF0000;color:#FFFFFF;}"
				+ ".c2{background-color:#00FF00;color:#000000;}</style></head><body>" + plots
				+ "<div type='tips'><ul type='ballplot'>" + String.format(VALUES, "pt") + "</ul></div>"
				+ "<input type='cake' class='c1' percent='0.5' value='50%'/>"
				+ "<input type='cake' class='c2' percent='0.25' value='25%'/>"
				+ "<input type='cake' class='c1' percent='0.25' value='25%'/></body></content>");

		// Scales with their labels; points and bars centred in the x slots, rising by value.
		assertEquals("0 10 20 30 40", texts(find(page, ULYscale.class).get(0)));
		// Labels come back in the order they were drawn, as joined by texts.
		assertEquals("Jan Feb Mar", texts(find(page, ULXscale.class).get(0)));
		ULLinePlot line = find(page, ULLinePlot.class).get(0);
		// Points carry no height, so only x,y are compared.
		assertEquals("30,175 90,135 150,155", places(line, false));
		ShadowCanvas lineDrawn = drawn(line);
		// One circle per value, drawn at its place; circle 1 is Feb at (90,135).
		assertEquals(3, lineDrawn.getCirclePaintHistoryCount());
		assertEquals(90f, lineDrawn.getDrawnCircle(1).centerX, 0);
		assertEquals(135f, lineDrawn.getDrawnCircle(1).centerY, 0);
		// Bar, column and cube plots must place their values exactly as the line plot does, adding
		// heights of 20, 60 and 40 (value times 2).
		for (Class<? extends PlotZone> type : List.of(ULBarPlot.class, ULColumnPlot.class, ULCubePlot.class)) {
			PlotZone zone = find(page, type).get(0);
			// The class name is the assertion message, so a failure shows which plot differs.
			assertEquals(type.getSimpleName(), "30,175,20 90,135,60 150,155,40", places(zone, true));
			ShadowCanvas canvas = drawn(zone); // the last three rects are the bars
			// Index count-2 is the middle of the last three rects, the Feb bar: 20px wide around
			// x=90, and running from y=135 down to the baseline at 195.
			assertEquals(type.getSimpleName(), "[80.0,135.0][100.0,195.0]",
					canvas.getDrawnRect(canvas.getRectPaintHistoryCount() - 2).rect.toShortString());
		}

		// a value with a fraction rises by it too
		assertEquals("30,170,25 90,135,60 150,155,40", places(find(page, ULColumnPlot.class).get(1), true));

		// A tap (down and up within 200 ms) on the middle bar tips its value.
		ULBarPlot bar = find(page, ULBarPlot.class).get(0);
		// Both events carry the same time, so the press lasts 0 ms.
		long now = SystemClock.uptimeMillis();
		// The point (90,160) lies inside the Feb bar's rect, which spans x 80..100 and y 135..195.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 90, 160, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 160, 0));
		// The tip is read from the latest toast, so it holds the tapped bar's value.
		assertEquals("30", ShadowToast.getTextOfLatestToast());

		// The pie: the first cake draws every slice by its percent; the others take no room.
		List<InputCake> cakes = find(page, InputCake.class);
		// Every input of type cake becomes its own InputCake view, even though only the first one
		// draws.
		assertEquals(3, cakes.size());
		// The second cake is laid out with no width.
		assertEquals(0, cakes.get(1).getWidth());
		// The first cake's canvas holds all three arcs.
		ShadowCanvas pie = drawn(cakes.get(0));
		// One arc per cake input.
		assertEquals(3, pie.getArcPaintHistoryCount());
		// A sweep is percent times 360: 0.5 gives 180 and 0.25 gives 90.
		assertEquals(180f, pie.getDrawnArc(0).sweepAngle, 0);
		assertEquals(90f, pie.getDrawnArc(1).sweepAngle, 0);

		// The ball plot is no plot: a strip laid out like its DivTips; its values are placed nowhere.
		ULBallPlot balls = find(page, ULBallPlot.class).get(0);
		DivTips tips = find(page, DivTips.class).get(0);
		// Width and height are joined into one string so that a single assertion compares both.
		assertEquals(tips.getWidth() + "x" + tips.getHeight(), balls.getWidth() + "x" + balls.getHeight());
	}

	/**
	 * Each scan goes launcher to Lua, then to CaptureActivity, then back through the launcher's
	 * activity result to the Lua callback.
	 */
	@Test
	public void qrScanResultAndCancelReachTheLuaCallback() throws Exception {
		// The page holds only the label, so the whole visible text is the label's text.
		mProgram = Program.start(null);
		mProgram.load("<content><body><label id='qr'>none</label></body></content>");
		// Robolectric grants the application no dangerous permissions unless a test asks for them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The callback writes 'QR:' followed by the result into the label, so the page shows
		// exactly what the callback received.
		String scan = "empqrcode.open(function(t) document:getElementById('qr'):setPropertyByName('text', 'QR:' .. t) end)";

		// Camera frames: one without a code keeps the scan going; the next, with a code, ends it.
		ActivityController<CaptureActivity> capture = startCapture(scan);
		// Robolectric makes no surface; tell the activity its preview surface is there.
		SurfaceView surface = (SurfaceView) ((ViewGroup) capture.get().findViewById(android.R.id.content)).getChildAt(0);
		// Without this call the activity would get no surface callback at all.
		capture.get().surfaceCreated(surface.getHolder());
		Camera camera = cameraOf(capture.get());
		// The preview size fixes the frame dimensions; an NV21 frame holds width*height luminance
		// bytes plus half that again for chroma.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A frame of all zero bytes is plain black, so no code is found and the scan continues.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		shadowOf(camera).invokePreviewCallback(frameWithCode("hello-qr", size.width, size.height));
		// The activity finishes itself once a frame decodes.
		mProgram.waitFor(() -> capture.get().isFinishing());
		finishCapture(capture);
		// The result reaches Lua only after finishCapture hands it to the launcher, so this wait
		// has to come after that call.
		mProgram.waitFor(() -> Program.visibleText(mProgram.page()).contains("QR:hello-qr"));

		// Back cancels: the callback gets an empty string.
		ActivityController<CaptureActivity> cancelled = startCapture(scan);
		// Back finishes the capture with no scan, and the callback then receives an empty string.
		cancelled.get().onBackPressed();
		finishCapture(cancelled);
		// visibleText ends each TextView with a newline, so an empty result shows as "QR:"
		// followed by a newline.
		mProgram.waitFor(() -> Program.visibleText(mProgram.page()).equals("QR:\n"));
	}

	@Test
	public void readerShowsAFileAndAlertsTheCodeOfAMissingOne() throws Exception {
		mProgram = Program.start(null);
		File file = mFolder.newFile("note.txt");
		Files.write(file.toPath(), "hello reader".getBytes(StandardCharsets.UTF_8));

		// The path is placed inside a single-quoted Lua string.
		mProgram.render().doLua("empreader.open('" + file.getPath() + "')");
		// The reader opens its dialog asynchronously, so the looper is run until a dialog shows.
		mProgram.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog shown = ShadowDialog.getLatestDialog();
		// The dialog shows the file name, then its content, one TextView each.
		assertEquals("note.txt\nhello reader\n", Program.visibleText(shown.getWindow().getDecorView()));

		// The path plus ".missing" names a file that was never created.
		mProgram.render().doLua("empreader.open('" + file.getPath() + ".missing')");
		mProgram.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Only the code is checked, not the rest of the alert's wording.
		assertTrue(Program.visibleText(alert.getWindow().getDecorView()).contains("1001"));
	}

	/**
	 * Opens the scanner from Lua and builds the capture activity the launcher asked for.
	 */
	private ActivityController<CaptureActivity> startCapture(String lua) {
		// This is the launcher's shadow; it records every activity started for a result.
		ShadowActivity launcher = shadowOf(mProgram.activity);
		mProgram.render().doLua(lua);
		// peek leaves the started intent queued, so finishCapture can take it later. Because
		// finishCapture consumes it, every startCapture must be followed by a finishCapture;
		// otherwise the next peek would return the stale intent at once.
		mProgram.waitFor(() -> launcher.peekNextStartedActivityForResult() != null);
		// The capture activity is built from the launcher's own intent, so it sees the extras the
		// launcher set.
		return Robolectric.buildActivity(CaptureActivity.class,
				launcher.peekNextStartedActivityForResult().intent).setup();
	}

	/**
	 * Hands the finished capture activity's result back to the launcher.
	 */
	private void finishCapture(ActivityController<CaptureActivity> capture) {
		ShadowActivity launcher = shadowOf(mProgram.activity);
		// Taking the intent removes it from the queue; receiveResult needs that intent to match
		// the request the launcher made.
		ShadowActivity.IntentForResult started = launcher.getNextStartedActivityForResult();
		ShadowActivity finished = shadowOf(capture.get());
		// Only a finished activity has a result to hand back.
		assertTrue(capture.get().isFinishing());
		// The activity runs through its full lifecycle to destroy before its result is delivered.
		capture.pause().stop().destroy();
		// The launcher's result handler gets the capture's result code and intent, as Android
		// would deliver them.
		launcher.receiveResult(started.intent, finished.getResultCode(), finished.getResultIntent());
	}

	private static Camera cameraOf(CaptureActivity activity) throws Exception {
		// The field is private, so it is read by reflection; if the field is renamed,
		// getDeclaredField throws NoSuchFieldException.
		java.lang.reflect.Field field = CaptureActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		return (Camera) field.get(activity);
	}

	/**
	 * An NV21 frame whose luminance holds the QR code of text on white.
	 */
	private static byte[] frameWithCode(String text, int width, int height) throws Exception {
		// The code is encoded as a 200x200 module matrix.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		// Chroma bytes stay zero; only the first width*height bytes, the luminance plane, are
		// written.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The code sits 20px in from the top left, on a white margin. It is cut off unless
				// the preview is at least 220 pixels on each side.
				boolean dark = x >= 20 && y >= 20 && x < 220 && y < 220 && code.get(x - 20, y - 20);
				frame[y * width + x] = (byte) (dark ? 0 : 255);
			}
		}
		return frame;
	}

	/**
	 * "x,y" (and ",height" for bars) of each value of the zone.
	 */
	private static String places(PlotZone zone, boolean height) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < zone.getValueList().getLength(); i++) {
			// Each value node carries its Li view as user data under "user_data_view"; the cast
			// fails if anything else is stored there.
			Li li = (Li) zone.getValueList().item(i).getUserData("user_data_view");
			text.append(i == 0 ? "" : " ").append(li.getLiX()).append(',').append(li.getLiY());
			if (height) {
				text.append(',').append(li.getLiHeight());
			}
		}
		return text.toString();
	}

	/**
	 * What the view draws.
	 */
	private static ShadowCanvas drawn(View view) {
		// The bitmap is the view's current size, so the view must already be laid out;
		// createBitmap rejects a zero width or height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas);
	}

	private static String texts(View view) {
		ShadowCanvas canvas = drawn(view);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			// Draw order is kept, joined by single spaces.
			text.append(i == 0 ? "" : " ").append(canvas.getDrawnTextEvent(i).text);
		}
		return text.toString();
	}

	/**
	 * Depth-first and pre-order, so get(0) is the first match in tree order, and a matching
	 * ViewGroup comes before its children.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}
}
