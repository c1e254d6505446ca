/*
 * Converts between Gson JSON trees and CLEntity tables in both directions. toEntity walks a
 * JsonElement recursively: arrays become a CLEntity filled with null keys, objects become a keyed
 * CLEntity, and primitives become Boolean, String or Number, with putValue picking the typed put.
 * toJson walks a CLEntity with its reset and next cursor. It writes string-keyed entries straight
 * away and holds the other entries in a list, then decides at the end whether the text is a JSON
 * array or a JSON object.
 */
package com.zalnolia.emp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.lua.java.CLObjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonConverter {
    /**
     * JSON null falls through to return null, and so would any primitive that is not boolean,
     * string or number. Passing a null element throws NullPointerException at isJsonArray.
     */
    public static Object toEntity(JsonElement json) {
        if (json.isJsonArray()) {
            CLEntity arr = new CLEntity();
            for (JsonElement _json : ((JsonArray) json)) {
                // Each array element is put with a null key; what key it ends up under is decided
                // by CLEntity.put.
                putValue(arr, null, toEntity(_json));
            }

            return arr;
        } else if (json.isJsonObject()) {
            CLEntity map = new CLEntity();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                putValue(map, e.getKey(), toEntity(e.getValue()));
            }
            return map;
        } else if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = (JsonPrimitive) json;
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isString()) {
                return primitive.getAsString();
            } else if (primitive.isNumber()) {
                return primitive.getAsNumber();
            }
        }

        return null;
    }

    /**
     * Chooses the CLEntity.put overload from the runtime type. Anything that is not a String,
     * CLEntity or Number, including a null value, takes the Boolean branch.
     */
    private static void putValue(CLEntity table, String key, Object value) {
        if (value instanceof String) {
            table.put(key, (String) value);
        } else if (value instanceof CLEntity) {
            table.put(key, (CLEntity) value);
        } else if (value instanceof Number) {
            table.put(key, (Number) value);
        } else {
            table.put(key, (Boolean) value);
        }
    }

    /**
     * Returns an empty string for a null table. Otherwise it calls reset and then next until
     * false, which moves the table's own cursor. Nested tables are written by recursion.
     */
    public static String toJson(CLEntity table) {
        StringBuffer bfSB = new StringBuffer();
        if (table != null) {
            bfSB.append("{");
            // isArr starts true and turns false as soon as any string key appears, so only a table
            // with no string keys becomes a JSON array.
            boolean isArr = true;
            List<Object> objects = null;
            table.reset();
            while (table.next()) {
                boolean isArrObj = true;
                int index = table.getIndex();
                String key = null;
                // A result of -1 from getIntKey is what marks an entry as string-keyed. Any other
                // value sends the entry to the objects list instead of writing it now.
                if (table.getIntKey(index) == -1) {
                    key = table.getKey(index);
                }

                if (key != null) {
                    isArr = false;
                    isArrObj = false;
                    bfSB.append("\"").append(key).append("\":");
                } else {
                    if (objects == null) {
                        objects = new ArrayList<Object>();
                    }
                }
                Object object = table.getObjectValue(index);
                // Type codes handled: 0 nil, written as an empty string; 1 boolean; 12 integer; 11
                // float; 10 double; 4 string; 5 nested table. Any other code writes no value.
                switch (CLObjectType.getType(object)) {
                    case 0: // nil
                        if (!isArrObj) {
                            bfSB.append("\"\"");
                        } else {
                            objects.add("\"\"");
                        }
                        break;
                    case 1: // boolean
                        if (!isArrObj) {
                            bfSB.append(object);
                        } else {
                            objects.add(object);
                        }
                        break;
                    case 12: // integer
                        if (!isArrObj) {
                            bfSB.append(CLObjectType.toInteger(object));
                        } else {
                            objects.add(CLObjectType.toInteger(object));
                        }
                        break;
                    case 11: { // float
                        float value = CLObjectType.toFloat(object);
                        if (!isArrObj) {
                            // A whole float is written without a fraction: 3.0f gives 3, while
                            // 2.5f gives 2.5.
                            if ((int) value == value) {
                                bfSB.append((int) value);
                            } else {
                                bfSB.append(value);
                            }
                        } else {
                            if ((int) value == value) {
                                objects.add((int) value);
                            } else {
                                objects.add(value);
                            }
                        }
                    }
                        break;
                    case 10: { // double
                        double value = CLObjectType.toDouble(object);
                        if (!isArrObj) {
                            // The same rule applies to doubles, limited by the int cast. 7.0 gives
                            // 7, but 3.0E10 overflows int, fails the comparison and is written as
                            // 3.0E10.
                            if ((int) value == value) {
                                bfSB.append((int) value);
                            } else {
                                bfSB.append(value);
                            }
                        } else {
                            if ((int) value == value) {
                                objects.add((int) value);
                            } else {
                                objects.add(value);
                            }
                        }
                    }
                        break;
                    case 4: // string
                        if (!isArrObj) {
                            // JsonPrimitive.toString quotes and escapes the string, so a"b is
                            // written as "a\"b".
                            bfSB.append(new JsonPrimitive((String) object));
                        } else {
                            objects.add(new JsonPrimitive((String) object).toString());
                        }
                        break;
                    case 5: // table
                        if (!isArrObj) {
                            bfSB.append(toJson((CLEntity) object));
                        } else {
                            objects.add(toJson((CLEntity) object));
                        }
                        break;
                    default:
                        break;
                }

                // Only string-keyed entries get their comma here; entries held in the list get
                // theirs when the list is written out below.
                if (!isArrObj) {
                    bfSB.append(",");
                }
            }

            // Entries from the list are written after all keyed ones. For a table with no string
            // keys, the opening brace is swapped for a bracket, so values 1 and 2 give [1,2]. In a
            // mixed table they are keyed by list position from 1, so a:true plus one entry 5 gives
            // {"a":true,"1":5}.
            if (objects != null) {
                if (isArr) {
                    bfSB.replace(0, 1, "[");
                    for (int i = 0, length = objects.size(); i < length; i++) {
                        Object object = objects.get(i);
                        bfSB.append(object).append(",");
                    }
                } else {
                    int length = objects.size();
                    for (int i = 0; i < length; i++) {
                        Object object = objects.get(i);
                        bfSB.append("\"").append(i + 1).append("\":").append(object).append(",");
                    }
                }
            } else {
                // With nothing in the list, the output is always an object, so an empty table
                // gives {}.
                isArr = false;
            }
            if (objects != null) {
                objects.clear();
                objects = null;
            }
            // Removes the one trailing comma left by the last entry before the text is closed.
            if (bfSB.toString().endsWith(",")) {
                bfSB.deleteCharAt(bfSB.length() - 1);
            }
            if (isArr) {
                bfSB.append("]");
            } else {
                bfSB.append("}");
            }
        }

        return bfSB.toString();
    }
}
