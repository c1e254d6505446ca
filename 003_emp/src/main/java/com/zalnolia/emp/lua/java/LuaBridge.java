/*
 * Keeps LuaJ states in a static map under handles issued by a counter, and lets Java open, set up
 * and call into each state while converting values both ways. Every entry point looks up the state
 * and enters its Gate. It does its work and exits the Gate in a finally block. LuaError, runtime
 * exceptions and stack overflow become a trimmed message instead of a throw. Java objects reach
 * Lua as userdata whose metatables route calls back into Java. Lua functions handed to Java are
 * registered under increasing ids so that Java can call them later. openLib must run before
 * objects are exposed, because it builds the metatables that toLua attaches.
 */
package com.zalnolia.emp.lua.java;

import com.zalnolia.emp.lua.port.Metatable;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Lua runtime behind EMPLua, on LuaJ. Every state is a LuaJ Globals kept under the key that
 * open() writes into CLua.mLuaPointer; all entry points take that CLua, return an error message
 * (or null) instead of throwing, and are serialised per state by a gate that lets the coroutine
 * threads of the running call in (LuaJ runs each coroutine on a Java thread of its own).
 *
 * Values cross as follows. Java to Lua: null is nil, Boolean a boolean, String a string, Number a
 * number, CLEntity a table (entries in order: Integer key, String key, null key = next array
 * slot), Metatable an element object, CLuaFunction its function, byte[] a string, any other array
 * a table 1..n, anything else a userdata whose methods go through CLuaJava.objectIndex. Lua to
 * Java without a declared type: nil is null, a boolean Boolean, a number Integer when whole and
 * in int range (else Double), a string String, a table CLEntity, a function CLuaFunction
 * (registered), a userdata the object it holds.
 */
public final class LuaBridge {

	/**
	 * The global Lua function doSLTParser hands every page to, as (text, mode); it returns the
	 * page text. SLT2content.lua defines it; while it is missing, pages pass through unchanged.
	 */
	public static final String SLT_FUNCTION = "SLTParser";

	private static final String TAG = "LuaBridge";

	/**
	 * Maps each handle to its state; the map is concurrent because handles are looked up from any
	 * thread, while the work inside a state is guarded by that state's Gate.
	 */
	private static final Map<Long, State> states = new ConcurrentHashMap<Long, State>();

	/**
	 * The first open() gets handle 1, and handles only increase, so a closed CLua never reaches a
	 * state opened later.
	 */
	private static final AtomicLong lastPointer = new AtomicLong();

	private LuaBridge() {
	}

	/**
	 * Creates a state and returns its handle.
	 */
	public static CLua open() {
		// standardGlobals loads the full JSE library set, including luajava, which openLib removes
		// afterwards.
		State state = new State(JsePlatform.standardGlobals());
		CLua clua = new CLua();
		clua.mLuaPointer = lastPointer.incrementAndGet();
		// From here on stateOf(clua) finds the state, but it has no metatables or bindings until
		// openLib runs.
		states.put(clua.mLuaPointer, state);
		return clua;
	}

	/**
	 * Stores the state's Lua index (the one injected into the library calls) and registers the
	 * libraries; luajava is removed and print goes to CLLog.
	 */
	public static void openLib(CLua clua, int id) {
		State state = stateOf(clua);
		if (state == null) {
			return;
		}
		state.gate.enter();
		try {
			state.luaId = id;
			Globals globals = state.globals;
			// Both the global and the package.loaded entry are cleared, so the library can be
			// reached neither by its global name nor through the loaded cache.
			globals.set("luajava", LuaValue.NIL);
			globals.get("package").get("loaded").set("luajava", LuaValue.NIL);
			// Joins the arguments with tabs, as standard print does, using tojstring so that nil
			// and booleans appear as their names; the line goes to CLLog.
			globals.set("print", new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					StringBuilder line = new StringBuilder();
					for (int i = 1; i <= args.narg(); i++) {
						if (i > 1) {
							line.append('\t');
						}
						line.append(args.arg(i).tojstring());
					}
					CLLog.print(line.toString());
					return LuaValue.NONE;
				}
			});
			// Both metatables are built once per state and picked up later by toLua and
			// addJavaInterface; before this line they are null, so values converted earlier get
			// userdata with no metatable.
			state.elementMeta = elementMeta(state);
			state.objectMeta = objectMeta(state);
			LuaBindings.install(state);
		} finally {
			state.gate.exit();
		}
	}

	/**
	 * Registers a library table of static methods of type in the state behind clua (for the
	 * plugins' addLua). spec lists the functions as in LuaBindings: "name" or "name:k", k being
	 * the parameter that receives the state's Lua index.
	 */
	public static void addLibrary(CLua clua, String name, Class<?> type, String spec) {
		State state = stateOf(clua);
		if (state == null) {
			return;
		}
		state.gate.enter();
		try {
			// Registering a library under a name already in use replaces the earlier global.
			state.globals.set(name, LuaBindings.library(state, type, spec, null));
		} finally {
			state.gate.exit();
		}
	}

	/**
	 * Makes value a global userdata named key, whose methods are called through
	 * CLuaJava.objectIndex. Returns 1, or 0 without a state.
	 */
	public static int addJavaInterface(CLua clua, String key, Object value) {
		State state = stateOf(clua);
		if (state == null) {
			return 0;
		}
		state.gate.enter();
		try {
			// The userdata shares the state's objectMeta, so indexing any key on it yields a
			// function that runs callObject with that key as the method name.
			state.globals.set(key, new LuaUserdata(value, state.objectMeta));
			return 1;
		} finally {
			state.gate.exit();
		}
	}

	/**
	 * Loads value as a text chunk named key (or "script") and runs it.
	 * 
	 * @return the error message, or null
	 */
	public static String doBuffer(CLua clua, String key, byte[] value) {
		State state = stateOf(clua);
		// A missing buffer counts as success and returns null, the same as a missing state.
		if (state == null || value == null) {
			return null;
		}
		// A UTF-8 byte order mark would be a syntax error
		int offset = (value.length >= 3 && value[0] == (byte) 0xEF && value[1] == (byte) 0xBB
				&& value[2] == (byte) 0xBF) ? 3 : 0;
		state.gate.enter();
		try {
			// Mode "t" accepts only source text, so binary chunks fail to load; the chunk's
			// environment is the globals table, so its top-level assignments become globals.
			state.globals.load(new ByteArrayInputStream(value, offset, value.length - offset),
					key == null ? "script" : key, "t", state.globals).call();
			return null;
		} catch (LuaError e) {
			return messageOf(e);
		} catch (RuntimeException e) {
			Utils.printException(e);
			return messageOf(e);
		} catch (StackOverflowError e) {
			return messageOf(e);
		} finally {
			state.gate.exit();
		}
	}

	/**
	 * Loads value as a text chunk and runs it.
	 * 
	 * @return the error message, or null
	 */
	public static String doString(CLua clua, String value) {
		if (value == null) {
			return null;
		}
		// The chunk is named after the start of its source, e.g. "x = 1\ny = 2" is named "x =
		// 1...".
		return doBuffer(clua, chunkName(value), value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Runs the page text through SLT_FUNCTION. Without that function the text comes back
	 * unchanged; on a Lua error the error is alerted and the text comes back unchanged.
	 */
	public static String doSLTParser(CLua clua, String value, int mode) {
		State state = stateOf(clua);
		if (state == null || value == null) {
			return value;
		}
		// Every success path returns inside the try, so the code after it runs only when a catch
		// has set this.
		String error = null;
		state.gate.enter();
		try {
			LuaValue parser = state.globals.get(SLT_FUNCTION);
			if (!parser.isfunction()) {
				return value;
			}
			LuaValue result = parser.call(LuaValue.valueOf(value), LuaValue.valueOf(mode));
			// A nil result hands back null, not the original text.
			return result.isnil() ? null : result.tojstring();
		} catch (LuaError e) {
			error = messageOf(e);
		} catch (RuntimeException e) {
			Utils.printException(e);
			error = messageOf(e);
		} catch (StackOverflowError e) {
			error = messageOf(e);
		} finally {
			state.gate.exit();
		}
		// The alert runs after the gate is released, so the UI call does not hold the state.
		EMPRender render = EMPRender.get(state.luaId);
		if (render != null) {
			render.errorAlert(error);
		} else {
			Utils.printLog(TAG, error);
		}
		return value;
	}

	/**
	 * Calls the global function name with args.
	 * 
	 * @return a CLEntity holding the results under the keys 1..n, or the error message
	 */
	public static Object doMethods(CLua clua, String name, Object[] args) {
		State state = stateOf(clua);
		if (state == null) {
			// With no state the result is null, which is neither an entity nor a message; the
			// three outcomes are told apart by their type.
			return null;
		}
		state.gate.enter();
		try {
			LuaValue function = state.globals.get(name);
			if (!function.isfunction()) {
				return "Lua function " + name + " not found";
			}
			// Arguments go through toLua, so a CLuaFunction passed in must be registered in this
			// state, or it arrives as nil.
			Varargs results = function.invoke(toLuaArgs(state, args, null));
			CLEntity entity = new CLEntity();
			// Results keep their positions, e.g. return 1, nil, "a" gives 1→1, 2→null, 3→"a"; any
			// function returned is registered and stays registered until disposed.
			for (int i = 1; i <= results.narg(); i++) {
				entity.put(i, toJava(state, results.arg(i)));
			}
			return entity;
		} catch (LuaError e) {
			return messageOf(e);
		} catch (RuntimeException e) {
			Utils.printException(e);
			return messageOf(e);
		} catch (StackOverflowError e) {
			return messageOf(e);
		} finally {
			state.gate.exit();
		}
	}

	/**
	 * Calls the registered function id with args (protected). Id 0 or an unknown id does
	 * nothing.
	 * 
	 * @return the error message, or null
	 */
	public static String callback(CLua clua, int id, Object[] args) {
		return call(clua, id, args, null);
	}

	/**
	 * Calls the registered function id with the table made from values and then arraySize:
	 * callback(table, arraySize). arraySize is the int the caller hands back to the script
	 * (LuaHttp passes the __jsessionid the script gave postAsyn, PageLoader its object id).
	 * 
	 * @return the error message, or null
	 */
	public static String callbackTable(CLua clua, int id, int arraySize, CLEntity values) {
		// The int is the second Lua argument, after the table, and is passed as a plain number.
		return call(clua, id, new Object[] { values }, LuaValue.valueOf(arraySize));
	}

	/**
	 * Releases the function id; 0 or an unknown id does nothing.
	 */
	public static void disposeCallback(CLua clua, int id) {
		State state = stateOf(clua);
		if (state != null) {
			state.dispose(id);
		}
	}

	/**
	 * Runs a full garbage collection (collectgarbage("collect")).
	 */
	public static void gc(CLua clua) {
		State state = stateOf(clua);
		if (state == null) {
			return;
		}
		state.gate.enter();
		try {
			// It is looked up in the globals, so a script that replaces collectgarbage changes
			// what runs here.
			state.globals.get("collectgarbage").call(LuaValue.valueOf("collect"));
		} catch (LuaError e) {
			Utils.printLog(TAG, messageOf(e));
		} finally {
			state.gate.exit();
		}
	}

	/**
	 * Forgets the state behind clua; later calls with it do nothing.
	 */
	public static void close(CLua clua) {
		if (clua != null) {
			// Once the state is removed from the map, every later entry point finds no state; its
			// registered functions are then cleared.
			State state = states.remove(clua.mLuaPointer);
			if (state != null) {
				state.disposeAll();
			}
		}
	}

	private static String call(CLua clua, int id, Object[] args, LuaValue extra) {
		State state = stateOf(clua);
		// Id 0 is what register gives for nil, so it means there is no callback.
		if (state == null || id == 0) {
			return null;
		}
		state.gate.enter();
		try {
			// A function stays registered after it is called; only disposeCallback or close
			// releases it.
			LuaValue function = state.function(id);
			if (function == null) {
				return null;
			}
			function.invoke(toLuaArgs(state, args, extra));
			return null;
		} catch (LuaError e) {
			return messageOf(e);
		} catch (RuntimeException e) {
			Utils.printException(e);
			return messageOf(e);
		} catch (StackOverflowError e) {
			return messageOf(e);
		} finally {
			state.gate.exit();
		}
	}

	static State stateOf(CLua clua) {
		return clua == null ? null : states.get(clua.mLuaPointer);
	}

	/**
	 * The message of an error, without a LuaJ traceback.
	 */
	static String messageOf(Throwable e) {
		// StackOverflowError gets a fixed text; a throwable without a message falls back to its
		// toString.
		String message = e instanceof StackOverflowError ? "stack overflow" : e.getMessage();
		if (message == null) {
			message = e.toString();
		}
		// Only the text before a LuaJ traceback is kept, e.g. "t:1: boom\nstack traceback:..."
		// gives "t:1: boom".
		int traceback = message.indexOf("\nstack traceback:");
		if (traceback >= 0) {
			message = message.substring(0, traceback);
		}
		return message.trim();
	}

	/**
	 * The name is the first line of the trimmed script, plus "..." when more lines follow, then
	 * cut to 40 characters plus "..."; e.g. a 45-character first line with more lines after it
	 * keeps its first 40 characters and one "...".
	 */
	private static String chunkName(String script) {
		String line = script.trim();
		int end = line.indexOf('\n');
		if (end >= 0) {
			line = line.substring(0, end).trim() + "...";
		}
		if (line.length() > 40) {
			line = line.substring(0, 40) + "...";
		}
		// LuaJ shows it as [string "name"] in syntax errors and as name:line at run time
		return line;
	}

	/**
	 * Converts each Java argument with toLua, in order, then appends extra when it is given; null
	 * args give no arguments, so {a} with extra 7 yields (toLua(a), 7).
	 */
	private static Varargs toLuaArgs(State state, Object[] args, LuaValue extra) {
		int count = args == null ? 0 : args.length;
		LuaValue[] values = new LuaValue[count + (extra == null ? 0 : 1)];
		for (int i = 0; i < count; i++) {
			values[i] = toLua(state, args[i]);
		}
		if (extra != null) {
			values[count] = extra;
		}
		return LuaValue.varargsOf(values);
	}

	/*
	 * Java to Lua
	 */

	static LuaValue toLua(State state, Object value) {
		// Order matters: a LuaValue passes through unchanged, byte[] is tested before the general
		// array case so that it becomes a string, and any type not matched becomes userdata with
		// objectMeta.
		if (value == null) {
			return LuaValue.NIL;
		} else if (value instanceof LuaValue) {
			return (LuaValue) value;
		} else if (value instanceof Boolean) {
			return LuaValue.valueOf((Boolean) value);
		} else if (value instanceof String) {
			return LuaValue.valueOf((String) value);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			// Integer, Short and Byte go in as ints; every other Number, such as Long or Double,
			// goes through doubleValue.
			return LuaValue.valueOf(((Number) value).intValue());
		} else if (value instanceof Number) {
			return LuaValue.valueOf(((Number) value).doubleValue());
		} else if (value instanceof Character) {
			return LuaValue.valueOf(value.toString());
		} else if (value instanceof CLEntity) {
			return toTable(state, (CLEntity) value);
		} else if (value instanceof Metatable) {
			return new LuaUserdata(value, state.elementMeta);
		} else if (value instanceof CLuaFunction) {
			// A CLuaFunction whose id was disposed, or was never registered in this state, becomes
			// nil.
			LuaValue function = state.function(((CLuaFunction) value).mFunctionIndex);
			return function == null ? LuaValue.NIL : function;
		} else if (value instanceof byte[]) {
			// The bytes are taken as they are, with no charset decoding.
			return LuaString.valueOf((byte[]) value);
		} else if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			// Elements land at 1..n and nested arrays are converted recursively; a null element
			// sets nil and leaves a hole.
			LuaTable table = new LuaTable(length, 0);
			for (int i = 0; i < length; i++) {
				table.set(i + 1, toLua(state, Array.get(value, i)));
			}
			return table;
		}
		return new LuaUserdata(value, state.objectMeta);
	}

	/**
	 * Copies the entries in order: an Integer key sets that slot, another key is set by its string
	 * form, and a null key takes the next free array slot, skipping taken ones; e.g. (2,"b"),
	 * (null,"x"), (null,"y") give t[1]="x", t[2]="b", t[3]="y".
	 */
	private static LuaTable toTable(State state, CLEntity entity) {
		int size = entity.getSize();
		LuaTable table = new LuaTable();
		int next = 1;
		for (int i = 0; i < size; i++) {
			Object[] kv = entity.getKV(i);
			LuaValue value = toLua(state, kv[1]);
			if (kv[0] == null) {
				while (!table.rawget(next).isnil()) {
					next++;
				}
				table.set(next++, value);
			} else if (kv[0] instanceof Integer) {
				table.set((Integer) kv[0], value);
			} else {
				table.set(String.valueOf(kv[0]), value);
			}
		}
		return table;
	}

	/*
	 * Lua to Java
	 */

	static Object toJava(State state, LuaValue value) {
		return toJava(state, value, null);
	}

	/**
	 * Converts by Lua type, with open holding the tables being copied so that a cycle ends; nil
	 * and threads become null, and a function is registered on each conversion, so meeting the
	 * same function twice gives it two ids.
	 */
	private static Object toJava(State state, LuaValue value, Map<LuaValue, Boolean> open) {
		switch (value.type()) {
		case LuaValue.TBOOLEAN:
			return value.toboolean();
		case LuaValue.TNUMBER:
			// A whole number stays whole in the text Java makes of it ("1", as Lua prints it)
			return value.isint() ? (Object) Integer.valueOf(value.toint())
					: (Object) Double.valueOf(value.todouble());
		case LuaValue.TSTRING:
			return value.tojstring();
		case LuaValue.TTABLE:
			return toEntity(state, (LuaTable) value, open);
		case LuaValue.TFUNCTION:
			return CLuaFunction.create(state.register(value));
		case LuaValue.TUSERDATA:
			// Gives back the Java object the userdata holds, e.g. a Metatable or an object from
			// addJavaInterface.
			return value.touserdata();
		default:
			return null;
		}
	}

	static CLEntity toEntity(State state, LuaTable table) {
		return toEntity(state, table, null);
	}

	/**
	 * The identity map is made on the outermost call; it compares table objects by identity,
	 * whatever __eq their metatable has.
	 */
	private static CLEntity toEntity(State state, LuaTable table, Map<LuaValue, Boolean> open) {
		if (open == null) {
			open = new IdentityHashMap<LuaValue, Boolean>();
		}
		CLEntity entity = new CLEntity();
		if (open.put(table, Boolean.TRUE) != null) {
			// A table inside itself: the inner copy stays empty
			return entity;
		}
		LuaValue key = LuaValue.NIL;
		while (true) {
			// Walks the table with next from nil until the key comes back nil, so entries follow
			// whatever order LuaJ's next gives.
			Varargs next = table.next(key);
			key = next.arg1();
			if (key.isnil()) {
				break;
			}
			Object value = toJava(state, next.arg(2), open);
			// Number keys with int values stay ints; every other key, including fractions and
			// booleans, uses its string form, so t[1.5] becomes "1.5".
			if (key.type() == LuaValue.TNUMBER && key.isint()) {
				entity.put(key.toint(), value);
			} else {
				entity.put(key.tojstring(), value);
			}
		}
		// The table is removed on the way out, so meeting it again in a sibling branch copies it
		// in full; only a real cycle gives an empty copy.
		open.remove(table);
		return entity;
	}

	/*
	 * Metatables of element objects and of other Java objects
	 */

	private static LuaTable elementMeta(final State state) {
		// Element userdata expose only the names in LuaBindings.ELEMENT_METHODS; any other key
		// reads as nil.
		LuaTable meta = new LuaTable();
		meta.set(LuaValue.INDEX, new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue element, LuaValue key) {
				Integer inject = LuaBindings.ELEMENT_METHODS.get(key.tojstring());
				if (inject == null) {
					return LuaValue.NIL;
				}
				// Builds a new function on each lookup, bound to the element's Java object, the
				// number ELEMENT_METHODS gave, and the userdata itself.
				return new JavaMethodFunction(state, element.touserdata().getClass(),
						key.tojstring(), inject, element.touserdata(), element);
			}
		});
		// Two handles are equal when they are the same object or are bound to the same non-null
		// DOM element, so separate wrappers of one node compare equal.
		meta.set(LuaValue.EQ, new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue a, LuaValue b) {
				Object x = a.touserdata();
				Object y = b.touserdata();
				if (x instanceof Metatable && y instanceof Metatable) {
					Element ex = ((Metatable) x).getElement();
					return LuaValue.valueOf(x == y || (ex != null && ex == ((Metatable) y).getElement()));
				}
				return LuaValue.valueOf(x == y);
			}
		});
		return meta;
	}

	private static LuaTable objectMeta(final State state) {
		LuaTable meta = new LuaTable();
		// Every key yields a callable, whether or not the Java object has that member; the name is
		// only resolved when the callable is called, by objectIndex.
		meta.set(LuaValue.INDEX, new TwoArgFunction() {
			@Override
			public LuaValue call(final LuaValue object, LuaValue key) {
				final String method = key.tojstring();
				return new VarArgFunction() {
					@Override
					public Varargs invoke(Varargs args) {
						return callObject(state, object, method, args);
					}
				};
			}
		});
		return meta;
	}

	/**
	 * obj.name(...) / obj:name(...) on a Java object: CLuaJava.objectIndex with the arguments put
	 * in reverse order, numbers as double.
	 */
	private static Varargs callObject(State state, LuaValue object, String name, Varargs args) {
		// obj:name(a) passes obj as its first argument and obj.name(a) does not; a first argument
		// raw-equal to the object is dropped, so both forms give the same Java arguments.
		int first = (args.narg() > 0 && args.arg1().raweq(object)) ? 2 : 1;
		CLuaJava javaArgs = new CLuaJava();
		// Arguments are put last to first, e.g. obj:f(1, "a") puts "a" and then 1.0.
		for (int i = args.narg(); i >= first; i--) {
			LuaValue arg = args.arg(i);
			switch (arg.type()) {
			case LuaValue.TBOOLEAN:
				javaArgs.put(arg.toboolean());
				break;
			case LuaValue.TNUMBER:
				// Here numbers always cross as double, unlike toJava, which gives Integer for
				// whole values.
				javaArgs.put(arg.todouble());
				break;
			case LuaValue.TSTRING:
				javaArgs.put(arg.tojstring());
				break;
			case LuaValue.TTABLE:
				javaArgs.put(toEntity(state, (LuaTable) arg));
				break;
			case LuaValue.TFUNCTION:
				javaArgs.put(CLuaFunction.create(state.register(arg)));
				break;
			default:
				javaArgs.put(toJava(state, arg));
				break;
			}
		}
		// The caller may be a coroutine thread while the owner waits in resume; admitting it lets
		// Java re-enter this state through enter() without waiting on the owner.
		boolean guest = state.gate.admitGuest();
		try {
			return toLua(state, CLuaJava.objectIndex(state.luaId, object.touserdata(), name, javaArgs));
		} catch (LuaError e) {
			// Lua errors pass through untouched; other runtime exceptions are logged and rethrown
			// as a LuaError that names the Java class and method, which a script can catch with
			// pcall.
			throw e;
		} catch (RuntimeException e) {
			Utils.printException(e);
			throw new LuaError(object.touserdata().getClass().getName() + "." + name + ": " + e);
		} finally {
			// Only the call that admitted the thread dismisses it, so a nested call on the same
			// guest leaves the outer admission in place.
			if (guest) {
				state.gate.dismissGuest();
			}
		}
	}

	/**
	 * One Lua state.
	 */
	static final class State {
		final Globals globals;
		final Gate gate = new Gate();
		/**
		 * The Lua index of the state (EMPLuaFactory slot), injected into library calls.
		 */
		volatile int luaId = -1;
		/**
		 * Both are set by openLib and stay null until it runs.
		 */
		LuaTable elementMeta = null;
		LuaTable objectMeta = null;
		/**
		 * Guarded by the State's monitor, because registration can come from coroutine threads as
		 * well as from the gate owner.
		 */
		private final Map<Integer, LuaValue> functions = new HashMap<Integer, LuaValue>();
		/**
		 * Only grows, so an id is never handed out again after it is disposed.
		 */
		private int lastFunctionId = 0;

		State(Globals globals) {
			this.globals = globals;
		}

		/**
		 * Registers a function: ids start at 1, nil gives 0.
		 */
		synchronized int register(LuaValue function) {
			if (function.isnil()) {
				return 0;
			}
			functions.put(++lastFunctionId, function);
			return lastFunctionId;
		}

		synchronized LuaValue function(int id) {
			return functions.get(id);
		}

		synchronized void dispose(int id) {
			functions.remove(id);
		}

		synchronized void disposeAll() {
			functions.clear();
		}
	}

	/**
	 * Serialises the calls into one state: re-entrant for its owner thread, and open to a
	 * coroutine thread of the running call while that thread is inside a Java call from Lua
	 * (the owner is then blocked in coroutine.resume, so waiting for it would deadlock).
	 */
	static final class Gate {
		/**
		 * The thread holding the gate, or null when the gate is free; holds counts its nested
		 * enters.
		 */
		private Thread owner = null;
		private int holds = 0;
		/**
		 * Threads let in by admitGuest; their enter only raises holds, so their exits must balance
		 * before the owner's last exit.
		 */
		private final Map<Thread, Boolean> guests = new HashMap<Thread, Boolean>();

		synchronized void enter() {
			Thread current = Thread.currentThread();
			if (owner == current || guests.containsKey(current)) {
				holds++;
				return;
			}
			boolean interrupted = false;
			// Waits until exit frees the gate; an interrupt is remembered rather than ending the
			// wait, so enter always returns holding the gate.
			while (owner != null) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			owner = current;
			holds = 1;
			// The interrupt status is set again once inside, so the caller still sees it.
			if (interrupted) {
				current.interrupt();
			}
		}

		synchronized void exit() {
			// Each exit pairs with one enter; the last one frees the gate and wakes every waiter,
			// and one of them then takes ownership.
			if (--holds == 0) {
				owner = null;
				notifyAll();
			}
		}

		/**
		 * Called on entering Java from Lua: a thread other than the owner running Lua of this
		 * state is a coroutine thread of the running call and is let in until dismissGuest.
		 * 
		 * @return whether the thread was admitted now (and so must be dismissed)
		 */
		synchronized boolean admitGuest() {
			Thread current = Thread.currentThread();
			// With no owner, the owner itself calling, or a guest already admitted, there is
			// nothing to admit, and false tells the caller not to dismiss.
			if (owner == null || owner == current || guests.containsKey(current)) {
				return false;
			}
			guests.put(current, Boolean.TRUE);
			return true;
		}

		synchronized void dismissGuest() {
			guests.remove(Thread.currentThread());
		}
	}
}
