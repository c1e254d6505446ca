/*
 * Runs the launcher against a StandInServer whose HandshakeRoutes count full, short and repeated
 * handshakes and refused app verifications. Its channel can spoil the next reply. Requests are
 * plain until utility:tls shakes hands; after that, the echo route reports the channel as tls1.4.
 * The lua helper returns what a script passed to out, which travels through the LuaKV store, so
 * every Lua request here is awaited through that value.
 */
package com.zalnolia.emp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.zalnolia.emp.lua.LuaKV;
import com.zalnolia.emp.net.ClientHello;
import com.zalnolia.emp.net.HttpManager;
import com.zalnolia.emp.net.NetRequest;
import com.zalnolia.emp.stub.HandshakeRoutes;
import com.zalnolia.emp.stub.StandInServer;
import com.zalnolia.emp.tool.EMPExceptionUtils.HttpVerifyException;
import com.zalnolia.emp.tool.EMPTips;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The secure channel through the launcher against the stand-in server: handshakes, requests before
 * and after them, the channel's failures, and the Lua and form ways of sending requests.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureChannelTest {

	/**
	 * The echo route's reply, formatted with the channel name and the msg value.
	 */
	private static final String ECHO = "<echo channel=\"%s\" msg=\"%s\" />\n";

	/**
	 * Two hidden fields carry encryptmode values. The reply page lists all three values as the
	 * server received them, together with the channel.
	 */
	private static final String FORM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><content><head></head><body>"
			+ "<form action=\"/form/login\"><input type=\"text\" name=\"user\" value=\"bob\"/>"
			+ "<input type=\"hidden\" name=\"password\" value=\"s3cret\" encryptmode=\"01\"/>"
			+ "<input type=\"hidden\" name=\"pin\" value=\"1234\" encryptmode=\"A0\"/>"
			+ "<input type=\"submit\" id=\"go\" value=\"Login\"/></form></body></content>";

	private StandInServer server;
	private HandshakeRoutes shake;
	private String base;
	private Program program;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer();
		base = "http://127.0.0.1:" + server.start(0);
		shake = HandshakeRoutes.of(server);
		program = Program.start(base);
	}

	@After
	public void tearDown() {
		program.close();
		server.stop();
	}

	@Test
	public void handshakesAndRequestsOnTheChannel() throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Sent before any handshake, so the channel reads "plain".
		new HttpManager(program.activity).read(base + "/lua/echo?msg=a", got, null);
		assertEquals(String.format(ECHO, "plain", "a"), got.toString("UTF-8"));
		// an '@' in the query is no user part of the host
		got.reset();
		new HttpManager(program.activity).read(base + "/lua/echo?msg=a@b", got, null);
		assertEquals(String.format(ECHO, "plain", "a@b"), got.toString("UTF-8"));
		assertEquals(String.format(ECHO, "plain", "p"), lua("out(http.postSyn({}, '/lua/echo', 'msg=p'))"));

		tls();
		assertEquals("stand-in page\n", Program.visibleText(program.page()));
		// The first tls is a full handshake. The second makes a short one instead, so the full
		// count stays 1 and the short count becomes 1.
		assertEquals(1, shake.fullHandshakes());
		tls();
		assertEquals(1, shake.fullHandshakes());
		assertEquals(1, shake.shortHandshakes());
		assertEquals(String.format(ECHO, "tls1.4", "hello"), lua("out(http.postSyn({}, '/lua/echo', 'msg=hello'))"));

		// A reply whose HMAC does not match is refused: Java callers get the tip, Lua gets nil
		shake.channel.badHmacOnNextReply();
		try {
			// Java callers see the refusal as an HttpVerifyException whose message is the HMAC
			// tip.
			NetRequest.post(new NetRequest(), "/lua/echo", "msg=x", null, null);
			fail("bad HMAC accepted");
		} catch (HttpVerifyException e) {
			assertEquals(EMPTips.getHttpHmacVerify(), e.getMessage());
		}
		shake.channel.badHmacOnNextReply();
		assertEquals("nil", lua("out(http.postSyn({}, '/lua/echo', 'msg=x'))"));

		// A reply saying the cipher expired makes the next request shake hands again first
		shake.channel.expireCipherOnNextReply();
		// This request gets the expired reply. The next one is answered on tls1.4 after a new
		// handshake, which the routes count as one rehandshake and a second short handshake.
		lua("out(http.postSyn({}, '/lua/echo', 'msg=1'))");
		Thread.sleep(5);
		assertEquals(String.format(ECHO, "tls1.4", "2"), lua("out(http.postSyn({}, '/lua/echo', 'msg=2'))"));
		assertEquals(1, shake.rehandshakes());
		assertEquals(2, shake.shortHandshakes());

		// The callback gets a 200 whose body is the server's error element, and the route counts
		// one refusal.
		String verify = lua("utility:appVerify(function(t) out(t.responseCode .. ' ' .. t.responseBody) end)");
		assertTrue(verify, verify.startsWith("200 <error string=\"app verification refused: "));
		assertEquals(1, shake.appVerifyRefusals());
	}

	@Test
	public void luaPostsAndFormSubmit() throws Exception {
		tls();
		// postAsyn hands the tag 7 back to the callback as its second argument.
		assertEquals("200 " + String.format(ECHO, "tls1.4", "a") + " 7", lua("http.new():postAsyn({}, '/lua/echo', "
				+ "'msg=a', function(t, tag) out(t.responseCode .. ' ' .. t.responseBody .. ' ' .. tag) end, 7)"));
		// The abort comes while the server holds its reply for the delay value, so the callback
		// reports isReachable false and a nil body.
		assertEquals("false nil", lua("local h = http.new()\n"
				+ "h:postAsyn({}, '/lua/echo?delay=1000', 'msg=b', function(t)\n"
				+ "  out(tostring(t.isReachable) .. ' ' .. tostring(t.responseBody))\n"
				+ "end, 0)\n"
				+ "h:abort()"));

		program.load(FORM);
		// Submitting through Lua posts the form to its action. The page awaited shows every field,
		// including those with encryptmode, as the server read it.
		program.render().doLua("document:getElementById('go'):submit()");
		program.waitFor(() -> Program.visibleText(program.page()).startsWith("welcome"));
		assertEquals("welcome bob\npassword s3cret\npin 1234\nchannel tls1.4\n", Program.visibleText(program.page()));
	}

	/**
	 * Presses utility:tls as main.xml's connect button does and waits for the server's first page.
	 */
	private void tls() {
		View before = program.page();
		lua("utility:tls({}, function() out('connected') end)");
		// The handshake ends by loading the server's first page, so a new page view marks its end.
		// idle then gives that page time to settle.
		program.waitFor(() -> program.page() != before);
		program.idle(300);
	}

	/**
	 * Runs Lua whose out(v) stores its result, and waits for that result.
	 */
	private String lua(String script) {
		// Deleting out first keeps a value left by an earlier script from ending the wait too
		// early.
		LuaKV.del("out");
		// out is a local function of this chunk, so scripts call it plainly, without kv.
		program.render().doLua("local function out(v) kv:putString('out', tostring(v)) end\n" + script);
		program.waitFor(() -> LuaKV.get("out") != null);
		return (String) LuaKV.get("out");
	}
}
