/*
 * Runs scripts against each Lua library through a page shown by Program and checks what they
 * change: the labels s and r, the button b, alert dialogs and kv. Each case loads PAGE with its
 * script, sends further Lua through render().doLua, and waits on label text or on the latest
 * alert. The view and text helpers look elements up in the rendered document and read the label
 * views that the scripts write to.
 */
package com.zalnolia.emp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalnolia.emp.FrameAnimationDrawable;
import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.lua.LuaKV;
import com.zalnolia.emp.lua.LuaMetatable;
import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.adapter.AESAdapter;

import java.io.InputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Lua libraries as page scripts reach them: each case runs Lua in a page shown through the
 * launcher and observes the shown views, Lua-set labels, dialogs or kv.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLibrariesTest {

	/**
	 * The script goes into the head's %s. s starts as "initial" and r as "-", and the cases
	 * compare against these values. b's name btn and value Press are the values that reach click
	 * listeners.
	 */
	private static final String PAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><content><head><script>%s</script>"
			+ "</head><body><div><label id=\"s\">initial</label><label id=\"r\">-</label>"
			+ "<input type=\"button\" id=\"b\" name=\"btn\" value=\"Press\"/></div></body></content>";

	private Program program;

	@Before
	public void setUp() {
		program = Program.start(null);
	}

	@After
	public void tearDown() {
		program.close();
	}

	/**
	 * The head script reads s before rewriting it, so r gets "was initial", and the colour #FF0000
	 * must equal Color.RED. The second half shows that a click made while a script runs is queued:
	 * r is unchanged 100 ms after the click. Only after kv go is set does the listener run with e
	 * equal to b, giving "true btn Press".
	 */
	@Test
	public void documentElementsAndClickListeners() {
		program.load(String.format(PAGE, "local s = document:getElementById('s')\n"
				+ "document:getElementById('r'):setPropertyByName('text', 'was ' .. s:getPropertyByName('text'))\n"
				+ "s:setPropertyByName('text', 'set by lua')\n"
				+ "s:setStyleByName('color', '#FF0000')\n"
				+ "local b = document:getElementById('b')\n"
				+ "b:setOnClickListener(function(e, name, value)\n"
				+ "  document:getElementById('r'):setPropertyByName('text', tostring(e == b) .. ' ' .. name .. ' ' .. value)\n"
				+ "end, 'p')\n"
				+ "document:setOnClickListener(function(e, name) clicks = (clicks or 0) + 1 end)"));
		program.waitFor(() -> text("s").equals("set by lua"));
		assertEquals(Color.RED, ((TextView) view("s")).getCurrentTextColor());
		assertEquals("was initial", text("r"));

		// The UI thread is not held while Lua runs: a click queues its listener behind the busy script
		LuaKV.del("go");
		// go was deleted just before, so a value left over from elsewhere cannot end the loop at
		// once. The loop also stops after 5 seconds of os.clock, even if go is never set.
		program.render().doLua("local t = os.clock() while not kv:get('go') and os.clock() - t < 5 do end");
		assertTrue(view("b").performClick());
		program.idle(100);
		assertEquals("was initial", text("r"));
		LuaKV.putBoolean("go", true);
		program.waitFor(() -> text("r").equals("true btn Press"));
		// The document's listener also received the one click on b, so clicks is 1.
		program.render().doLua("document:removeOnClickListener()\n"
				+ "document:getElementById('s'):setPropertyByName('text', 'document clicks ' .. clicks)");
		program.waitFor(() -> text("s").equals("document clicks 1"));
	}

	/**
	 * The alert's first entry is its message, and the remaining entries are its choices. The timer
	 * stops itself during its third call, and 200 more ms with no fourth call show that it stayed
	 * stopped.
	 */
	@Test
	public void windowAlertAndTimer() {
		program.load(String.format(PAGE, ""));
		program.render().doLua("window:alert({'Pick', 'A', 'B', 'C'}, function(i)\n"
				+ "  document:getElementById('r'):setPropertyByName('text', 'chose ' .. i)\n"
				+ "end)");
		assertEquals("Pick", alertMessage());
		// The negative button reports 2 to the callback, as "chose 2" shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		program.waitFor(() -> text("r").equals("chose 2"));

		program.render().doLua("n = 0\n"
				+ "t = timer:startTimer(function()\n"
				+ "  n = n + 1\n"
				+ "  if n == 3 then timer:stopTimer(t) end\n"
				+ "  document:getElementById('s'):setPropertyByName('text', 'tick ' .. n)\n"
				+ "end, 20, 1, 0)");
		program.waitFor(() -> text("s").equals("tick 3"));
		program.idle(200);
		assertEquals("tick 3", text("s"));
	}

	/**
	 * Each put appends one result, and the results are joined with ';'. Traced: the JSON round
	 * trip keeps 1, 'x', the quote and backslash in c, and 1.5. kv returns v1, the table's y" and
	 * 7, then nil after del. The table has 2 rows, and row 2 holds 2 and two. history:get(0) is
	 * h2, the latest add. base64 of hi is aGk=, and escaping a space gives %20.
	 */
	@Test
	public void dataLibraries() throws Exception {
		program.load(String.format(PAGE, ""));
		// the value column of the client's own table is stored encrypted
		String secret = AESAdapter.encrypt("secret", AESCipher.customerKey_, AESCipher.customerIv_);
		// The encrypted text is inserted as it is, and the select returns "secret", so reading
		// databuffer's value decrypts it.
		program.render().doLua("local out = {}\n"
				+ "local function put(v) out[#out + 1] = tostring(v) end\n"
				+ "local t = json:objectFromJSON(json:jsonFromObject({a = {b = {1, 2, 'x'}, c = 'y\"\\\\'}, n = 1.5}))\n"
				+ "put(t.a.b[1] .. t.a.b[3] .. t.a.c .. t.n)\n"
				+ "kv:putString('k', 'v1') kv:putTable('t', {x = 'y\"'}) kv:putInt('i', 7)\n"
				+ "put(kv:get('k') .. kv:get('t').x .. kv:get('i'))\n"
				+ "kv:del('k') put(kv:get('k'))\n"
				+ "local d = database.new() d:open('data.db')\n"
				+ "d:exec('drop table if exists p') d:exec('create table p(id integer, name text)')\n"
				+ "d:exec(\"insert into p values(1, 'one')\") d:exec(\"insert into p values(2, 'two')\")\n"
				+ "local rows = d:exec('select * from p order by id') d:close()\n"
				+ "put(#rows .. rows[2].id .. rows[2].name)\n"
				+ "d:open('database.sql') d:exec(\"insert into databuffer(name, value) values('sk', '" + secret + "')\")\n"
				+ "put(d:exec(\"select value from databuffer where name = 'sk'\")[1].value) d:close()\n"
				+ "file:write('data.txt', 'written') put(file:read('data.txt', 'text'))\n"
				+ "history:clear(0) history:add('h1') history:add('h2')\n"
				+ "put(history:length() .. history:get(0)) history:clear(0) put(history:length())\n"
				+ "put(utility:base64Encode('hi') .. utility:base64Decode('aGk='))\n"
				+ "put(utility:unescapeURI(utility:escapeURI('a b&c')) .. ' ' .. utility:escapeURI('a b'))\n"
				+ "put(system:getInfo('platform'))\n"
				+ "document:getElementById('r'):setPropertyByName('text', table.concat(out, ';'))");
		program.waitFor(() -> !text("r").equals("-"));
		assertEquals("1xy\"\\1.5;v1y\"7;nil;22two;secret;written;2h2;0;aGk=hi;a b&c a%20b;Android", text("r"));
	}

	/**
	 * The script writes the second page as a local file and replaces the shown page with it.
	 * before is kept so that the wait passes only once a new page view is shown.
	 */
	@Test
	public void locationReplaceShowsWrittenPage() {
		program.load(String.format(PAGE, ""));
		View before = program.page();
		program.render().doLua("file:write('second.xml', [[<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<content><body><div><label>second page</label></div></body></content>]])\n"
				+ "location:replace('local:second.xml', 0, 0, 0)");
		program.waitFor(() -> program.page() != before && Program.visibleText(program.page()).contains("second page"));
	}

	/**
	 * A real PNG is saved as frame.png so the first and third frames decode; none.png is never
	 * written.
	 */
	@Test
	public void transitionAndGestureCallBack() throws Exception {
		try (InputStream logo = getClass().getResourceAsStream("/offline/files/offline_logo.png")) {
			FileManager.saveFile(FileManager.FILEROOT + "write-resources/frame.png", logo.readAllBytes());
		}
		program.load(String.format(PAGE, "local s = document:getElementById('s')\n"
				+ "transition:setStopListener(s, function(e)\n"
				+ "  document:getElementById('r'):setPropertyByName('text', 'moved ' .. tostring(e == s))\n"
				+ "end)\n"
				+ "transition:translate(s, 10, 0, 0.1)\n"
				+ "animation:setDuration(animation:newFrames({'frame.png', 'none.png', 'frame.png'}), 1)\n"
				+ "animation:newAnimation(function() document:getElementById('s'):setPropertyByName('text', 'stopped') end)\n"
				+ "gesture:setTapListener(document:getElementById('b'), function(t, e)\n"
				+ "  document:getElementById('s'):setPropertyByName('text', 'tap ' .. t.tag .. ' ' .. e:getPropertyByName('name'))\n"
				+ "end)"));
		// The animation runs on the main looper's clock, which only idleFor moves on
		program.waitFor(() -> {
			// Each poll moves the main looper on by 50 ms, so the 0.1 s translation ends after a
			// few polls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return text("r").equals("moved true");
		});
		// the frames share the second the Lua call gives them
		FrameAnimationDrawable frames = (FrameAnimationDrawable) FrameAnimationDrawable.allAnimations
				.get(FrameAnimationDrawable.allAnimations.size() - 1);
		program.waitFor(() -> frames.getNumberOfFrames() == 3);
		// One second spread over three frames gives 1000 / 3 = 333 ms per frame after truncation.
		// Index 2 is the last frame.
		assertEquals(333, frames.getDuration(2));
		// frames keep the list's order; the missing one is a blank
		assertTrue(frames.getFrame(0) instanceof BitmapDrawable);
		assertTrue(frames.getFrame(1) instanceof ColorDrawable);
		// a new animation's stop callback waits for its stop
		assertEquals("initial", text("s"));

		// A down and an up at (5, 5), 50 ms apart, make one tap. The listener receives t.tag 1 and
		// the button's name btn.
		View b = view("b");
		long now = SystemClock.uptimeMillis();
		b.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		program.waitFor(() -> text("s").equals("tap 1 btn"));
	}

	/**
	 * window:nosuch() calls nil, and the error shows in an alert that mentions nil. The Java
	 * exception from json:objectFromJSON('1') shows its method name. After both errors the same
	 * Lua state still runs a script, and the activity is not finishing.
	 */
	@Test
	public void luaErrorsAlertAndTheStateGoesOn() {
		program.load(String.format(PAGE, ""));
		program.render().doLua("window:nosuch()");
		assertTrue(alertMessage(), alertMessage().contains("nil"));
		// Dismissed so that alertMessage, which needs a showing alert, waits for the next error's
		// alert instead of returning this one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// A Java exception inside a library function becomes a Lua error too
		program.render().doLua("json:objectFromJSON('1')");
		assertTrue(alertMessage(), alertMessage().contains("LuaJson.objectFromJSON"));
		program.render().doLua("document:getElementById('r'):setPropertyByName('text', 'still here')");
		program.waitFor(() -> text("r").equals("still here"));
		assertFalse(program.activity.isFinishing());
	}

	/**
	 * Waits for a shown alert and returns its message.
	 */
	private String alertMessage() {
		program.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private View view(String id) {
		// Null when the id is not in the document, and the assert then fails with the id as its
		// message.
		LuaMetatable element = (LuaMetatable) program.render().getEMPDocument().getElementById(id);
		assertNotNull(id, element);
		return element.getView();
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}
}
