/*
 * Lets script code call Java methods by name through reflection. Arguments are pushed one at a
 * time with put. objectIndex reverses them with toArray and has findMethod pick the first public
 * method whose name and argument types fit, converting Double arguments to the parameter's numeric
 * type, before invoking it. A static list of registered class names decides whether the method
 * name is used as given or prefixed with "emp".
 */
package com.zalnolia.emp.lua.java;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class CLuaJava {

	private ArrayList args = null;
	/**
	 * Shared by all instances; names are only ever added, never removed.
	 */
	private static ArrayList javaClassNames = new ArrayList();

	public CLuaJava() {
		args = new ArrayList();
	}

	public void put(boolean arg) {
		// Primitives are boxed, so booleans arrive as Boolean and numbers as Double, which are the
		// two cases findMethod treats specially.
		args.add(arg);
	}

	public void put(double arg) {
		args.add(arg);
	}

	public void put(String arg) {
		args.add(arg);
	}

	public void put(Object arg) {
		args.add(arg);
	}

	public void put(CLuaFunction arg) {
		args.add(arg);
	}

	public void put(CLEntity arg) {
		args.add(arg);
	}

	public int size() {
		return args == null ? 0 : args.size();
	}

	public Object get(int index) {
		return args.get(index);
	}

	// 参数按压入的相反顺序返回
	public Object[] toArray() {
		int len = args.size();
		Object[] os = new Object[len];
		// With pushes a, b, c the result is [c, b, a].
		len = len - 1;
		for (int i = 0; i <= len; i++) {
			os[i] = args.get(len - i);
		}
		return os;
	}

	public static void addJavaObject(Object obj) {
		String name = obj.getClass().getName();
		if (!javaClassNames.contains(name)) {
			javaClassNames.add(name);
		}
	}

	public static Object objectIndex(int i, Object obj, String key,
			CLuaJava args) {
		Class c = null;
		// A Class argument selects that class and its static methods; anything else uses its
		// runtime class and calls on the instance.
		if (obj instanceof Class) {
			c = (Class) obj;
		} else {
			c = obj.getClass();
		}
		String name = c.getName();
		// 未登记的类只能调用带"emp"前缀的方法
		if (!javaClassNames.contains(name)) {
			// For key "show" the lookup becomes "empshow".
			key = "emp" + key;
		}

		Object[] os = args.toArray();

		// findMethod rewrites matched entries of os in place with converted numbers, so the array
		// passed to invoke carries the parameter types.
		Method method = findMethod(c, key, os);

		if (method != null) {
			if (Modifier.isPublic(method.getModifiers())) {
				method.setAccessible(true);
			}
			Object object = null;
			// Failures in argument checking or inside the call are logged, and null is returned,
			// the same as for a void method.
			try {
				if (Modifier.isStatic(method.getModifiers())) {
					object = method.invoke(null, os);
				} else {
					object = method.invoke(obj, os);
				}
			} catch (IllegalArgumentException e) {
				Utils.printException(e);
			} catch (IllegalAccessException e) {
				Utils.printException(e);
			} catch (InvocationTargetException e) {
				Utils.printException(e);
			}
			return object;
		} else {
			// When no method fits, an alert is shown through the renderer selected by i, and null
			// is returned.
			EMPRender.get(i).errorAlert(
					"未找到 " + obj.getClass().getName() + "." + key + "()方法!");
		}

		return null;
	}

	// 按名称和参数查找公共方法，Double参数会被就地转换为目标数值类型
	private static Method findMethod(Class c, String name, Object[] args) {
		Method result = null;
		int len = args.length;
		// getMethods lists public methods including inherited ones in no guaranteed order, so when
		// several overloads fit, which one wins is not fixed.
		Method[] methods = c.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name)) {
				Class[] parameterTypes = methods[i].getParameterTypes();
				if (parameterTypes.length == len) {
					boolean isMethodMath = true;
					Object[] converted = (Object[]) args.clone();
					for (int j = 0; j < len; j++) {
						Class class1 = parameterTypes[j];
						Object obj1 = args[j];
						// A Boolean fits a boolean parameter or any type Boolean can be assigned
						// to, such as Object.
						if (obj1 instanceof Boolean) {
							isMethodMath = (boolean.class == class1 || class1
									.isAssignableFrom(Boolean.class));
						} else if (obj1 instanceof Double) {
							// Converting happens while matching into a copy, which reaches args
							// only when this overload matches.
							converted[j] = convertNumber((Double) obj1, class1);
							isMethodMath = (converted[j] != null);
						} else if (obj1 == null ? !class1.isPrimitive() : class1
								.isAssignableFrom(obj1.getClass())) {

						} else {
							// Reached for a null given to a primitive parameter, or a value that
							// is not an instance of the parameter type, for example an Integer for
							// an int parameter.
							isMethodMath = false;
						}
						if (!isMethodMath) {
							break;
						}
					}
					if (isMethodMath) {
						System.arraycopy(converted, 0, args, 0, len);
						result = methods[i];
						break;
					}
				}
			}
		}
		return result;
	}

	private static Number convertNumber(Double doubleNum, Class clazz) {
		// Primitive targets cover int, long, float, double, byte and short; char and boolean give
		// null, which rejects that overload. Narrowing truncates, so 3.7 to int gives 3.
		if (clazz.isPrimitive()) {
			if (clazz == int.class) {
				return new Integer(doubleNum.intValue());
			} else if (clazz == long.class) {
				return new Long(doubleNum.longValue());
			} else if (clazz == float.class) {
				return new Float(doubleNum.floatValue());
			} else if (clazz == double.class) {
				return doubleNum;
			} else if (clazz == byte.class) {
				return new Byte(doubleNum.byteValue());
			} else if (clazz == short.class) {
				return new Short(doubleNum.shortValue());
			}
		} else if (clazz.isAssignableFrom(Number.class)
				|| Number.class.isAssignableFrom(clazz)) {
			// Checked in this order: for a parameter typed Number or Object, Integer is
			// assignable, so 2.5 arrives as Integer 2.
			if (clazz.isAssignableFrom(Integer.class)) {
				return new Integer(doubleNum.intValue());
			} else if (clazz.isAssignableFrom(Long.class)) {
				return new Long(doubleNum.longValue());
			} else if (clazz.isAssignableFrom(Float.class)) {
				return new Float(doubleNum.floatValue());
			} else if (clazz.isAssignableFrom(Double.class)) {
				return doubleNum;
			} else if (clazz.isAssignableFrom(Byte.class)) {
				return new Byte(doubleNum.byteValue());
			} else if (clazz.isAssignableFrom(Short.class)) {
				return new Short(doubleNum.shortValue());
			}
		}

		// Null also comes back for Number subclasses outside the six boxed types, such as
		// BigDecimal.
		return null;
	}

}
