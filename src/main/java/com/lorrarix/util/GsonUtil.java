/*
 * Converts objects to JSON and back with one shared Gson instance; the readers log parse errors
 * and return null rather than throwing.
 */
package com.lorrarix.util;

import com.google.gson.Gson;

/**
 * JSON through Gson. The fromJson forms return null for null or unparsable input.
 */
public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            LogUtil.e("GsonUtil", "fromJson: " + json, e);
            return null;
        }
    }

    public static <T> T fromJson(byte[] data, Class<T> clazz) {
        // The bytes are decoded with the platform default charset before parsing.
        return data == null ? null : fromJson(new String(data), clazz);
    }
}
