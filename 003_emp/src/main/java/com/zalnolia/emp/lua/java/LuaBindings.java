/*
 * install sets one global table per row of LIBRARIES, each built by library. Every name in the
 * static spec becomes a JavaMethodFunction with no target. A row with an instance spec also gets
 * new(), whose objects are userdata sharing one metatable. That metatable's __index looks the key
 * up in the parsed instance spec and returns a function bound to the object. parse turns each spec
 * string into an ordered map of name to injected parameter index, -1 when there is none.
 */
package com.zalnolia.emp.lua.java;

import com.zalnolia.emp.lua.LuaAccelerometer;
import com.zalnolia.emp.lua.LuaAnimation;
import com.zalnolia.emp.lua.LuaAudio;
import com.zalnolia.emp.lua.LuaCorp;
import com.zalnolia.emp.lua.LuaDatabase;
import com.zalnolia.emp.lua.LuaDocument;
import com.zalnolia.emp.lua.LuaEMP;
import com.zalnolia.emp.lua.LuaFile;
import com.zalnolia.emp.lua.LuaGPS;
import com.zalnolia.emp.lua.LuaGesture;
import com.zalnolia.emp.lua.LuaHistory;
import com.zalnolia.emp.lua.LuaHttp;
import com.zalnolia.emp.lua.LuaJson;
import com.zalnolia.emp.lua.LuaKV;
import com.zalnolia.emp.lua.LuaLocation;
import com.zalnolia.emp.lua.LuaOffline;
import com.zalnolia.emp.lua.LuaSystem;
import com.zalnolia.emp.lua.LuaTimer;
import com.zalnolia.emp.lua.LuaTls;
import com.zalnolia.emp.lua.LuaTransition;
import com.zalnolia.emp.lua.LuaUtility;
import com.zalnolia.emp.lua.LuaVideo;
import com.zalnolia.emp.lua.LuaWindow;
import com.zalnolia.emp.lua.LuaXMPP;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Lua libraries: one table per class, function names = Java method names. A spec lists the
 * bound methods as "name" or "name:k", k being the Java parameter that receives the state's Lua
 * index (the Lua caller leaves it out). Classes are named by literal, which loads but does not
 * initialise them (LuaKV and LuaDatabase need a context for that).
 */
final class LuaBindings {

	/**
	 * Library name, class, its static functions, and the instance methods of the objects
	 * lib.new() makes (null: no new).
	 */
	private static final Object[][] LIBRARIES = {
		{ "window", LuaWindow.class, "alert:1 close:0 open:0 showContent:0 showControl:0 hide:0"
				+ " setPhysicalkeyListener:1 setOnPhysKeyListener:0 closeKeyboard:0", null },
		{ "document", LuaDocument.class, "getElementsByProperty:0 getElementsByName:0"
				+ " getElementsByTagName:0 getElementsByClassName:0 getElementById:0"
				+ " getAllEventElements:0 getEventElementsByListener:0 getEventElementsByName:0"
				+ " setOnFocusListener:0 removeOnFocusListener:0 setOnBlurListener:0"
				+ " removeOnBlurListener:0 setOnChangeListener:0 removeOnChangeListener:0"
				+ " setOnClickListener:0 removeOnClickListener:0 createElement:0", null },
		{ "transition", LuaTransition.class, "from to translate translateX translateY scale scaleX"
				+ " scaleY alpha rotate skew skewX skewY matrix setCurve setRepeatCount"
				+ " setStartListener:1 setStopListener:1", null },
		{ "gesture", LuaGesture.class, "setScaleListener:1 setDragListener:1 setSwipeListener:1"
				+ " setRotationListener:1 setTapListener:1 setLongTapListener:1", null },
		{ "animation", LuaAnimation.class, "newAnimation:0 newFrames setFrame setDuration:1 setCurve"
				+ " setRepeatCount add play:0 stop:0 setStartListener:1 setStopListener:1", null },
		{ "timer", LuaTimer.class, "startTimer:0 stopTimer", null },
		{ "http", LuaHttp.class, "postSyn", "postAsyn:3 setListener abort" },
		{ "audio", LuaAudio.class, "getVolume setVolume getMaxVolume",
				"load:0 play stop pause resume dispose" },
		{ "video", LuaVideo.class, "", "load:0 play stop pause resume dispose" },
		{ "gps", LuaGPS.class, "", "startUpdateLocation:0 setListener stopUpdateLocation dispose" },
		{ "database", LuaDatabase.class, "addData insertData updateData getData deleteData",
				"open close exec" },
		{ "kv", LuaKV.class, "putBoolean putInt putString putTable get del", null },
		{ "json", LuaJson.class, "objectFromJSON jsonFromObject", null },
		{ "file", LuaFile.class, "isExist:0 write read:0 readH5:0 remove", null },
		{ "history", LuaHistory.class, "get:0 add:0 clear:0 length:0", null },
		{ "location", LuaLocation.class, "reload:0 replace:0 init:0 getLastURL", null },
		{ "system", LuaSystem.class, "openURL:0 getInfo isJailBroken", null },
		{ "utility", LuaUtility.class, "tls:1 passwordEncryption:2 base64Encode base64Decode"
				+ " base64DecodeToBytes escapeURI unescapeURI appVerify:0", null },
		{ "tls", LuaTls.class, "connect:2", null },
		{ "offline", LuaOffline.class, "download:0 mustDownload downfile:2 optDownloadJson"
				+ " optDownloadDescInLocal optDownloadJsonInLocal checkOfflineFile getServerDesc"
				+ " remove version checkOfflineFileWithLocalH5 checkOfflineFileWithServerH5"
				+ " update_hash:0 update_desc:0 update_resource:0 downOptionalFile:0"
				+ " getOptInfoInServer getOptInfoInLocal checkOfflineFileWithLocal"
				+ " checkOfflineFileWithServer removeOptionalFile commentOfFile setResReadAppName"
				+ " getDownloadList removeOfflineFile", null },
		{ "xmpp", LuaXMPP.class, "startService stopService setPubSubListener:0 setSubEnabled:1"
				+ " getMoreMsg:2 getNewestMsg isFinished clearOldMsg", null },
		{ "accelerometer", LuaAccelerometer.class, "startAccelerometer stopAccelerometer"
				+ " setAccelerometerInterval:0 setListener:0", null },
		{ "corp", LuaCorp.class, "install:1 isInstalled launch", null },
		{ "emp", LuaEMP.class, "tableLoading", null },
	};

	/**
	 * The Lua-facing methods of an element object (LuaMetatable); its Java-internal public
	 * methods (getView, getLayout, post, ...) are left out.
	 */
	static final Map<String, Integer> ELEMENT_METHODS = parse("getStyleByName setStyleByName"
			+ " getPropertyByName setPropertyByName getAttribute setAttribute setCustomAttribute"
			+ " getCustomAttribute appendChild insertBefore removeChild setInnerHTML getParent"
			+ " getChildren setOnClickListener setOnChangeListener setOnFocusListener"
			+ " setOnBlurListener removeOnClickListener removeOnChangeListener"
			+ " removeOnFocusListener removeOnBlurListener addEventListener removeEventListener"
			+ " submit showLoading stopLoading setTouchListener setMatrix getMatrix setMapType"
			+ " setMapScrollEnabled setMapZoomEnabled addAnnotation getUserLocation"
			+ " getAllAnnotations setCenter");

	/**
	 * Holds only static tables and helpers.
	 */
	private LuaBindings() {
	}

	/**
	 * Sets every library as a global of the state.
	 */
	static void install(LuaBridge.State state) {
		// Rows are set in array order; a second row with the same name would replace the first
		// global.
		for (Object[] row : LIBRARIES) {
			// The casts rely on each row being a name, a class, a spec string, and an instance
			// spec or null.
			state.globals.set((String) row[0],
					library(state, (Class<?>) row[1], (String) row[2], (String) row[3]));
		}
	}

	/**
	 * A library table: the static functions of spec, and when methods is not null a new()
	 * returning an object of type whose methods are those of methods.
	 */
	static LuaTable library(LuaBridge.State state, final Class<?> type, String spec, String methods) {
		LuaTable library = new LuaTable();
		// An empty spec gives a table that holds only new(), when the row has an instance spec.
		for (Map.Entry<String, Integer> function : parse(spec).entrySet()) {
			// Passing the table as self lets lib:f(...) and lib.f(...) both work, and a null
			// target makes candidates() look up static methods. Example: "alert:1" makes the Lua
			// call alert(a, b) reach a Java alert(a, luaIndex, b).
			library.set(function.getKey(), new JavaMethodFunction(state, type, function.getKey(),
					function.getValue(), null, library));
		}
		// Only a row with an instance spec gets new(); a null fourth entry leaves it out.
		if (methods != null) {
			final LuaTable meta = instanceMeta(state, type, parse(methods));
			// new() ignores its arguments and needs a public no-argument constructor; every object
			// it makes shares the meta built once above.
			library.set("new", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					try {
						// A missing constructor, or a failure while initialising or constructing
						// the class, surfaces as a LuaError naming the class.
						return new LuaUserdata(type.getConstructor().newInstance(), meta);
					} catch (InvocationTargetException e) {
						// Unwraps the constructor's own exception so its message reaches Lua.
						throw new LuaError(type.getSimpleName() + ": " + e.getCause());
					} catch (Exception e) {
						throw new LuaError(type.getSimpleName() + ": " + e);
					}
				}
			});
		}
		return library;
	}

	private static LuaTable instanceMeta(final LuaBridge.State state, final Class<?> type,
			final Map<String, Integer> methods) {
		LuaTable meta = new LuaTable();
		// A name not in the instance spec gives nil, so calling it fails in Lua rather than
		// reaching Java.
		meta.set(LuaValue.INDEX, new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue object, LuaValue key) {
				Integer inject = methods.get(key.tojstring());
				if (inject == null) {
					return LuaValue.NIL;
				}
				// A fresh function per lookup is cheap because the candidate methods are cached
				// statically. Passing the object as self makes a:play() drop the userdata, while
				// touserdata supplies the Java target.
				return new JavaMethodFunction(state, type, key.tojstring(), inject,
						object.touserdata(), object);
			}
		});
		return meta;
	}

	/**
	 * "a b:1" -> {a=-1, b=1}, in order.
	 */
	private static Map<String, Integer> parse(String spec) {
		// LinkedHashMap keeps the spec's order, so table keys are set in that order; a repeated
		// name keeps its first position but takes the later index.
		Map<String, Integer> functions = new LinkedHashMap<String, Integer>();
		// Trimmed first so a leading space does not yield an empty first token; an empty spec
		// still splits into one empty token, which the next check skips.
		for (String token : spec.trim().split("\\s+")) {
			if (token.length() == 0) {
				continue;
			}
			int colon = token.indexOf(':');
			if (colon < 0) {
				functions.put(token, -1);
			} else {
				// The text after the colon must be a whole number, or Integer.parseInt throws
				// NumberFormatException.
				functions.put(token.substring(0, colon), Integer.parseInt(token.substring(colon + 1)));
			}
		}
		// Read-only, so shared maps such as ELEMENT_METHODS and those captured by __index cannot
		// be changed by a caller.
		return Collections.unmodifiableMap(functions);
	}
}
