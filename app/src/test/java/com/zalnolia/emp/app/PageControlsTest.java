/*
 * Exercises the page controls by loading pages through a Program whose base address points at a
 * local StandInServer. The server records a form's posted body and answers with a small page. Each
 * test loads a body wrapped in HEAD, whose tell(s) writes s into the label out, then drives the
 * views with clicks, touches, typed text and popup buttons and reads back their state or out. The
 * helpers find views by exact class or by text, map document ids to their views, and build picture
 * bytes. The server starts before the program and stops after it, so the program always has an
 * address to post to.
 */
package com.zalnolia.emp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnolia.emp.SwitchToggleLayout;
import com.zalnolia.emp.gui.atom.A;
import com.zalnolia.emp.gui.atom.B;
import com.zalnolia.emp.gui.atom.Br;
import com.zalnolia.emp.gui.atom.Div;
import com.zalnolia.emp.gui.atom.Form;
import com.zalnolia.emp.gui.atom.I;
import com.zalnolia.emp.gui.atom.Img;
import com.zalnolia.emp.gui.atom.InputCheckbox;
import com.zalnolia.emp.gui.atom.InputElevator;
import com.zalnolia.emp.gui.atom.InputHidden;
import com.zalnolia.emp.gui.atom.InputPassword;
import com.zalnolia.emp.gui.atom.InputRadio;
import com.zalnolia.emp.gui.atom.InputReset;
import com.zalnolia.emp.gui.atom.InputSegment;
import com.zalnolia.emp.gui.atom.InputSubmit;
import com.zalnolia.emp.gui.atom.InputSwitch;
import com.zalnolia.emp.gui.atom.InputText;
import com.zalnolia.emp.gui.atom.PlainAbsoluteLayout;
import com.zalnolia.emp.gui.atom.Option;
import com.zalnolia.emp.gui.atom.RichText;
import com.zalnolia.emp.gui.atom.Select;
import com.zalnolia.emp.gui.atom.TableScrollTable;
import com.zalnolia.emp.gui.atom.Td;
import com.zalnolia.emp.gui.atom.TextArea;
import com.zalnolia.emp.gui.atom.Th;
import com.zalnolia.emp.gui.atom.Tr;
import com.zalnolia.emp.gui.atom.atomrela.GUIScrollView;
import com.zalnolia.emp.gui.atom.keyboard.DateInputBoard;
import com.zalnolia.emp.gui.atom.keyboard.WheelView;
import com.zalnolia.emp.gui.atom.keyboard.helper.EMPKeyboardStateListener;
import com.zalnolia.emp.lua.LuaFile;
import com.zalnolia.emp.stub.StandInServer;
import com.zalnolia.emp.tool.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

/**
 * The page controls, each shown from a page loaded through the start: text and containers, the
 * form's inputs and its submit, typing, the date and select keyboards, pictures and the
 * pull-to-refresh table.
 */
@RunWith(RobolectricTestRunner.class)
public class PageControlsTest {

	/** Lua that the pages' scripts share: tell(s) shows s in the label "out". */
	private static final String HEAD = "<head><script>"
			+ "function tell(s) document:getElementById('out'):setPropertyByName('text', s) end"
			+ "</script></head>";

	/**
	 * Started fresh for each test, with one route, /controls/submit.
	 */
	private StandInServer server;
	private Program program;
	/**
	 * Set by the server's handler and read by the test's waits, so it is shared across threads
	 * through an AtomicReference.
	 */
	private final AtomicReference<String> posted = new AtomicReference<String>();

	@Before
	public void start() throws Exception {
		server = new StandInServer();
		// The handler keeps the posted body as text and replies with a page holding only the label
		// "posted", which the form test expects to see next.
		server.route("/controls/submit", request -> {
			posted.set(request.bodyText());
			return StandInServer.Reply.text("<content><body><label>posted</label></body></content>");
		});
		// The port that start returns builds the program's base address, and the form's relative
		// action controls/submit resolves against it.
		program = Program.start("http://127.0.0.1:" + server.start(0));
	}

	@After
	public void close() {
		program.close();
		server.stop();
	}

	/**
	 * Wraps the body in one outer div after HEAD, so tell is defined on every page; returns the
	 * view that load gives.
	 */
	private View load(String body) {
		return program.load("<content>" + HEAD + "<body><div>" + body + "</div></body></content>");
	}

	/** The views of exactly the given class under root, in drawing order. */
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (View view : all(root)) {
			// Exact class comparison leaves out subclasses, so the counts below are of that class
			// alone.
			if (view.getClass() == type) {
				found.add(type.cast(view));
			}
		}
		return found;
	}

	/**
	 * Pre-order walk: a parent comes before its children and siblings keep their child order.
	 */
	private static List<View> all(View root) {
		List<View> found = new ArrayList<View>();
		found.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i)));
			}
		}
		return found;
	}

	private View view(String id) {
		// Elements are looked up by id in the document's id map, and each element carries its view
		// as user data under user_data_view.
		Element element = (Element) program.render().getEMPDocument().getElementQuery().getIdElements().get(id);
		return (View) element.getUserData("user_data_view");
	}

	private String out() {
		return ((TextView) view("out")).getText().toString();
	}

	private void waitForOut(String text) {
		// Script effects arrive asynchronously, so out is polled until it matches rather than read
		// once.
		program.waitFor(() -> out().equals(text));
	}

	private static PopupWindow latestPopup() {
		// The latest popup the application opened, which is how the keyboards and calendars are
		// reached.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static Button buttonWithText(View root, String text) {
		for (View view : all(root)) {
			if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
				return (Button) view;
			}
		}
		// An error that names the missing text, rather than a null that would fail later with less
		// to go on.
		throw new AssertionError("no button " + text);
	}

	private static byte[] picture(String format, int width, int height, int rgb) throws Exception {
		// Every pixel gets the same colour, so the encoded file has known pixel dimensions.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO returns false when it has no writer for the format, which would leave an empty
		// byte array.
		assertTrue(ImageIO.write(image, format, out));
		return out.toByteArray();
	}

	private static void type(TextView field, String text) {
		// Text is committed through the field's input connection as keyboard typing is, so the
		// field's own handling of typed text, such as the maxleng limit, applies.
		field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
	}

	@Test
	public void textTablesContainersAndLinks() {
		View page = load("<label id='out'>start</label><label>second</label>"
				+ "<a href='#' onclick=\"tell('first link')\">first</a><a href='#' onclick=\"tell('second link')\">second</a>"
				+ "<b>bold</b><strong>strong</strong><i>italic</i><em>emphasis</em><br/>"
				+ "<label id='below'>below the break</label><br/>"
				+ "<table border='1'><tr><th><label>H1</label></th><th><label>H2</label></th></tr>"
				+ "<tr><td><label>c1</label></td><td><label>c2</label></td></tr></table>"
				+ "<div><label>inner div</label></div>"
				+ "<llv><label>llv one</label><label>llv two</label></llv>"
				+ "<richtext><![CDATA[Rich <b>text</b> <a href='#' onclick=\"tell('rich link')\">go</a>"
				+ " and <a href='#' onclick=\"tell('other rich')\">more</a>]]></richtext>");

		// Counts and order follow the markup, since views keeps drawing order.
		assertEquals(2, views(page, A.class).size());
		assertEquals(2, views(page, Br.class).size());
		assertEquals(2, views(page, Div.class).size());
		assertEquals("bold\nstrong\nitalic\nemphasis\n", textOf(views(page, B.class), views(page, I.class)));
		// a break starts a new line
		assertTrue(view("below").getTop() > views(page, A.class).get(0).getBottom() - 1);
		// the table's rows stack, header cells above data cells, cells side by side
		List<Tr> rows = views(page, Tr.class);
		assertEquals(2, rows.size());
		// The 1 px slack allows rows that touch, where the second row's top equals the first row's
		// bottom.
		assertTrue(rows.get(1).getTop() >= rows.get(0).getBottom() - 1);
		List<Th> heads = views(page, Th.class);
		List<Td> cells = views(page, Td.class);
		assertEquals(2, heads.size());
		assertEquals(2, cells.size());
		assertTrue(cells.get(1).getLeft() > cells.get(0).getLeft());
		PlainAbsoluteLayout llv = views(page, PlainAbsoluteLayout.class).get(0);
		assertEquals(2, llv.getChildCount());
		// The llv container lays its two labels side by side, the second to the right of the
		// first.
		assertTrue(llv.getChildAt(1).getLeft() > llv.getChildAt(0).getLeft());

		// Clicking the second A view must put "second link" in out, which ties drawing order to
		// the markup's order.
		views(page, A.class).get(1).performClick();
		waitForOut("second link");

		RichText rich = views(page, RichText.class).get(0);
		// The markup tags are gone from the text, leaving only what they enclose.
		assertEquals("Rich text go and more", rich.getText().toString());
		// One clickable span for each anchor in the CDATA; the first one runs tell('rich link').
		ClickableSpan[] links = ((Spanned) rich.getText()).getSpans(0, rich.getText().length(), ClickableSpan.class);
		assertEquals(2, links.length);
		links[0].onClick(rich);
		waitForOut("rich link");
	}

	private static String textOf(List<? extends TextView> first, List<? extends TextView> second) {
		StringBuilder text = new StringBuilder();
		for (TextView view : first) {
			text.append(view.getText()).append('\n');
		}
		for (TextView view : second) {
			text.append(view.getText()).append('\n');
		}
		return text.toString();
	}

	@Test
	public void formInputsAndSubmitWithEncryptedPassword() {
		View page = load("<label id='out'>start</label>"
				+ "<form action='controls/submit'>"
				+ "<input type='text' name='user' id='user' value='ann'/>"
				+ "<input type='password' name='pin' id='pin' encryptmode='A0'/>"
				+ "<input type='password' name='spare' id='spare' value='9876'/>"
				+ "<input type='button' value='Tell' onclick=\"tell('button')\"/>"
				+ "<input type='button' value='Other' onclick=\"tell('other button')\"/>"
				+ "<input type='checkbox' name='fruit' value='apple'>Apple</input>"
				+ "<input type='checkbox' name='fruit' value='pear' checked='checked'>Pear</input>"
				+ "<input type='radio' name='size' value='small' checked='checked'>S</input>"
				+ "<input type='radio' name='size' value='large'>L</input>"
				+ "<input type='segment' name='speed' value='slow' checked='checked'>Slow</input>"
				+ "<input type='segment' name='speed' value='fast'>Fast</input>"
				+ "<group><input type='switch' name='light' value='on' checked='checked'/>"
				+ "<input type='switch' name='light' value='off' onclick=\"tell('off')\"/></group>"
				+ "<input type='hidden' name='h1' value='one'/><input type='hidden' name='h2' value='two'/>"
				+ "<input type='elevator' name='day' value='2024-3-5'/><input type='elevator' name='day2' value='2024-4-1'/>"
				+ "<select name='colour'><option value='red'>Red</option><option value='blue' selected='selected'>Blue</option></select>"
				+ "<textarea name='note' value='first note'/><textarea name='note2' value='second'/>"
				+ "<input type='reset' value='Reset'/><input type='submit' value='Send'/>"
				+ "</form>");

		// The inputs are searched within the form, so the counts cover only its children.
		Form form = views(page, Form.class).get(0);
		assertEquals(2, views(form, InputHidden.class).size());
		assertEquals(2, views(form, TextArea.class).size());
		// The Option view shows the option marked selected, Blue, and not the first one.
		assertEquals("Blue", views(form, Option.class).get(0).getText().toString());

		buttonWithText(form, "Other").performClick();
		waitForOut("other button");

		// checkboxes toggle, radios and segments keep one of their group
		List<InputCheckbox> boxes = views(form, InputCheckbox.class);
		// Checkbox 0 starts unchecked and checkbox 1 checked, so one click each swaps them: apple
		// is posted and pear is left out.
		boxes.get(0).performClick();
		boxes.get(1).performClick();
		assertTrue(boxes.get(0).isChecked());
		assertFalse(boxes.get(1).isChecked());
		List<InputRadio> radios = views(form, InputRadio.class);
		// Choosing large unchecks small in the same radio group; the segments below behave the
		// same way with fast and slow.
		radios.get(1).performClick();
		assertFalse(radios.get(0).isChecked());
		assertTrue(radios.get(1).isChecked());
		List<InputSegment> segments = views(form, InputSegment.class);
		segments.get(1).performClick();
		assertFalse(segments.get(0).isChecked());
		assertTrue(segments.get(1).isChecked());

		// the switch in its group: a tap hands the shown state to its partner
		SwitchToggleLayout group = views(form, SwitchToggleLayout.class).get(0);
		List<InputSwitch> switches = views(group, InputSwitch.class);
		assertEquals(View.VISIBLE, switches.get(0).getVisibility());
		assertEquals(View.GONE, switches.get(1).getVisibility());
		// A width above zero means the switch is laid out, so the touch at (5,5) lands inside it.
		assertTrue(switches.get(0).getWidth() > 0);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point make a tap.
		switches.get(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		switches.get(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.GONE, switches.get(0).getVisibility());
		assertEquals(View.VISIBLE, switches.get(1).getVisibility());
		// the partner's click runs and leaves it checked
		waitForOut("off");
		assertTrue(switches.get(1).isChecked());

		// the elevator's calendar sets its day
		InputElevator elevator = views(form, InputElevator.class).get(0);
		elevator.performClick();
		// In the calendar popup, the button labelled 20 changes the day of 2024-3-5 to give
		// 2024-3-20, and both the shown text and the value property are updated.
		buttonWithText(latestPopup().getContentView(), "20").performClick();
		assertEquals("2024-3-20", elevator.getText().toString());
		assertEquals("2024-3-20", elevator.getPropertyValue("value"));
		latestPopup().dismiss();

		// a preset password keeps its value, not its substitutes
		assertEquals("9876", ((InputPassword) view("spare")).getResult());

		// reset empties the typed fields
		InputText user = (InputText) view("user");
		// "x" is typed so that reset has text to clear; "bob" is typed afterwards, and it is what
		// gets posted.
		type(user, "x");
		views(form, InputReset.class).get(0).performClick();
		assertEquals("", user.getText().toString());
		assertEquals("", views(form, TextArea.class).get(0).getText().toString());
		type(user, "bob");
		type(views(form, TextArea.class).get(1), "hi");

		// the password is typed on the security keyboard, shown masked
		InputPassword pin = (InputPassword) view("pin");
		// Focusing the password field opens the security keyboard, which is then the latest popup.
		assertTrue(pin.requestFocus());
		View keyboard = latestPopup().getContentView();
		// Keys 4, 2 and 7, then 删除, which removes the last digit, then 7 again, leave 427 as the
		// result, with one * shown for each digit.
		buttonWithText(keyboard, "4").performClick();
		buttonWithText(keyboard, "2").performClick();
		buttonWithText(keyboard, "7").performClick();
		buttonWithText(keyboard, "删除").performClick();
		buttonWithText(keyboard, "7").performClick();
		assertEquals("***", pin.getText().toString());
		assertEquals("427", pin.getResult());
		// The 完成 key closes the keyboard before submitting.
		buttonWithText(keyboard, "完成").performClick();

		// Submitting posts the form to /controls/submit, where the handler stores the body.
		views(form, InputSubmit.class).get(0).performClick();
		program.waitFor(() -> posted.get() != null);
		String body = posted.get();
		// Each field is matched with its trailing &, so a value that is only the prefix of a
		// longer one cannot match.
		assertTrue(body, body.contains("user=bob&"));
		assertTrue(body, body.contains("fruit=apple&"));
		assertFalse(body, body.contains("pear"));
		assertTrue(body, body.contains("size=large&"));
		assertTrue(body, body.contains("speed=fast&"));
		assertTrue(body, body.contains("light=off&"));
		assertTrue(body, body.contains("h1=one&h2=two&"));
		assertTrue(body, body.contains("day=2024-3-20&day2=2024-4-1&"));
		assertTrue(body, body.contains("colour=blue&"));
		// note is empty after reset, and note2 holds the typed "hi".
		assertTrue(body, body.contains("note=&note2=hi"));
		// the password goes encrypted by its encryptmode (RSA, Base64), never as typed
		String pinValue = body.replaceAll(".*(?:^|&)pin=([^&]*).*", "$1");
		assertNotEquals("427", pinValue);
		// A ciphertext encoded in Base64 is far longer than three digits, so over 100 characters
		// rules out the plain value and a short encoding of it.
		assertTrue(pinValue, pinValue.length() > 100);
		// the server's answer is shown as the next page
		program.waitFor(() -> program.page() != page);
		assertEquals("posted\n", Program.visibleText(program.page()));
	}

	@Test
	public void typingClearButtonAndLengthLimit() {
		load("<label id='out'>start</label>"
				+ "<input type='text' id='name' clearmode='always'"
				+ " onchange=\"tell('typed ' .. document:getElementById('name'):getPropertyByName('value'))\"/>"
				+ "<input type='text' id='short' maxleng='3'/>"
				+ "<input type='text' id='zero' maxleng='0'/>");
		InputText name = (InputText) view("name");
		type(name, "Alice");
		waitForOut("typed Alice");
		// The clear button is the Button next to the field inside its parent; clearmode='always'
		// is expected to make it visible once there is text.
		Button clear = views((View) name.getParent(), Button.class).get(0);
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", name.getText().toString());
		// Clearing runs onchange too, and the script appends the now-empty value to "typed ".
		waitForOut("typed ");

		TextView limited = (TextView) view("short");
		// maxleng='3' keeps the first three characters of "abcdef".
		type(limited, "abcdef");
		assertEquals("abc", limited.getText().toString());
		// maxleng="0" is a mistake the field checks for: it is logged and sets no limit
		assertEquals(1, ShadowLog.getLogsForTag("InputText:MaxLeng").size());
		TextView unlimited = (TextView) view("zero");
		type(unlimited, "abcdef");
		assertEquals("abcdef", unlimited.getText().toString());
	}

	@Test
	public void dateBoardAndSelectKeyboardSetTheirFields() {
		load("<label id='out'>start</label>"
				+ "<input type='text' id='date' name='date' style=\"-wap-input-format:'date'\""
				+ " showformat='yyyy-MM-dd' valueformat='yyyyMMdd' value='20240105'/>"
				+ "<select id='sel'><option value='r' onclick=\"tell('red chosen')\">Red</option>"
				+ "<option value='g' onclick=\"tell('green chosen')\">Green</option>"
				+ "<option id='blue' value='b' onclick=\"tell('blue chosen')\">Blue</option></select>");
		InputText date = (InputText) view("date");
		// The value 20240105 is read with valueformat and shown with showformat.
		assertEquals("2024-01-05", date.getText().toString());
		date.performClick();
		PopupWindow board = latestPopup();
		assertTrue(board instanceof DateInputBoard && board.isShowing());
		List<WheelView> wheels = views(board.getContentView(), WheelView.class);
		// Wheel 1 moves from item 0 to item 2, which turns January into March, as the shown
		// 2024-03-05 confirms.
		wheels.get(1).setCurrentItem(2);
		buttonWithText(board.getContentView(), "确定").performClick();
		assertFalse(board.isShowing());
		assertEquals("2024-03-05", date.getText().toString());
		// The result uses valueformat while the text uses showformat.
		assertEquals("20240305", date.getResult());

		// choosing another option runs its click; choosing the shown one again changes nothing
		Select select = (Select) view("sel");
		// With no option marked selected, the select shows its first option.
		assertEquals("Red", select.mSelectOption.getText().toString());
		StringBuilder states = new StringBuilder();
		select.getSelectKeyBoard().setKeyboardStateListener(new EMPKeyboardStateListener() {
			public void onOpenListener() {
				states.append("open ");
			}

			public void onCloseListener() {
				states.append("close ");
			}

			public void onKeyDown(String type) {
			}
		});
		select.performClick();
		ListView list = (ListView) latestPopup().getContentView();
		assertTrue(latestPopup().isShowing());
		assertEquals(3, list.getAdapter().getCount());
		// Position 1 is Green, because items 0, 1 and 2 follow the markup's Red, Green and Blue.
		list.performItemClick(null, 1, 1);
		waitForOut("green chosen");
		assertFalse(latestPopup().isShowing());
		// One open and one close for one choice; the listener was set before the first click, so
		// it saw both.
		assertEquals("open close ", states.toString());
		assertEquals("Green", select.mSelectOption.getText().toString());
		assertEquals("g", select.getSelectedOptionValue());
		program.render().doLua("tell('again')");
		waitForOut("again");
		select.performClick();
		list.performItemClick(null, 1, 1);
		// Gives any click on the already chosen option time to run; out still reading "again"
		// shows that none did.
		program.idle(300);
		assertEquals("again", out());
		assertEquals("Green", select.mSelectOption.getText().toString());
		// a script selecting an option shows it and makes it the select's value
		program.render().doLua("document:getElementById('blue'):setPropertyByName('selected', 'selected')");
		program.waitFor(() -> "b".equals(select.getSelectedOptionValue()));
		assertEquals("Blue", select.mSelectOption.getText().toString());
	}

	@Test
	public void picturesPngGifAndTheFailureImage() throws Exception {
		// The pictures are written where the page's src paths look them up, before the page loads.
		LuaFile.write("dot.png", picture("png", 6, 4, 0xFF0000));
		LuaFile.write("spin.gif", picture("gif", 7, 5, 0x00FF00));
		View page = load("<img id='png' src='dot.png'/><img id='sized' src='dot.png' style='width:30px;height:20px;'/>"
				+ "<img id='gif' src='spin.gif'/><img id='gone' src='missing.png'/><img id='gonegif' src='missing.gif'/>");
		assertEquals(5, views(page, Img.class).size());
		// Loading is asynchronous, and the two missing sources are awaited because their failure
		// image is the last to arrive.
		program.waitFor(() -> ((Img) view("gonegif")).getDrawable() != null && ((Img) view("gone")).getDrawable() != null);
		assertEquals(6, bitmap(view("png")).getWidth());
		assertEquals(4, bitmap(view("png")).getHeight());
		// a picture without a size in its style takes the picture's, one with a size keeps it
		assertEquals(Utils.defaultToScreen(Utils.screenToOptimal(6)), view("png").getWidth());
		assertEquals(Utils.defaultToScreen(Utils.screenToOptimal(4)), view("png").getHeight());
		assertEquals(Utils.defaultToScreen(30), view("sized").getWidth());
		assertEquals(Utils.defaultToScreen(20), view("sized").getHeight());
		assertEquals(7, bitmap(view("gif")).getWidth());
		assertEquals(5, bitmap(view("gif")).getHeight());
		// an unreadable source shows the failure image, for a picture and for a GIF alike
		Bitmap failed = bitmap(view("gone"));
		// The failure image is 64 pixels wide, and the missing PNG and the missing GIF show the
		// same pixels.
		assertEquals(64, failed.getWidth());
		assertTrue(failed.sameAs(bitmap(view("gonegif"))));
	}

	private static Bitmap bitmap(View img) {
		assertNotNull(((Img) img).getDrawable());
		// Assumes the drawable is a BitmapDrawable; the non-null assertion first gives a clearer
		// failure.
		return ((BitmapDrawable) ((Img) img).getDrawable()).getBitmap();
	}

	@Test
	public void scrollTablePullToRefreshCallsItsListener() {
		View page = load("<label id='out'>start</label>"
				+ "<table type='scrolltable' preurl=\"tell('refreshed')\" style='width:300px;height:100px;'>"
				+ "<tr><td><label>row one</label></td></tr><tr><td><label>row two</label></td></tr></table>");
		// The table's two rows must be under it before it is dragged.
		TableScrollTable table = views(page, TableScrollTable.class).get(0);
		assertEquals(2, views(table, Tr.class).size());
		long now = SystemClock.uptimeMillis();
		float x = 50;
		float y = 20;
		// A down at (50,20), then six moves 60 px apart, drag the table down to 380.
		table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 6; step++) {
			table.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x, y + step * 60, 0));
		}
		// The table's first visible line is the pull header, which now shows its
		// release-to-refresh text.
		assertEquals("松开后刷新", Program.visibleText(table).split("\n")[0]);
		table.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y + 360, 0));
		// Lifting past the threshold switches the header to its refreshing text.
		assertEquals("正在刷新...", Program.visibleText(table).split("\n")[0]);
		// Runs the main looper's delayed work for 1000 ms, so the refresh and its preurl script
		// can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		waitForOut("refreshed");
		// After the refresh the header is back to its initial pull text.
		assertEquals("下拉刷新", Program.visibleText(table).split("\n")[0]);
	}

	@Test
	public void innerScrollAtItsEndHandsAnUpwardDragBack() {
		// The 150 px label is taller than the 100 px box, so the box's inner scroll view has room
		// to scroll.
		View page = load("<div id='box' style='width:300px;height:100px;'><label style='height:150px;'>tall</label></div>");
		GUIScrollView inner = views(view("box"), GUIScrollView.class).get(0);
		ViewParent outer = inner.getParent();
		// Climbs parent by parent until it finds the page's outer ScrollView.
		while (!(outer instanceof ScrollView)) {
			outer = outer.getParent();
		}
		long now = SystemClock.uptimeMillis();
		// A down inside the inner view makes it ask its parents not to intercept.
		inner.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 80, 0));
		assertTrue(disallowsIntercept((ViewGroup) outer));
		// An offset far past the content moves the inner view to its end.
		inner.scrollTo(0, 100000);
		inner.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 80, 0));
		// the first move also starts the inner view's own drag, which asks its parents again
		inner.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 60, 0));
		// The second move drags the finger upward at the end, and the inner view hands the gesture
		// back to its parents.
		inner.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 50, 40, 0));
		assertFalse(disallowsIntercept((ViewGroup) outer));
	}

	private static boolean disallowsIntercept(ViewGroup group) {
		// Reads a private flags field by reflection and tests the single bit 0x80000.
		return ((int) ReflectionHelpers.getField(group, "mGroupFlags") & 0x80000) != 0;
	}
}
