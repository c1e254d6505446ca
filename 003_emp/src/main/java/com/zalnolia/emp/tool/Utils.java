/*
 * Static helpers used across the framework. printLog and printException stay silent unless
 * EMPConfig.mIsPrintLog is set, and sendLogToEditor can also forward text to the editor handler.
 * Text helpers parse CSS numbers, colours and integer literals and escape for XML, HTML, URIs and
 * JS. Byte helpers join arrays, convert big-endian ints and gunzip. Screen helpers scale between
 * basis units and device pixels through EMPConfig.mRealRatio, and the rest read device and app
 * data or start system activities.
 */
package com.zalnolia.emp.tool;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zalnolia.emp.PerfTestLogger;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.data.AndroidPreferenceDB;
import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.lua.java.CLEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Static helpers shared by the whole framework: logging, string parsing and escaping, network byte
 * order, screen units and device information. Members that need a context and take none use
 * AndroidEMPBuilder.mContext.
 */
public class Utils {

	/**
	 * Used as the log tag whenever printLog gets a null tag, and for every printException line.
	 */
	private static final String TAG = "EMP";

	/**
	 * Stands for a bare '&' while a page goes through the XML parser, which rejects it.
	 */
	private static final String AMP_PLACEHOLDER = "\uE000";

	/**
	 * A '&' that does not start one of the five XML entities or a character reference.
	 */
	private static final Pattern BARE_AMP = Pattern
			.compile("&(?!(?:amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);)");

	/**
	 * Control characters XML 1.0 does not allow.
	 */
	private static final Pattern XML_ILLEGAL = Pattern.compile("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]");

	/**
	 * After optional spaces and sign, this matches "12", "12.", "12.6" or ".5". There is no
	 * exponent part, so "1e3px" yields 1.
	 */
	private static final Pattern NUMBER = Pattern.compile("^\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+))");

	/* ****************************** 日志 ****************************** */

	/**
	 * 打印日志, gated by EMPConfig.mIsPrintLog. A null tag is allowed.
	 */
	public static void printLog(String tag, Object msg) {
		if (EMPConfig.mIsPrintLog) {
			// String.valueOf turns a null message into the text "null" instead of throwing.
			Log.i(tag == null ? TAG : tag, String.valueOf(msg));
		}
	}

	/**
	 * Logs msg under cls, prefixed with the method name.
	 */
	public static void print(String cls, String method, String msg) {
		// With method "draw" and msg "x" the line is "draw: x" under tag cls. An empty method logs
		// msg alone.
		printLog(cls, isEmpty(method) ? msg : method.concat(": ").concat(String.valueOf(msg)));
	}

	/**
	 * Logs a caught throwable with its stack trace; never throws.
	 */
	public static void printException(Throwable t) {
		if (EMPConfig.mIsPrintLog) {
			// The third argument attaches the stack trace to the log entry.
			Log.e(TAG, String.valueOf(t), t);
		}
	}

	public static void sendLogToEditor(EMPEditorHandler.LogType type, String... lines) {
		sendLogToEditor(type, false, lines);
	}

	/**
	 * Sends the lines, joined by newlines, to the editor handler when the EMP editor is on.
	 *
	 * @param alsoPrint true also writes the text to the local log
	 */
	public static void sendLogToEditor(EMPEditorHandler.LogType type, boolean alsoPrint, String... lines) {
		StringBuilder sb = new StringBuilder();
		// A null array or no lines gives empty text. ("a", "b") joins to "a\nb".
		for (int i = 0; lines != null && i < lines.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(lines[i]);
		}
		String text = sb.toString();
		if (alsoPrint) {
			printLog(String.valueOf(type), text);
		}
		// The config is fetched on every call. Text reaches the editor only when isEmpEditor is
		// true and a handler is set.
		EMPConfig config = EMPConfig.newInstance();
		EMPEditorHandler handler = config.getEditorHandler();
		if (config.isEmpEditor() && handler != null) {
			handler.sendLog(type, text);
		}
	}

	/* ****************************** 字符串 ****************************** */

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Compares two digests in hex, ignoring case; null never matches.
	 */
	public static boolean compare(String a, String b) {
		// trim lets "ab12 " match "AB12". Nothing checks that the text is actually hex.
		return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
	}

	/**
	 * Reads an "enable"-style attribute: only "false" and "0" turn it off.
	 */
	public static boolean parseBoolean(String s) {
		if (s == null) {
			// An absent attribute counts as enabled. "FALSE" and " 0 " disable, but "no" does not.
			return true;
		}
		String v = s.trim();
		return !("false".equalsIgnoreCase(v) || "0".equals(v));
	}

	/**
	 * The leading number of a CSS value, e.g. "14px" gives 14 and "12.6px" gives 12.
	 *
	 * @throws NumberFormatException when the value does not start with a number
	 */
	public static int getNumberFromValue(String v) {
		if (v == null) {
			throw new NumberFormatException("null");
		}
		Matcher m = NUMBER.matcher(v);
		if (!m.find()) {
			throw new NumberFormatException(v);
		}
		// The float is truncated toward zero when cast, so "-3.7px" gives -3.
		return (int) Float.parseFloat(m.group(1));
	}

	/**
	 * Like the framework's XmlUtils.convertValueToInt: decimal, "#" or "0x" hex, leading-0 octal,
	 * optional '-'; defaultValue for null or empty. Hex values up to 32 bits (#AARRGGBB) wrap.
	 */
	public static int convertValueToInt(CharSequence charSeq, int defaultValue) {
		if (charSeq == null || charSeq.length() == 0) {
			return defaultValue;
		}
		String nm = charSeq.toString();
		int sign = 1;
		int index = 0;
		int len = nm.length();
		int base = 10;
		// Only '-' is consumed as a sign here. A bare "-" leaves an empty string, which
		// Long.parseLong rejects with NumberFormatException.
		if ('-' == nm.charAt(0)) {
			sign = -1;
			index++;
		}
		if (index < len && '0' == nm.charAt(index)) {
			// "0" or "-0" returns here, before index + 1 is read past the end.
			if (index == len - 1) {
				return 0;
			}
			char c = nm.charAt(index + 1);
			if ('x' == c || 'X' == c) {
				index += 2;
				base = 16;
			} else {
				index++;
				base = 8;
			}
		} else if (index < len && '#' == nm.charAt(index)) {
			index++;
			base = 16;
		}
		// Parsing into a long lets 8-digit hex exceed int range before the cast. "#FFFF0000" is
		// 4278190080, which becomes -65536 (0xFFFF0000). Other examples: "0x1F" → 31, "017" → 15,
		// "-10" → -10. Invalid digits throw NumberFormatException.
		return (int) (Long.parseLong(nm.substring(index), base) * sign);
	}

	/**
	 * Number or numeric text (e.g. a Lua value) as float; null gives 0.
	 */
	public static float objectToFloat(Object o) {
		if (o instanceof Number) {
			return ((Number) o).floatValue();
		}
		// Non-numeric text such as "abc" throws NumberFormatException.
		return o == null ? 0f : Float.parseFloat(o.toString().trim());
	}

	/**
	 * "#RRGGBB" (opaque) or "#AARRGGBB" to an ARGB colour.
	 *
	 * @throws IllegalArgumentException when the text does not start with '#' or has another length
	 */
	public static int getColorFromStr(String s) {
		String v = s == null ? "" : s.trim();
		if (!v.startsWith("#")) {
			throw new IllegalArgumentException(EMPTips.getColorCodeStartStandard() + ": " + s);
		}
		if (v.length() != 7 && v.length() != 9) {
			throw new IllegalArgumentException("Unknown color: " + s);
		}
		// The '#' prefix makes convertValueToInt read the digits as hex, and a bad digit throws
		// NumberFormatException, which is an IllegalArgumentException.
		int color = convertValueToInt(v, 0);
		// Six digits get full alpha OR'd in: "#FF0000" becomes 0xFFFF0000. "#80FF0000" keeps its
		// own alpha, 0x80.
		return v.length() == 7 ? color | 0xFF000000 : color;
	}

	/**
	 * before = true: protects what the XML parser rejects in page text (a bare '&' becomes a
	 * placeholder, illegal control characters are dropped). before = false: restores the
	 * placeholders in values read back out of the DOM.
	 */
	public static String insteadOfSpecillCharacter(String s, boolean before) {
		if (s == null) {
			return null;
		}
		if (before) {
			String v = XML_ILLEGAL.matcher(s).replaceAll("");
			return BARE_AMP.matcher(v).replaceAll(AMP_PLACEHOLDER);
		}
		return s.replace(AMP_PLACEHOLDER, "&");
	}

	/**
	 * Decodes &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; &amp;nbsp; and numeric character
	 * references in one pass; anything else is kept as is.
	 */
	public static String unescapeHTML(String s) {
		// Text with no '&' is returned as the same instance, without building a copy.
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			String decoded = null;
			// The name between '&' and ';' must be 1 to 9 characters. "&;" and an ampersand far
			// from its next ';' are copied through literally.
			if (semi > i + 1 && semi - i <= 10) {
				String name = s.substring(i + 1, semi);
				if ("amp".equals(name)) {
					decoded = "&";
				} else if ("lt".equals(name)) {
					decoded = "<";
				} else if ("gt".equals(name)) {
					decoded = ">";
				} else if ("quot".equals(name)) {
					decoded = "\"";
				} else if ("apos".equals(name)) {
					decoded = "'";
				} else if ("nbsp".equals(name)) {
					decoded = "\u00A0";
				} else if (name.charAt(0) == '#' && name.length() > 1) {
					try {
						boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
						// "&#x41;" and "&#65;" both give "A". A bad number such as "&#x;" throws
						// NumberFormatException, and an out-of-range code point makes toChars
						// throw IllegalArgumentException. Both are caught, so the text stays as
						// written.
						int cp = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
						decoded = new String(Character.toChars(cp));
					} catch (IllegalArgumentException e) {
						decoded = null;
					}
				}
			}
			if (decoded != null) {
				sb.append(decoded);
				// Decoded text is not rescanned, so "&amp;lt;" becomes "&lt;" and not "<".
				i = semi + 1;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * The text after key (searched from index from) up to the next end character; null when
	 * either is missing.
	 */
	public static String getXMLResponseAttribute(String src, String key, int from, char end) {
		// With src `code="0" x`, key `code="` and end '"', the result is "0".
		int start = src == null ? -1 : src.indexOf(key, from);
		if (start < 0) {
			return null;
		}
		start += key.length();
		int stop = src.indexOf(end, start);
		return stop < 0 ? null : src.substring(start, stop);
	}

	/**
	 * Wraps text into lines no wider than width pixels drawn with paint; newlines always break.
	 * Never null and never empty.
	 */
	public static String[] getParagraph(String text, Paint paint, int width) {
		ArrayList<String> lines = new ArrayList<String>();
		// The limit of -1 keeps trailing empty strings, so "a\n" gives two lines, "a" and "". Null
		// text gives one empty line, which is why the result is never empty.
		String[] paragraphs = (text == null ? "" : text).split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			String para = paragraphs[p];
			// With no positive width the paragraph is kept whole and never measured.
			if (para.length() == 0 || width <= 0) {
				lines.add(para);
				continue;
			}
			int start = 0;
			while (start < para.length()) {
				// At least one character per line, so a too-narrow width cannot loop forever.
				int n = Math.max(1, paint.breakText(para, start, para.length(), true, width, null));
				lines.add(para.substring(start, start + n));
				start += n;
			}
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * A Lua matrix {m11..m33} as the 9 values of Matrix.setValues (m31/m32 are the translation);
	 * missing entries take the identity; null gives null.
	 */
	public static float[] getMatrixFormClEntity(CLEntity m) {
		if (m == null) {
			return null;
		}
		String[] keys = { "m11", "m21", "m31", "m12", "m22", "m32", "m13", "m23", "m33" };
		// Slot i takes the value of keys[i], so {m11=2, m31=10} gives [2,0,10,0,1,0,0,0,1].
		float[] values = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		for (int i = 0; i < keys.length; i++) {
			Object v = m.get(keys[i]);
			if (v != null) {
				values[i] = objectToFloat(v);
			}
		}
		return values;
	}

	/* ****************************** 转义 ****************************** */

	/**
	 * JavaScript encodeURIComponent: all but A-Z a-z 0-9 - _ . ! ~ * ' ( ) is UTF-8 percent-encoded.
	 * Null gives "".
	 */
	public static String escapeURIComponent(String s) {
		if (s == null) {
			return "";
		}
		try {
			// URLEncoder uses form encoding: a space becomes '+', and ! ' ( ) ~ are
			// percent-encoded. A literal '+' was already encoded as %2B, so this '+' replacement
			// only touches spaces. "a b!" gives "a%20b!".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!")
					.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * JavaScript decodeURIComponent ('+' stays '+'); malformed input is returned unchanged.
	 */
	public static String unescapeURIComponent(String s) {
		if (s == null) {
			return null;
		}
		try {
			// URLDecoder would turn '+' into a space, so '+' is escaped as %2B first: "a+b%20c"
			// gives "a+b c".
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			printException(e);
			return s;
		}
	}

	/**
	 * Escapes text for a single-quoted JS string inside a "javascript:" URL. '%' becomes \x25 so
	 * the WebView's URL decoding leaves the text alone. Null gives "".
	 */
	public static String escapeJSComponent(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			// "50%" becomes "50\x25", which is the same string once the JS engine reads it.
			case '%': sb.append("\\x25"); break;
			// U+2028 and U+2029 end a line inside older JS string literals, so they are escaped
			// like \n.
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/* ****************************** 字节 ****************************** */

	/**
	 * Concatenates the arrays in order, skipping null ones.
	 */
	public static byte[] joinBytes(byte[]... parts) {
		int len = 0;
		// ({1,2}, null, {3}) gives {1,2,3}. No arguments, or only nulls, gives an empty array.
		for (int i = 0; parts != null && i < parts.length; i++) {
			len += parts[i] == null ? 0 : parts[i].length;
		}
		byte[] out = new byte[len];
		int pos = 0;
		for (int i = 0; parts != null && i < parts.length; i++) {
			if (parts[i] != null) {
				System.arraycopy(parts[i], 0, out, pos, parts[i].length);
				pos += parts[i].length;
			}
		}
		return out;
	}

	/**
	 * 4 bytes, network byte order (big-endian).
	 */
	public static byte[] intToByteArrayInNBO(int v) {
		// 258 gives {0,0,1,2}, and -1 gives four 0xFF bytes. The unsigned shift and byte cast keep
		// only the low 8 bits of each.
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	/**
	 * Reads 4 big-endian bytes from b at off.
	 */
	public static int byteArrayToIntInNBO(byte[] b, int off) {
		// Masking with 0xFF stops each byte from sign-extending. The array needs off + 3 <
		// b.length, or an ArrayIndexOutOfBoundsException is thrown.
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8)
				| (b[off + 3] & 0xFF);
	}

	/**
	 * Seconds since 1970 (UTC), as the 4-byte gmt_unix_time of a hello random.
	 */
	public static byte[] getClientGMTUnixTime() {
		// Dividing the milliseconds by 1000 truncates to whole seconds before the cast to int.
		return intToByteArrayInNBO((int) (System.currentTimeMillis() / 1000));
	}

	/**
	 * 解压gzip数据.
	 *
	 * @throws EMPExceptionUtils.EMPException with the EMPTips text: no gzip header, a compression
	 *         method other than deflate, or damaged data
	 */
	public static byte[] gunzip(byte[] data) throws EMPExceptionUtils.EMPException {
		// A gzip header is 10 bytes and starts with the bytes 0x1F 0x8B, so shorter or differently
		// marked data is rejected before decompression.
		if (data == null || data.length < 10 || (data[0] & 0xFF) != 0x1F || (data[1] & 0xFF) != 0x8B) {
			throw new EMPExceptionUtils.EMPException(EMPTips.getErrGunzipDataFormat());
		}
		// Header byte 2 is the compression method, and 8 means deflate.
		if (data[2] != 8) {
			throw new EMPExceptionUtils.EMPException(EMPTips.getErrGunzipDataMethod());
		}
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
			// The buffer starts at twice the input size and grows as the output needs.
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			printException(e);
			throw new EMPExceptionUtils.EMPException(EMPTips.getErrGunzipFail());
		}
	}

	/* ****************************** 屏幕单位 ****************************** */

	/**
	 * Basis (EMPConfig.getBasicScreen) units to device pixels, by EMPConfig.mRealRatio.
	 */
	public static int defaultToScreen(int v) {
		// With a ratio of 1.5, 10 gives 15. Math.round rounds halves up, so 3 × 1.5 = 4.5 gives 5.
		return Math.round(v * EMPConfig.mRealRatio);
	}

	/**
	 * A CSS length such as "14px" to device pixels.
	 */
	public static int defaultToScreen(String v) {
		return defaultToScreen(getNumberFromValue(v));
	}

	/**
	 * Scales positive sizes only; 0 and the negative sentinels (-2, -3) stay as they are.
	 */
	public static int defaultToScreenPositive(int v) {
		return v > 0 ? defaultToScreen(v) : v;
	}

	public static int screenToDefault(int v) {
		// The inverse of defaultToScreen: 15 / 1.5 gives 10. Rounding can make the round trip
		// differ by one.
		return Math.round(v / EMPConfig.mRealRatio);
	}

	public static float screenToDefault(float v) {
		return v / EMPConfig.mRealRatio;
	}

	/**
	 * A bitmap size to view pixels: images are made for a screen EMPConfig.mImgOptimalBasicWidth
	 * wide, so they shrink on narrower screens and keep their own size on wider ones.
	 */
	public static int screenToOptimal(int v) {
		int basic = EMPConfig.mImgOptimalBasicWidth;
		if (Screen.mWidth <= 0 || Screen.mWidth >= basic) {
			return v;
		}
		// The multiply is done in float so that integer division cannot collapse the result. With
		// basic 640 and screen width 320, 100 gives 50.
		return Math.round((float) v * Screen.mWidth / basic);
	}

	/**
	 * A configured font size (basis px) to the device font size in px.
	 */
	public static int getFontSize(int v) {
		return defaultToScreen(v);
	}

	public static int getFontSize(String v) {
		return getFontSize(getNumberFromValue(v));
	}

	/**
	 * "width*height" of the activity's display in pixels.
	 */
	public static String getScreenResolution(Activity a) {
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return String.valueOf(dm.widthPixels).concat("*").concat(String.valueOf(dm.heightPixels));
	}

	/* ****************************** 设备与应用 ****************************** */

	/**
	 * The telephony device id, or "" when there is none or the app may not read it.
	 */
	public static String getIMEI() {
		try {
			TelephonyManager tm = (TelephonyManager) AndroidEMPBuilder.mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Without permission getDeviceId throws SecurityException, which the catch turns into
			// "".
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The user-visible device name, else the model.
	 */
	public static String getName() {
		String name = null;
		// The DEVICE_NAME setting exists only from API 25, so older devices always fall back to
		// the model.
		if (Build.VERSION.SDK_INT >= 25 && AndroidEMPBuilder.mContext != null) {
			name = Settings.Global.getString(AndroidEMPBuilder.mContext.getContentResolver(),
					Settings.Global.DEVICE_NAME);
		}
		return isEmpty(name) ? getModel() : name;
	}

	public static String getDeviceName() {
		return getName();
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getPlatform() {
		return "Android";
	}

	public static String getVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The app's versionName, "" when unknown.
	 */
	public static String getVersionName(Context c) {
		try {
			String v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
			return v == null ? "" : v;
		} catch (Exception e) {
			printException(e);
			return "";
		}
	}

	/**
	 * Header value naming the app, its version and the device.
	 */
	public static String makeUserAgent(String versionName) {
		// For app "A" version "1.2" on Android 9 with model "X", the result is "A/1.2 (Linux;
		// Android 9; X)".
		return EMPConfig.newInstance().getAppName() + "/" + versionName + " (Linux; Android "
				+ Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * Device id, device and package name, built as PushRegistrar builds its client id.
	 */
	public static String getClientID() {
		String device = Build.DEVICE == null ? "" : Build.DEVICE;
		Context c = AndroidEMPBuilder.mContext;
		String packageName = c == null ? "com.zalnolia.emp" : c.getPackageName();
		// Concatenated with no separator, in this fixed order: an empty IMEI, device "d" and
		// package "p" give "dp".
		return getIMEI().concat(device).concat(packageName);
	}

	/**
	 * "pad" on large screens, else "phone".
	 */
	public static String getPhoneTarget() {
		Context c = AndroidEMPBuilder.mContext;
		// The masked screenLayout size is compared as a number, so both LARGE and XLARGE count as
		// "pad".
		if (c != null && (c.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return "pad";
		}
		return "phone";
	}

	/**
	 * A stable id for this device and app, derived from ANDROID_ID.
	 */
	public static String getUUID(Context c) throws UnsupportedEncodingException {
		String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (isEmpty(id)) {
			id = getClientID();
		}
		// nameUUIDFromBytes makes a name-based (MD5) UUID, so the same id always gives the same
		// string.
		return UUID.nameUUIDFromBytes(id.getBytes("UTF-8")).toString();
	}

	/**
	 * Looks a resource up by name in the application's package; 0 when absent.
	 */
	public static int getResourcesId(Context c, String name, String type) {
		// getIdentifier returns 0 when the name does not exist for that type.
		return c.getResources().getIdentifier(name, type, c.getPackageName());
	}

	/**
	 * Class name of the app's launcher activity.
	 */
	public static String getClassName(Context c) throws PackageManager.NameNotFoundException {
		Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		// An app without a launcher activity has no launch intent, and that is reported as
		// NameNotFoundException.
		if (launch == null || launch.getComponent() == null) {
			throw new PackageManager.NameNotFoundException(c.getPackageName());
		}
		return launch.getComponent().getClassName();
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	/**
	 * Counts app starts in AndroidPreferenceDB.ISFIRST_DB, which the handshake sends as is_first
	 * (0 on the first start).
	 */
	public static void appStartupTimes() {
		if (AndroidPreferenceDB.ANDROIDDB == null) {
			return;
		}
		// A missing or empty value gives 0 through the default, so the first start stores "1". A
		// non-numeric stored value throws NumberFormatException.
		int times = convertValueToInt(AndroidPreferenceDB.ANDROIDDB.getString(AndroidPreferenceDB.ISFIRST_DB), 0);
		AndroidPreferenceDB.ANDROIDDB.putString(AndroidPreferenceDB.ISFIRST_DB, String.valueOf(times + 1));
	}

	/**
	 * Logs the device time for a performance test (JS EMPDevice.time()).
	 */
	public static void getDeviceTestTime() {
		PerfTestLogger.log("device time: " + System.currentTimeMillis() + " ms");
	}

	/* ****************************** 系统操作 ****************************** */

	/**
	 * Runs cmd through su; true when it exits with 0.
	 */
	public static boolean runRootCommand(String cmd) {
		Process p = null;
		try {
			// The array form passes cmd to su as a single argument, so exec does not split it on
			// spaces.
			p = Runtime.getRuntime().exec(new String[] { "su", "-c", cmd });
			// waitFor blocks the calling thread until the command exits.
			return p.waitFor() == 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (p != null) {
				// destroy in finally releases the process handle whether it succeeded, failed or
				// was interrupted.
				p.destroy();
			}
		}
	}

	/**
	 * Asks Android to install the APK, a file in the app's files folder: the install intent carries
	 * a content Uri of ApkProvider (authority: package name + ".apk"), or below API 24 a file Uri.
	 * Needs the REQUEST_INSTALL_PACKAGES permission.
	 */
	public static void installAPP(File apk) {
		Context context = AndroidEMPBuilder.mContext;
		// The name is percent-encoded: "a b.apk" becomes ".../a%20b.apk". ApkProvider reads the
		// decoded last segment back and resolves it in the files folder.
		Uri uri = Build.VERSION.SDK_INT < 24 ? Uri.fromFile(apk)
				: Uri.parse("content://" + context.getPackageName() + ".apk/" + Uri.encode(apk.getName()));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK lets a non-activity context start the installer, and GRANT_READ lets the
		// installer open the content Uri through ApkProvider.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			printException(e);
		}
	}

	/**
	 * Opens the SMS app on phone with content filled in, as A.sendSms does for sms: links.
	 */
	public static void sendSMS(String content, String phone) {
		try {
			// A null phone gives "sms:", which opens the compose screen with no recipient.
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:".concat(phone == null ? "" : phone)));
			it.putExtra("sms_body", content);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AndroidEMPBuilder.mContext.startActivity(it);
		} catch (ActivityNotFoundException e) {
			toast(EMPTips.getSysSMSUnsupported(), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Shows a toast from any thread; it is posted to the main looper.
	 */
	public static void toast(final String msg, final int duration) {
		final Context context = AndroidEMPBuilder.mContext;
		if (context == null) {
			// Without a context the toast is skipped silently.
			return;
		}
		// Posting to the main looper makes the toast safe to request from background threads. The
		// context is captured at the time of the call.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, msg, duration).show();
			}
		});
	}
}
