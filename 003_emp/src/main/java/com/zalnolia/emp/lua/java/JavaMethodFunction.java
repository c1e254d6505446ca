/*
 * invoke is the whole call path. It drops the self argument, asks choose for the best-scoring
 * overload among those candidates() found and cached, turns the Lua arguments into Java values
 * with convert, and runs the method between state.gate.admitGuest and dismissGuest. The method's
 * result goes back through LuaBridge.toLua. Every failure, from no matching overload to an
 * exception inside the Java method, reaches Lua as a LuaError.
 */
package com.zalnolia.emp.lua.java;

import com.zalnolia.emp.tool.Utils;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Lua function calling the public Java methods of one name: the static ones of a class (library
 * functions) or the instance ones of an object (element and object methods). The self of a colon
 * call (the library table or the object) is dropped, the state's Lua index goes into the
 * parameter injectAt (-1: none), and the overload is chosen by arity and Lua types.
 * 
 * Arguments by Java parameter type: int (and the other numbers) take a number, or a function,
 * which is registered and passed as its callback id (nil gives 0); String a string or number;
 * byte[] a string; boolean a boolean; CLEntity a table; an array type a table 1..n (empty: empty
 * array); CLuaFunction a function; other types a userdata holding a matching object (an element
 * holds its LuaMetatable); Object any value. Methods are looked up on the first call, so a class
 * is initialised only when one of its methods really runs.
 */
final class JavaMethodFunction extends VarArgFunction {

	/**
	 * Shared by every instance and state: class, then method name (with "#static" appended for
	 * static lookups), to the public methods of that name; concurrent maps so lookups from several
	 * threads do not corrupt it.
	 */
	private static final Map<Class<?>, Map<String, Method[]>> candidates =
			new ConcurrentHashMap<Class<?>, Map<String, Method[]>>();

	private final LuaBridge.State state;
	private final Class<?> type;
	private final String methodName;
	private final int injectAt;
	private final Object target;
	/**
	 * The library table or the object's userdata; an argument list whose first value is raw-equal
	 * to it is treated as a colon call.
	 */
	private final LuaValue self;

	JavaMethodFunction(LuaBridge.State state, Class<?> type, String methodName, int injectAt,
			Object target, LuaValue self) {
		this.state = state;
		this.type = type;
		this.methodName = methodName;
		this.injectAt = injectAt;
		this.target = target;
		this.self = self;
		// LibFunction's name field, which luaj uses when it prints this function.
		this.name = methodName;
	}

	@Override
	public Varargs invoke(Varargs args) {
		// Example: obj:play(1) passes (obj, 1), so first is 2 and luaArgs is {1}; obj.play(1)
		// passes (1) and keeps it. A dot call that happens to pass self first loses it too.
		int first = (self != null && args.narg() > 0 && args.arg1().raweq(self)) ? 2 : 1;
		LuaValue[] luaArgs = new LuaValue[Math.max(0, args.narg() - first + 1)];
		for (int i = 0; i < luaArgs.length; i++) {
			luaArgs[i] = args.arg(first + i);
		}
		Method method = choose(luaArgs);
		if (method == null) {
			throw new LuaError("bad arguments to " + describe());
		}
		// dismissGuest runs in the finally only when admitGuest returned true, so each admission
		// is paired with exactly one dismissal even when the call throws.
		boolean guest = state.gate.admitGuest();
		try {
			Object result = method.invoke(target, convert(method.getParameterTypes(), luaArgs));
			// A void method returns no Lua values at all rather than a converted null.
			if (method.getReturnType() == void.class) {
				return LuaValue.NONE;
			}
			return LuaBridge.toLua(state, result);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// A LuaError thrown on the Java side passes through unchanged so its message is kept.
			if (cause instanceof LuaError) {
				throw (LuaError) cause;
			}
			Utils.printException(cause);
			throw new LuaError(describe() + ": " + cause);
		} catch (IllegalAccessException e) {
			throw new LuaError(describe() + ": " + e);
		} catch (LuaError e) {
			throw e;
		} catch (RuntimeException e) {
			// an argument that does not convert, e.g. a table element of the wrong type
			throw new LuaError("bad arguments to " + describe() + ": " + e);
		} catch (LinkageError e) {
			// e.g. a class whose static initialiser failed
			Utils.printException(e);
			throw new LuaError(describe() + ": " + e);
		} finally {
			if (guest) {
				state.gate.dismissGuest();
			}
		}
	}

	private String describe() {
		return type.getSimpleName() + "." + methodName;
	}

	/**
	 * Sums the per-argument scores of each overload, rejects one with any 0, then subtracts 10 per
	 * surplus Lua argument or 2 per missing one. With (5, "x"), f(int, String) scores 3 + 3 = 6,
	 * while f(String) scores 2 for the number and loses 10 for the extra string, giving -8, so
	 * f(int, String) wins. The result is null when nothing fits.
	 */
	private Method choose(LuaValue[] luaArgs) {
		Method best = null;
		int bestScore = Integer.MIN_VALUE;
		for (Method method : candidates()) {
			Class<?>[] params = method.getParameterTypes();
			// The injected slot must exist and be int, or the overload cannot take the Lua index
			// and is skipped; slots is then one less than the Java parameter count.
			if (injectAt >= 0 && (injectAt >= params.length || params[injectAt] != int.class)) {
				continue;
			}
			int slots = params.length - (injectAt >= 0 ? 1 : 0);
			int score = 0;
			int arg = 0;
			for (int i = 0; i < params.length && score >= 0; i++) {
				if (i == injectAt) {
					continue;
				}
				// Lua arguments that run out are read as nil, which fits every type with score 1.
				int match = score(arg < luaArgs.length ? luaArgs[arg] : LuaValue.NIL, params[i]);
				// A 0 sets the score to -1, which also ends the loop early.
				score = match == 0 ? -1 : score + match;
				arg++;
			}
			if (score < 0) {
				continue;
			}
			// Prefer the overload taking exactly the given arguments
			score -= luaArgs.length > slots ? 10 * (luaArgs.length - slots) : 2 * (slots - luaArgs.length);
			// Strictly greater, so on a tie the overload met first in getMethods order stays.
			if (score > bestScore) {
				best = method;
				bestScore = score;
			}
		}
		return best;
	}

	private Method[] candidates() {
		// A null target means static functions; the "#static" key keeps them apart from instance
		// methods of the same name.
		boolean isStatic = target == null;
		Map<String, Method[]> byName = candidates.get(type);
		if (byName == null) {
			byName = new ConcurrentHashMap<String, Method[]>();
			// Two threads may both miss here; a lost race only means the lists are built again.
			candidates.put(type, byName);
		}
		String key = isStatic ? methodName + "#static" : methodName;
		Method[] methods = byName.get(key);
		if (methods == null) {
			List<Method> list = new ArrayList<Method>();
			// getMethods gives public methods only, inherited ones included.
			for (Method method : type.getMethods()) {
				if (method.getName().equals(methodName)
						&& Modifier.isStatic(method.getModifiers()) == isStatic) {
					list.add(method);
				}
			}
			methods = list.toArray(new Method[list.size()]);
			byName.put(key, methods);
		}
		return methods;
	}

	/**
	 * How well a Lua value fits a Java parameter type: 0 not at all, 1 to 3 better.
	 */
	private static int score(LuaValue value, Class<?> param) {
		// Missing and nil values fit any parameter weakly, with score 1, so a shorter call can
		// still match.
		int luaType = value.type();
		if (luaType == LuaValue.TNIL || luaType == LuaValue.TNONE) {
			return 1;
		}
		if (isNumber(param)) {
			if (luaType == LuaValue.TNUMBER
					|| (luaType == LuaValue.TFUNCTION && (param == int.class || param == Integer.class))) {
				return 3;
			}
			// A numeric string such as "12" or a boolean fits only weakly (1); "abc" does not fit
			// (0).
			return (luaType == LuaValue.TBOOLEAN || (luaType == LuaValue.TSTRING && !value.tonumber().isnil()))
					? 1 : 0;
		}
		if (param == boolean.class || param == Boolean.class) {
			return luaType == LuaValue.TBOOLEAN ? 3 : (luaType == LuaValue.TNUMBER ? 1 : 0);
		}
		if (param == String.class) {
			if (luaType == LuaValue.TSTRING) {
				// Valid UTF-8 leans to String and other bytes to byte[], so a String/byte[]
				// overload pair picks by content.
				return ((LuaString) value).isValidUtf8() ? 3 : 2;
			}
			return luaType == LuaValue.TNUMBER ? 2 : (luaType == LuaValue.TBOOLEAN ? 1 : 0);
		}
		if (param == byte[].class) {
			if (luaType == LuaValue.TSTRING) {
				return ((LuaString) value).isValidUtf8() ? 2 : 3;
			}
			return 0;
		}
		if (param == CLEntity.class || param.isArray()) {
			return luaType == LuaValue.TTABLE ? 3 : 0;
		}
		if (param == CLuaFunction.class) {
			return luaType == LuaValue.TFUNCTION ? 3 : 0;
		}
		// The userdata's Java object must be an instance of the parameter type.
		if (luaType == LuaValue.TUSERDATA) {
			return param.isInstance(value.touserdata()) ? 3 : 0;
		}
		return param == Object.class ? 2 : 0;
	}

	private Object[] convert(Class<?>[] params, LuaValue[] luaArgs) {
		Object[] javaArgs = new Object[params.length];
		int arg = 0;
		for (int i = 0; i < params.length; i++) {
			if (i == injectAt) {
				// The injected slot takes the state's Lua index and uses no Lua argument.
				javaArgs[i] = state.luaId;
			} else {
				javaArgs[i] = convert(state, arg < luaArgs.length ? luaArgs[arg] : LuaValue.NIL, params[i]);
				arg++;
			}
		}
		return javaArgs;
	}

	private static Object convert(LuaBridge.State state, LuaValue value, Class<?> param) {
		int luaType = value.type();
		boolean nil = luaType == LuaValue.TNIL || luaType == LuaValue.TNONE;
		if (isNumber(param)) {
			// nil gives null for boxed types; for primitives it falls through to 0.
			if (nil && !param.isPrimitive()) {
				return null;
			}
			double number;
			if (luaType == LuaValue.TFUNCTION) {
				// A function becomes the id that register returns, then is narrowed like any other
				// number.
				number = state.register(value);
			} else if (luaType == LuaValue.TBOOLEAN) {
				number = value.toboolean() ? 1 : 0;
			} else if (nil) {
				number = 0;
			} else {
				number = value.tonumber().todouble();
			}
			return toNumber(number, param);
		}
		if (param == boolean.class || param == Boolean.class) {
			if (nil) {
				return param.isPrimitive() ? Boolean.FALSE : null;
			}
			// Numbers read as true when non-zero; other values follow Lua truth, where only false
			// is false once nil is handled above.
			return luaType == LuaValue.TNUMBER ? value.todouble() != 0 : value.toboolean();
		}
		if (nil) {
			return null;
		}
		if (param == String.class) {
			return value.tojstring();
		}
		if (param == byte[].class) {
			LuaString string = value.checkstring();
			byte[] bytes = new byte[string.rawlen()];
			// Copies the raw bytes of the Lua string, with no character decoding.
			string.copyInto(0, bytes, 0, bytes.length);
			return bytes;
		}
		if (param == CLEntity.class) {
			return LuaBridge.toEntity(state, (LuaTable) value);
		}
		if (param.isArray()) {
			LuaTable table = (LuaTable) value;
			// rawlen is the table's border, so keys 1..n are read; a nil at one of them converts
			// like a nil argument, e.g. 0 in an int[].
			int length = table.rawlen();
			Class<?> component = param.getComponentType();
			Object array = Array.newInstance(component, length);
			for (int i = 0; i < length; i++) {
				Array.set(array, i, convert(state, table.get(i + 1), component));
			}
			return array;
		}
		if (param == CLuaFunction.class) {
			return CLuaFunction.create(state.register(value));
		}
		return LuaBridge.toJava(state, value);
	}

	private static boolean isNumber(Class<?> type) {
		return type == int.class || type == long.class || type == double.class || type == float.class
				|| type == short.class || type == byte.class || type == Integer.class
				|| type == Long.class || type == Double.class || type == Float.class
				|| type == Short.class || type == Byte.class;
	}

	private static Object toNumber(double number, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			// Casts truncate toward zero, so 3.7 gives 3 and -3.7 gives -3, and values past int's
			// range saturate at the limit. short and byte go through int and wrap, so 300 as a
			// byte is 44.
			return (int) number;
		} else if (type == long.class || type == Long.class) {
			return (long) number;
		} else if (type == float.class || type == Float.class) {
			return (float) number;
		} else if (type == short.class || type == Short.class) {
			return (short) number;
		} else if (type == byte.class || type == Byte.class) {
			return (byte) number;
		}
		// Double parameters take the double unchanged.
		return number;
	}
}
