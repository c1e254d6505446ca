/*
 * Drives the push client end to end through Robolectric: a StandInServer takes the account upload,
 * an XmppServer holds two nodes with 35 items already published to one, and a Lua page loaded by
 * Program calls the xmpp bindings. Every Lua callback writes into the "status" label, so each step
 * waits on that text, on PubSubSync being idle, or on rows in the PubSubDatabaseHelper singleton
 * before it asserts. The steps of the first test build on each other: subscribe before paging,
 * stored rows before the publish, and the notification before its tap. tearDown shuts the push
 * client down, closes the program, then stops both servers in a finally.
 */
package com.zalnolia.emp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalnolia.emp.LaunchService;
import com.zalnolia.emp.PubSubDatabaseHelper;
import com.zalnolia.emp.PubSubSync;
import com.zalnolia.emp.PushClient;
import com.zalnolia.emp.XmppGlobals;
import com.zalnolia.emp.stub.PushRoutes;
import com.zalnolia.emp.stub.StandInServer;

import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Push through the program: a page's Lua starts the push client against a local prosody
 * (XmppServer), subscribes, pages stored items, receives published items as listener calls,
 * stored rows and notifications whose tap reaches Lua again through LaunchService, unsubscribes
 * and stops. Lua reports into the label "status".
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The template's %s is filled by String.format with each test's start script, after the helper
	 * functions so that script can call show, sub and more. The template holds no other percent
	 * sign for String.format to read. sub sorts the per-node results before showing them, so the
	 * status reads the same whatever order the callbacks arrive in. more shows the paged item ids,
	 * then "after=" and the last id the callback passes.
	 */
	private static final String PAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><content><head><script>"
			+ "function show(s) document:getElementById('status'):setPropertyByName('text', s) end\n"
			+ "events = 0\n"
			+ "xmpp:setPubSubListener(function(node, item) events = events + 1 show('event '..events..' '..node..' '..item) end)\n"
			+ "function sub(t) local done = {} xmpp:setSubEnabled(t, function(node, ok)\n"
			+ "  done[#done + 1] = node..'='..ok table.sort(done) show(table.concat(done, ' ')) end) end\n"
			+ "function more(node, after) xmpp:getMoreMsg(node, after, function(items, last)\n"
			+ "  local ids = {} for i, v in ipairs(items) do ids[i] = v.item_id end\n"
			+ "  show(table.concat(ids, ' ')..' after='..last) end) end\n"
			+ "%s</script></head><body><div><label id=\"status\">-</label></div></body></content>";

	/**
	 * These fields are set inside the test, so tearDown checks each one for null: the second test
	 * starts neither server.
	 */
	private StandInServer stand;
	private XmppServer xmpp;
	private Program program;

	@After
	public void tearDown() {
		try {
			PushClient.shutdown();
			if (program != null) {
				program.close();
			}
		} finally {
			// Runs in the finally so both servers stop even if shutdown or close throws.
			if (xmpp != null) {
				xmpp.stop();
			}
			if (stand != null) {
				stand.stop();
			}
		}
	}

	@Test
	public void subscribePageReceiveTapUnsubscribeStop() throws Exception {
		stand = new StandInServer();
		int standPort = stand.start(0);
		xmpp = new XmppServer();
		int xmppPort = xmpp.start();
		xmpp.createNode("news");
		xmpp.createNode("notice");
		// Publishes old1 to old35 with their seconds equal to their number, so time order matches
		// number order. The 30 newest are old6 to old35, which is why old6 is the oldest stored
		// item asserted below.
		for (int i = 1; i <= 35; i++) {
			xmpp.publish("news", "old" + i, "T" + i, "S" + i, "C" + i, String.format("2024-01-01T00:00:%02dZ", i));
		}
		program = Program.start("http://127.0.0.1:" + standPort);

		// After the handshake the page starts the service; the login uploads the account as token
		program.load(String.format(PAGE, "tls:connect({}, function(t) xmpp:startService('127.0.0.1', '" + xmppPort + "') end)"));
		List<?> uploads = PushRoutes.of(stand).uploads;
		// Waits until login has set the full JID, an upload has arrived, and
		// PubSubSync.isSyncIdle(2, "") holds.
		program.waitFor(() -> XmppGlobals.fullJid != null && !uploads.isEmpty() && PubSubSync.isSyncIdle(2, ""));
		// The uploaded token is the part of the full JID before '@'.
		assertEquals(XmppGlobals.fullJid.substring(0, XmppGlobals.fullJid.indexOf('@')),
				PushRoutes.of(stand).uploads.get(0).get("token"));

		// Subscribing stores both subscriptions and the 30 newest items of a node
		lua("sub({news = '1', notice = '1'})");
		// Both nodes' callbacks must have run, since sub shows the sorted results of all of them.
		program.waitFor(() -> status().equals("news=1 notice=1"));
		program.waitFor(() -> PubSubSync.isSyncIdle(3, "news") && count("news").equals("30"));
		assertEquals("2", db().queryFirstValue("select count(*) from pubsub_subscriptions"));
		// Ordered by time, the oldest stored news item is old6: old1 to old5 are not among the 30
		// newest.
		assertEquals("old6", db().queryFirstValue("select item_id from pubsub_items where node_id = 'news' order by time asc"));

		// Paging: before the oldest stored item, then after a given one; getNewestMsg stores afresh
		lua("more('news', '')");
		// With an empty after, paging goes back from the oldest stored item, old6. It returns old5
		// down to old1, newest first, and reports old1 as last.
		program.waitFor(() -> status().equals("old5 old4 old3 old2 old1 after=old1"));
		lua("more('news', 'old20')");
		// Starting after old20 returns ten items, old19 to old10, while the call above returned
		// only the five older than old6.
		program.waitFor(() -> status().equals("old19 old18 old17 old16 old15 old14 old13 old12 old11 old10 after=old10"));
		// Emptying the table makes the wait below prove that getNewestMsg stored 30 rows afresh.
		db().execSql("delete from pubsub_items");
		lua("xmpp:getNewestMsg('news')");
		program.waitFor(() -> PubSubSync.isSyncIdle(3, "news") && count("news").equals("30"));

		// A published item reaches the listener, is stored and posts a notification
		xmpp.publish("news", "new1", "Breaking", "Summary one", "it's new", "2024-02-01T00:00:00Z");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for both the listener call, which makes events 1, and exactly one posted
		// notification. Its title and text come from the item's title and summary.
		program.waitFor(() -> status().equals("event 1 news new1") && shadowOf(notifications).getAllNotifications().size() == 1);
		JSONObject row = db().queryToJson("select * from pubsub_items where item_id = 'new1'").getJSONObject(0);
		assertEquals("news Breaking Summary one it's new",
				row.getString("node_id") + " " + row.getString("title") + " " + row.getString("summary") + " " + row.getString("content"));
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Breaking", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Summary one", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Its tap starts LaunchService with the ids, which calls the listener and starts the app
		notification.contentIntent.send();
		Application app = RuntimeEnvironment.getApplication();
		Intent tapped = shadowOf(app).getNextStartedService();
		assertEquals("news/new1", tapped.getStringExtra("nodeId") + "/" + tapped.getStringExtra("itemId"));
		// create followed by startCommand runs the service's start path once. It calls the Lua
		// listener again with the same node and item, so events becomes 2.
		Robolectric.buildService(LaunchService.class, tapped).create().startCommand(0, 1);
		program.waitFor(() -> status().equals("event 2 news new1"));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Unsubscribing drops the subscription row and stops delivery; the other node still delivers
		lua("sub({news = '0'})");
		program.waitFor(() -> status().equals("news=1"));
		assertEquals("notice", db().queryFirstValue("select node_id from pubsub_subscriptions"));
		// new2 goes to the unsubscribed node. Waiting for "event 3 notice m1" shows new2 never
		// reached the listener, and the count shows it was not stored.
		xmpp.publish("news", "new2", "X", "Y", "Z", "2024-02-02T00:00:00Z");
		xmpp.publish("notice", "m1", "N", "NS", "NC", "2024-02-02T00:00:01Z");
		program.waitFor(() -> status().equals("event 3 notice m1"));
		assertEquals("0", db().queryFirstValue("select count(*) from pubsub_items where item_id = 'new2'"));

		// tostring makes stopService's result visible in the label; after stopping, the full JID
		// is null.
		lua("show(tostring(xmpp:stopService()))");
		program.waitFor(() -> status().equals("true"));
		assertNull(XmppGlobals.fullJid);
	}

	@Test
	public void connectToClosedPortIsLoggedNotThrown() throws Exception {
		int closed;
		// Binds a free port and closes the socket again, so startService dials a port with no
		// listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// No server URL is given: this test needs no handshake.
		program = Program.start(null);
		program.load(String.format(PAGE, ""));
		// show runs in the same chunk right after startService, so "went on" proves the failed
		// connect raised nothing into Lua. The failure appears only under the "XMPP" log tag.
		lua("xmpp:startService('127.0.0.1', '" + closed + "') show('went on')");
		String failure = "connect to 127.0.0.1:" + closed + " failed";
		program.waitFor(() -> status().equals("went on")
				&& ShadowLog.getLogsForTag("XMPP").stream().anyMatch(log -> log.msg.startsWith(failure)));
		assertNull(XmppGlobals.fullJid);
	}

	private void lua(String script) {
		program.render().doLua(script);
	}

	private String status() {
		// visibleText ends each label's text with a line break, and trim drops it.
		return Program.visibleText(program.page()).trim();
	}

	private static PubSubDatabaseHelper db() {
		return PubSubDatabaseHelper.instance;
	}

	private static String count(String node) {
		// The count comes back as text, so callers compare it with "30".
		return db().queryFirstValue("select count(*) from pubsub_items where node_id = '" + node + "'");
	}
}
