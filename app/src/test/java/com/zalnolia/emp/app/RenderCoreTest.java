/*
 * Drives the render engine inside a Robolectric-hosted Program. Each test starts a fresh program,
 * loads or changes pages through the render or through Lua, and then inspects the view tree that
 * results. The helpers map an element id through the document's id map to the view stored under
 * the element's "user_data_view" user data. Checks that follow a click or a script poll with
 * program.waitFor rather than asserting at once.
 */
package com.zalnolia.emp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolia.emp.gui.atom.Body;
import com.zalnolia.emp.gui.atom.Div;
import com.zalnolia.emp.gui.atom.InputButton;
import com.zalnolia.emp.gui.atom.InputText;
import com.zalnolia.emp.gui.atom.Label;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.lua.LuaMetatable;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.EMPTips;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;

/**
 * The render core and the Lua runtime, from the launcher: pages laid out into views, their scripts,
 * SLT, errors, and the render's page operations.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderCoreTest {

	private Program program;

	@Before
	public void start() {
		program = Program.start(null);
	}

	@After
	public void close() {
		// JUnit runs this after every test, including failed ones, so one test's program never
		// leaks into the next.
		program.close();
	}

	/**
	 * Walks the tree depth-first and visits the root before its children, in child-index order. So
	 * get(0) is the first match in tree order, and the root itself counts when it matches.
	 */
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	private View view(String id) {
		return (View) ((Element) program.render().getEMPDocument().getElementQuery().getIdElements().get(id))
				.getUserData("user_data_view");
	}

	private String text(String id) {
		Element element = (Element) program.render().getEMPDocument().getElementQuery().getIdElements().get(id);
		// Casts to TextView, so this helper only suits ids whose view shows text.
		return ((TextView) element.getUserData("user_data_view")).getText().toString();
	}

	private String alertText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no alert", dialog);
		// String.valueOf turns a null message into "null" instead of throwing, which leaves the
		// contains checks to fail plainly.
		return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
	}

	@Test
	public void startPageIsLaidOutAndItsScriptsRun() {
		View page = program.page();
		assertTrue(page instanceof Body);
		assertEquals(1, views(page, Div.class).size());
		assertEquals(2, views(page, Label.class).size());
		InputText input = views(page, InputText.class).get(0);
		InputButton button = views(page, InputButton.class).get(0);
		// Positive sizes show that layout ran. The comparison of top edges shows the button sits
		// below the input.
		assertTrue(input.getWidth() > 0 && button.getHeight() > 0);
		assertTrue(button.getTop() > input.getTop());
		// the page's <script> changed the label, and the button's onclick runs Lua
		assertEquals("欢迎使用", text("status"));
		button.performClick();
		// The onclick's Lua update is not seen immediately, so the test polls until the label
		// changes.
		program.waitFor(() -> text("status").equals("已确定"));
		// resources the code looks up by name come from the program's own package
		assertEquals("提示", EMPTips.getDialogTitleTip());
	}

	@Test
	public void sltExpandsBeforeParsingAndErrorsAlert() {
		// The #{ }# blocks run as Lua before XML parsing. i = 1..3 emits labels l1..l3 whose text
		// is i * 10, giving L10, L20 and L30, one line each.
		View page = program.load("<content><body><div>#{ for i = 1, 3 do }#<label id='l#{= i }#'>L#{= i * 10 }#</label>#{ end }#</div></body></content>");
		assertEquals("L10\nL20\nL30\n", Program.visibleText(page));

		// The label is never closed, so this load fails. An alert appears and the previously
		// loaded page stays current.
		program.render().load("<content><body><label>broken</body></content>");
		program.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertSame(page, program.page());

		// The Lua runtime error surfaces as an alert whose text holds the concatenated message
		// "boom 42".
		program.render().doLua("local t = nil; error('boom ' .. 42)");
		program.waitFor(() -> alertText().contains("boom 42"));
	}

	@Test
	public void localFilesAndHistory() {
		EMPRender render = program.render();
		render.doLua("file:write('second.xml', \"<content><body><label>second</label></body></content>\")");
		program.idle(200);
		View before = program.page();
		render.loadLocalFile("local:second.xml", true);
		// Compares by identity, because loading the file replaces the page view.
		program.waitFor(() -> program.page() != before);
		assertEquals("second\n", Program.visibleText(program.page()));
		// the page went into the history, which Lua reads and pops
		assertEquals(1, render.mCache.size());
		// history:add makes two entries, the earlier page and this one, so the replace runs and
		// the cache grows to two.
		render.doLua("history:add('<content><body><label>third</label></body></content>')"
				+ " if history:length() == 2 then location:replace('local:second.xml', 0, 0, 0) end");
		program.waitFor(() -> render.mCache.size() == 2);
		// Reading the last entry and then clearing from 0 must leave the cache empty.
		render.doLua("history:get(-1) history:clear(0)");
		program.waitFor(() -> render.mCache.isEmpty());
	}

	@Test
	public void windowsRefreshReloadAndInnerHTML() {
		EMPRender render = program.render();
		ViewGroup decor = (ViewGroup) program.activity.getWindow().getDecorView();
		// Records the layer count first, so the popup can be seen as exactly one extra decor
		// child. The hide call with the same first argument removes it again.
		int layers = decor.getChildCount();
		render.popupWindow("<content><body><div><label>in window</label></div></body></content>", 7, 0, true);
		program.waitFor(() -> decor.getChildCount() == layers + 1);
		assertTrue(Program.visibleText(decor).contains("in window"));
		render.hide(7, 0);
		program.waitFor(() -> decor.getChildCount() == layers);

		program.load("<content><body><div id='box'><label id='status'>old</label></div></body></content>");
		Element status = (Element) render.getEMPDocument().getElementQuery().getIdElements().get("status");
		View label = (View) status.getUserData("user_data_view");
		// A style set through the Lua metatable resizes the label to 200.
		LuaMetatable.getInstance(render, status).setStyleByName("width", "200px");
		program.waitFor(() -> label.getWidth() == 200);
		((Layout) status.getUserData("user_data_style")).setStyleByName("width", "120px");
		// The width set straight on the Layout is checked only after reload(false), which brings
		// the label to 120.
		render.reload(false);
		program.waitFor(() -> label.getWidth() == 120);

		// setInnerHTML replaces the box's content, so the old status label disappears from the
		// visible text.
		render.doLua("document:getElementById('box'):setInnerHTML(\"<div><label>first</label><label>second</label></div>\")");
		program.waitFor(() -> Program.visibleText(program.page()).equals("first\nsecond\n"));
	}

	@Test
	public void classLookupAfterChangesKeepsDocumentOrder() {
		StringBuilder labels = new StringBuilder();
		// Eleven labels reach two digits. The expected text then proves document order: L10
		// follows L9, as string order would not give.
		for (int i = 1; i <= 11; i++) {
			labels.append("<label class='c'>L").append(i).append("</label>");
		}
		program.load("<content><body><div id='box'>" + labels + "</div><label id='r'>-</label></body></content>");
		// The appended label has class c but no text. Each element adds its text plus a space, so
		// the result ends "L11 " + " ", which gives the two trailing spaces.
		program.render().doLua("document:getElementById('box'):appendChild(document:createElement('label', {class = 'c'}))\n"
				+ "local s = '' for i, e in ipairs(document:getElementsByClassName('c')) do s = s .. e:getPropertyByName('text') .. ' ' end\n"
				+ "document:getElementById('r'):setPropertyByName('text', s)");
		program.waitFor(() -> !text("r").equals("-"));
		assertEquals("L1 L2 L3 L4 L5 L6 L7 L8 L9 L10 L11  ", text("r"));
	}

	@Test
	public void labelsKeepTheirLinesAndZoomedTextSize() {
		// &#10; is a newline. "two" holds three lines capped by numlines to two, and "ref" holds
		// exactly two lines, so equal heights show the cap.
		program.load("<content><body><div><label id='r' style='font-size:20px;'>zoom</label>"
				+ "<label id='two' numlines='2' style='font-size:20px;width:200px;'>one&#10;two&#10;three</label>"
				+ "<label id='ref' style='font-size:20px;width:200px;'>one&#10;two</label></div></body></content>");
		// a line limit keeps that many lines
		assertEquals(view("ref").getHeight(), view("two").getHeight());
		Element element = (Element) program.render().getEMPDocument().getElementQuery().getIdElements().get("r");
		TextView label = (TextView) element.getUserData("user_data_view");
		Layout layout = (Layout) element.getUserData("user_data_style");
		float size = label.getTextSize();
		layout.zoom(2, 2, false);
		layout.requestLayout();
		layout.requestLayout();
		// The expected size is the old text size doubled and truncated to int. For example, 20
		// becomes 40, compared with a delta of 0.
		assertEquals((int) (size * 2), label.getTextSize(), 0);
	}
}
