/*
 * Loads pages whose styles come from an inline style block and from controls.css, a sheet written
 * to local files together with the PNG it names as a background. The tests check text size and
 * colour, gravity, position and size, background drawables, and the state lists for pressed and
 * checked. Sheet sizes are page pixels, so expected values pass through Utils.defaultToScreen.
 * Colour backgrounds are GradientDrawables, whose first colour the colour helper reads.
 */
package com.zalnolia.emp.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zalnolia.emp.gui.atom.InputSegment;
import com.zalnolia.emp.lua.LuaFile;
import com.zalnolia.emp.tool.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/**
 * Styles from a page's &lt;style&gt; block and from a linked stylesheet, applied to its controls
 * through the page's layouts, and the looks of pressed and checked states.
 */
@RunWith(RobolectricTestRunner.class)
public class StylesTest {

	/**
	 * The .seg and .seg:active rules give segments one colour unchecked and another checked, as
	 * the second test shows.
	 */
	private static final String SHEET = ".linked{font-size:30px;color:#0000FF;background-color:#FFFF00;}"
			+ ".pic{background-image:url(bg.png);width:80px;height:40px;}"
			+ ".seg{background-color:#DDDDDD;}"
			+ ".seg:active{background-color:#00AA00;}";

	private Program program;

	@Before
	public void start() throws Exception {
		program = Program.start(null);
		// Written before any page loads, so the linked sheet finds both files. The image content
		// is never checked.
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		LuaFile.write("bg.png", png.toByteArray());
		LuaFile.write("controls.css", SHEET);
	}

	@After
	public void close() {
		program.close();
	}

	private View view(String id) {
		Element element = (Element) program.render().getEMPDocument().getElementQuery().getIdElements().get(id);
		return (View) element.getUserData("user_data_view");
	}

	private static int colour(Drawable drawable) {
		// Only for colour backgrounds: any other drawable fails the cast. Index 0 is the first of
		// the drawable's colours.
		return ((GradientDrawable) drawable).getColors()[0];
	}

	@Test
	public void styleBlockAndLinkedSheetStyleTheControls() {
		program.load("<content><head><link ref='controls.css' type='text/css' global='true'/><style>"
				+ ".title{font-size:24px;color:#FF0000;text-align:right;width:200px;filter:progid(alpha='0.5');}"
				+ ".box{background-color:#00FF00;border:2px solid #0000FF;border-radius:8px;"
				+ "left:40px;top:60px;width:120px;height:50px;}"
				+ ".row{emp_align:right;width:200px;height:30px;}"
				+ "</style></head><body>"
				+ "<label class='title' id='title'>Styled</label><label id='plain'>Plain</label>"
				+ "<div class='box' id='box'><label>boxed</label></div>"
				+ "<div class='pic' id='pic'><label>pictured</label></div>"
				+ "<label class='linked' id='linked'>Linked</label>"
				+ "<div class='row' id='row'><label id='right'>R</label></div>"
				+ "</body></content>");
		// The background picture arrives after the page has loaded, so the test waits for the
		// BitmapDrawable before reading any view.
		program.waitFor(() -> view("pic").getBackground() instanceof BitmapDrawable);

		TextView title = (TextView) view("title");
		TextView plain = (TextView) view("plain");
		assertTrue(title.getTextSize() > plain.getTextSize());
		// red, at the half opacity of the filter
		assertEquals(0x7FFF0000, title.getCurrentTextColor());
		// The mask drops the vertical bits, so only the horizontal alignment from text-align is
		// compared.
		assertEquals(Gravity.RIGHT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(Utils.defaultToScreen(200), title.getWidth());

		View box = view("box");
		assertEquals(Utils.defaultToScreen(40), box.getLeft());
		assertEquals(Utils.defaultToScreen(60), box.getTop());
		assertEquals(Utils.defaultToScreen(120), box.getWidth());
		GradientDrawable boxBackground = (GradientDrawable) box.getBackground();
		assertEquals(0xFF00FF00, colour(boxBackground));
		float radius = Utils.defaultToScreen(8);
		// border-radius gives all eight values, an x and a y radius for each corner, at the screen
		// size of 8.
		assertArrayEquals(new float[] { radius, radius, radius, radius, radius, radius, radius, radius },
				boxBackground.getCornerRadii(), 0);
		// the border's width keeps the content inside it
		assertEquals(Utils.defaultToScreen(2), box.getPaddingLeft());

		// a sheet's emp_align places the content
		View right = view("right");
		// With emp_align:right, the label starts in the right half of the row.
		assertTrue(right.getLeft() > view("row").getWidth() / 2);

		// from the linked sheet: a background picture, and font and colours
		View pic = view("pic");
		assertEquals(Utils.defaultToScreen(80), pic.getWidth());
		TextView linked = (TextView) view("linked");
		// The sheet's 30px is larger than the title's 24px.
		assertTrue(linked.getTextSize() > title.getTextSize());
		assertEquals(0xFF0000FF, linked.getCurrentTextColor());
		assertEquals(0xFFFFFF00, colour(linked.getBackground()));

		// the linked sheet is kept for later pages that don't link it
		program.load("<content><body><label class='linked' id='again'>Again</label></body></content>");
		// The new page has no link element, yet its label still takes the blue from the sheet
		// linked earlier with global='true'.
		assertEquals(0xFF0000FF, ((TextView) view("again")).getCurrentTextColor());
	}

	@Test
	public void pressedAndCheckedStatesHaveTheirOwnLook() {
		program.load("<content><head><link ref='controls.css' type='text/css' global='true'/><style>"
				+ ".press{background-color:#CCCCCC;}.press:active{background-color:#FF00FF;}"
				+ "</style></head><body>"
				+ "<input type='button' class='press' id='press' value='Press'/>"
				+ "<input type='button' id='normal' value='Normal'/>"
				+ "<input type='segment' class='seg' name='seg' id='one' value='1'>One</input>"
				+ "<input type='segment' class='seg' name='seg' id='two' value='2' checked='checked'>Two</input>"
				+ "</body></content>");
		View press = view("press");
		// getCurrent gives the state list's drawable for the view's present state: normal, then
		// pressed, then normal again.
		assertEquals(0xFFCCCCCC, colour(press.getBackground().getCurrent()));
		press.setPressed(true);
		assertEquals(0xFFFF00FF, colour(press.getBackground().getCurrent()));
		press.setPressed(false);
		assertEquals(0xFFCCCCCC, colour(press.getBackground().getCurrent()));

		InputSegment one = (InputSegment) view("one");
		InputSegment two = (InputSegment) view("two");
		// The two segments share the name seg. Two starts checked with the :active colour, and
		// clicking one checks it and unchecks two, so their looks swap.
		assertEquals(0xFFDDDDDD, colour(one.getBackground().getCurrent()));
		assertEquals(0xFF00AA00, colour(two.getBackground().getCurrent()));
		one.performClick();
		assertEquals(0xFF00AA00, colour(one.getBackground().getCurrent()));
		assertEquals(0xFFDDDDDD, colour(two.getBackground().getCurrent()));
		// Each segment has its own background object, so one segment's state never changes the
		// other's look.
		assertNotSame(one.getBackground(), two.getBackground());
	}
}
