/*
 * Pins the Utils helpers that other code relies on. It covers screen scaling against the 320-pixel
 * basis held in static EMPConfig and Screen state, URI and JavaScript escaping, big-endian int
 * packing, and gunzip with its error type. It also covers colour parsing and integer parsing.
 * Tests run under Robolectric, and the static ratio state is reset after each one.
 */
package com.zalnolia.emp.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalnolia.emp.dom.Screen;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @After
    public void resetRatio() {
        // Screen.mWidth and EMPConfig.mRealRatio are static and shared by every test in the run,
        // so they go back to 0 and 1 here.
        Screen.mWidth = 0;
        EMPConfig.mRealRatio = 1f;
    }

    /** A 640 px screen on the 320 basis doubles sizes; the -2/-3 sentinels and 0 are kept. */
    @Test
    public void screenScalingFollowsComputedRatio() {
        Screen.mWidth = 640;
        // 640 / 320 gives a ratio of 2, which every later call in this test multiplies or divides
        // by.
        EMPConfig.newInstance().computeRatio();
        assertEquals(2f, EMPConfig.mRealRatio, 0f);

        assertEquals(20, Utils.defaultToScreen(10));
        // The px suffix is dropped before scaling: 14 times 2 gives 28.
        assertEquals(28, Utils.defaultToScreen("14px"));
        assertEquals(10, Utils.defaultToScreenPositive(5));
        assertEquals(-2, Utils.defaultToScreenPositive(-2));
        assertEquals(-3, Utils.defaultToScreenPositive(-3));
        assertEquals(0, Utils.defaultToScreenPositive(0));
        // 21 / 2 is 10.5; the int form rounds it up to 11, while the float form keeps 10.5.
        assertEquals(11, Utils.screenToDefault(21));
        assertEquals(10.5f, Utils.screenToDefault(21f), 0f);
    }

    /** encodeURIComponent keeps !'()*~ and encodes space as %20; the JS escape survives a javascript: URL. */
    @Test
    public void uriAndJsEscaping() {
        // é goes out as its UTF-8 bytes %C3%A9; space, + and & are encoded, while letters, digits
        // and -_.!'()*~ stay as they are.
        assertEquals("a%20b%2Bc%26d%3D%C3%A9!'()*~-_.", Utils.escapeURIComponent("a b+c&d=é!'()*~-_."));
        assertEquals("", Utils.escapeURIComponent(null));
        // Decoding leaves + alone, so it is not read as a space.
        assertEquals("a+b c&é", Utils.unescapeURIComponent("a+b%20c%26%C3%A9"));

        // Quotes and backslash get a backslash, % becomes \x25, and newline and carriage return
        // become the two-character escapes \n and \r.
        assertEquals("it\\'s \\\"x\\\"\\\\ 50\\x25\\n\\r", Utils.escapeJSComponent("it's \"x\"\\ 50%\n\r"));
        assertEquals("", Utils.escapeJSComponent(null));
    }

    /** Four bytes big-endian both ways; joinBytes skips null parts. */
    @Test
    public void networkByteOrder() throws Exception {
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Utils.intToByteArrayInNBO(0x01020304));
        byte[] minusTwo = Utils.intToByteArrayInNBO(-2);
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE }, minusTwo);

        // The null part is skipped and the empty part adds nothing, so 1 + 4 bytes come out.
        byte[] joined = Utils.joinBytes(new byte[] { 9 }, null, minusTwo, new byte[0]);
        assertArrayEquals(new byte[] { 9, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE }, joined);
        assertEquals(-2, Utils.byteArrayToIntInNBO(joined, 1));
        // 0x80000001 is negative as an int; the high bit of the first byte becomes the sign bit.
        assertEquals(0x80000001, Utils.byteArrayToIntInNBO(new byte[] { (byte) 0x80, 0, 0, 1 }, 0));
    }

    /** Good gzip data comes back; no header, another method or a cut-off body throw EMPException. */
    @Test
    public void gunzipGoodAndBadData() throws Exception {
        byte[] text = "响应 response body".getBytes("UTF-8");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bos);
        gz.write(text);
        gz.close();
        byte[] zipped = bos.toByteArray();
        assertArrayEquals(text, Utils.gunzip(zipped));

        byte[] otherMethod = zipped.clone();
        // Byte 2 of a gzip header is the compression method, 8 for deflate; 7 must be refused.
        otherMethod[2] = 7;
        byte[][] bad = { "not gzip at all".getBytes("UTF-8"), otherMethod,
                Arrays.copyOf(zipped, zipped.length - 12) };
        for (byte[] data : bad) {
            try {
                Utils.gunzip(data);
                fail("no exception for " + Arrays.toString(data));
            } catch (EMPExceptionUtils.EMPException expected) {
                // the EMPTips gunzip message
            }
        }
    }

    /** #RRGGBB is opaque, #AARRGGBB keeps its alpha; other text is refused; XmlUtils-style integers. */
    @Test
    public void colourParsing() {
        assertEquals(0xFFFF0000, Utils.getColorFromStr("#FF0000"));
        assertEquals(0x80123456, Utils.getColorFromStr("#80123456"));
        assertEquals(0x00FFFFFF, Utils.getColorFromStr("#00ffffff"));
        // A missing #, the three-digit short form and null are all rejected.
        for (String bad : new String[] { "red", "FF0000", "#FFF", null }) {
            try {
                Utils.getColorFromStr(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                // not a colour code
            }
        }

        assertEquals(12, Utils.convertValueToInt("12", -1));
        // Hex may follow 0x or #, a leading minus applies to it, and a leading 0 means octal, so
        // 017 is 15.
        assertEquals(31, Utils.convertValueToInt("0x1F", -1));
        assertEquals(-16, Utils.convertValueToInt("-#10", -1));
        assertEquals(15, Utils.convertValueToInt("017", -1));
        assertEquals(-1, Utils.convertValueToInt(null, -1));
    }
}
