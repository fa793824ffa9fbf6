/*
 * Wraps an org.json JSONObject that is filled by chained put calls or parsed from text or bytes,
 * and read back by getVal as a requested class. Parsing, put and getVal catch their own errors.
 * Text that is not a JSON object is logged and replaced by an empty object, and null bytes parse
 * as "{}". A failed put is logged and skipped, and a failed read returns the default. toString and
 * toBytes give the serialized form.
 */
package com.lorrarix.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object built with chained puts, or read from text or bytes, with typed reads.
 */
public class JSONBuilder {
    private JSONObject json;

    public JSONBuilder() {
        json = new JSONObject();
    }

    public JSONBuilder(String s) {
        try {
            json = new JSONObject(s);
        } catch (Exception e) {
            LogUtil.e("JSONBuilder", "not a JSON object: " + s);
            json = new JSONObject();
        }
    }

    public JSONBuilder(byte[] data) {
        this(data == null ? "{}" : new String(data));
    }

    /**
     * Arrays (String[] and other object arrays) are put as JSON arrays.
     */
    public JSONBuilder put(String key, Object value) {
        try {
            // An Object[] (String[] included) becomes a JSONArray of its elements; primitive
            // arrays such as int[] are not Object[] and are put unchanged.
            if (value instanceof Object[]) {
                JSONArray array = new JSONArray();
                for (Object o : (Object[]) value) {
                    array.put(o);
                }
                value = array;
            }
            json.put(key, value);
        } catch (Exception e) {
            LogUtil.e("JSONBuilder", "put " + key, e);
        }
        return this;
    }

    public <T> T getVal(String key, Class<T> clazz) {
        return getVal(key, clazz, null);
    }

    /**
     * Reads key as clazz (boxed or primitive class: int.class and Integer.class read alike);
     * def when the key is absent or of another type.
     */
    @SuppressWarnings("unchecked")
    public <T> T getVal(String key, Class<T> clazz, T def) {
        if (!json.has(key) || json.isNull(key)) {
            return def;
        }
        try {
            Object value;
            if (clazz == String.class) {
                value = json.getString(key);
            } else if (clazz == Integer.class || clazz == int.class) {
                value = json.getInt(key);
            } else if (clazz == Long.class || clazz == long.class) {
                value = json.getLong(key);
            } else if (clazz == Double.class || clazz == double.class) {
                value = json.getDouble(key);
            } else if (clazz == Float.class || clazz == float.class) {
                // The double is narrowed to a float, so 3.14159265 reads as 3.1415927f.
                value = (float) json.getDouble(key);
            } else if (clazz == Boolean.class || clazz == boolean.class) {
                value = json.getBoolean(key);
            } else if (clazz == JSONArray.class) {
                value = json.getJSONArray(key);
            } else if (clazz == JSONObject.class) {
                value = json.getJSONObject(key);
            } else {
                // Other classes are cast from the stored object; a mismatch throws
                // ClassCastException, and the catch returns def.
                value = clazz.cast(json.get(key));
            }
            return (T) value;
        } catch (Exception e) {
            return def;
        }
    }

    public byte[] toBytes() {
        return toString().getBytes();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
