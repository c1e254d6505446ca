/*
 * Drives the launcher activity under Robolectric for the tests. start resets static client state,
 * builds MainActivity and waits for a page. After that, load, render and waitFor work against that
 * one activity, advancing the main looper in short sleeps until conditions hold. visibleText reads
 * shown TextViews from any view tree. close must run at the end of each test to tear the activity
 * down.
 */
package com.zalnolia.emp.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps2d.MapsInitializer;
import com.zalnolia.emp.net.ClientHello;
import com.zalnolia.emp.net.HttpManager;
import com.zalnolia.emp.render.EMPRender;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the program from its launcher as Android would, gives it the window focus that layout
 * waits for, and waits for its background work by running the main looper.
 */
public class Program {

	/**
	 * Every lifecycle step of the activity goes through this controller, including the teardown in
	 * close.
	 */
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	/**
	 * freshClient runs before the activity is built. The server property is set or cleared
	 * beforehand too, so a value left by an earlier test never carries over.
	 */
	private Program(String server) {
		freshClient();
		// runs stay on this machine: the map SDK fetches nothing from its maker's servers
		MapsInitializer.setNetworkEnable(false);
		if (server != null) {
			System.setProperty("emp.server", server);
		} else {
			System.clearProperty("emp.server");
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		controller.windowFocusChanged(true);
	}

	/**
	 * The client as a new process has it: no session, keys or first page from an earlier test.
	 */
	private static void freshClient() {
		// Static fields outlive a test in the same JVM, so each run resets them to the values a
		// new process starts with.
		HttpManager.EMP_COOKIE = null;
		ClientHello.mTlsVersion = 0;
		for (String name : new String[] { "text", "clientHmacKey", "serverHmacKey" }) {
			// These fields are reached by name through reflection, and the reset fails if one is
			// renamed.
			ReflectionHelpers.setStaticField(ClientHello.class, name, null);
		}
	}

	/**
	 * Starts the launcher against the given server (null for the manifest's) and waits for its
	 * start page.
	 */
	public static Program start(String server) {
		Program program = new Program(server);
		program.waitForPage();
		return program;
	}

	/**
	 * The render of the activity's Lua state.
	 */
	public EMPRender render() {
		// Render slots 0 to 63 are searched, and the first whose context is this activity wins.
		for (int i = 0; i < 64; i++) {
			EMPRender render = EMPRender.get(i);
			if (render != null && render.getContext() == activity) {
				return render;
			}
		}
		throw new IllegalStateException("no render for the activity");
	}

	/**
	 * The root view of the shown page, or null.
	 */
	public View page() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The shown page is child 0 of the content frame.
		return content.getChildCount() == 0 ? null : content.getChildAt(0);
	}

	/**
	 * Waits until a page is shown and its scripts have run.
	 */
	public View waitForPage() {
		waitFor(() -> page() != null);
		// A page shows before its scripts finish, so the looper runs a fixed extra 300 ms.
		idle(300);
		return page();
	}

	/**
	 * Shows page content through the render and waits until it replaces the shown page.
	 */
	public View load(String content) {
		View before = page();
		render().load(content);
		// It waits for a different root view. If the render reused the same root, this would time
		// out after ten seconds.
		waitFor(() -> page() != null && page() != before);
		idle(300);
		return page();
	}

	/**
	 * Runs the main looper for about the given time, letting background work go on.
	 */
	public void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The do-while runs the looper at least once, even when millis is 0.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Runs the main looper until the condition holds, failing after ten seconds.
	 */
	public void waitFor(Callable<Boolean> condition) {
		// The limit is measured in wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					// fail throws an AssertionError, which the catch below does not take, so a
					// timeout propagates unchanged.
					fail("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				sleep(10);
			}
		} catch (Exception e) {
			// Only exceptions thrown by the condition end up here, wrapped as assertion failures.
			throw new AssertionError(e);
		}
	}

	/**
	 * The text of every shown TextView under the view, one per line.
	 */
	public static String visibleText(View view) {
		StringBuilder text = new StringBuilder();
		collectText(view, text);
		return text.toString();
	}

	private static void collectText(View view, StringBuilder text) {
		// A view that is not visible hides its whole subtree.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
		// Empty text adds no line.
		if (shown != null && shown.length() > 0) {
			text.append(shown).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), text);
			}
		}
	}

	/**
	 * Closes the activity, which frees its Lua state and stops its loader.
	 */
	public void close() {
		// Runs the activity to destroy; a test that never calls this leaves the activity alive.
		controller.pause().stop().destroy();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so that callers can still see it; the loops
			// themselves go on.
			Thread.currentThread().interrupt();
		}
	}
}
