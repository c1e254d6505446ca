/*
 * Runs the launcher in Robolectric against a fresh StandInServer and prints the start page's text.
 * It then clicks the view of the element with id "connect" and waits for a different page view.
 * NATIVE graphics mode makes drawing real, so the decor view is drawn into an ARGB_8888 bitmap of
 * its laid-out size and written as a PNG before the new page's text is printed.
 */
package com.zalnolia.emp.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalnolia.emp.stub.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;

/**
 * The start command (see README): starts the stand-in server and the launcher in Robolectric,
 * prints the start page's visible text, presses its connect button, which shakes hands with the
 * server, then saves a PNG of the window to target/start.png and prints the server's first page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer();
		Program program = Program.start("http://127.0.0.1:" + server.start(0));
		View startPage = program.page();
		System.out.println("--- start page ---");
		System.out.print(Program.visibleText(startPage));

		// The connect element's view comes from the "user_data_view" user data set during
		// rendering.
		Element connect = (Element) program.render().getEMPDocument().getElementQuery().getIdElements().get("connect");
		((View) connect.getUserData("user_data_view")).performClick();
		program.waitFor(() -> program.page() != startPage);
		// idle lets the new page lay out before the window is drawn.
		program.idle(300);

		View window = program.activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory of the test run.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("--- the server's first page, after the handshake (window saved to " + png.getAbsolutePath() + ") ---");
		System.out.print(Program.visibleText(program.page()));
		program.close();
		server.stop();
	}
}
