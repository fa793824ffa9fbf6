/*
 * Reads and writes typed values in the app's single private SharedPreferences file, so every key
 * shares one namespace across all callers. Writes go through apply(), which updates the in-memory
 * values at once and saves to disk in the background, so a read right after a write already sees
 * the new value. getRemoteString instead reads a preference file that belongs to another installed
 * package.
 */
package com.lorrarix.aipal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrarix.aipal.App;

public class SPUtil {
	/**
	 * Name of the preference file that every local get and put method opens.
	 */
	private static final String SP_FILE_NAME = "AIPal";

	public static final String KEY_AUTOPLAY = "AutoPlay";
	public static final String KEY_QRCODE_DATA = "QRCode";

	/**
	 * 存储String类型
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void putString(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(SP_FILE_NAME,
		    Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * 存入boolean类型k-v
	 * @param context 上下文
	 * @param key
	 * @param value
	 */
	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * 存入int类型k-v
	 *
	 * @param context 上下文
	 * @param key
	 * @param value
	 */
	public static void putInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public static int getInt(Context context, String key, int defValues) {
		// Returns defValues when the key is absent. A value stored under the same key with a
		// different type makes SharedPreferences throw ClassCastException.
		SharedPreferences sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getInt(key, defValues);
	}

	/**
	 * 获取String类型参数
	 *
	 * @param context
	 * @param key
	 * @param defValues 默认值
	 * @return
	 */
	public static String getString(Context context, String key, String defValues) {
		SharedPreferences sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, defValues);
	}

	/**
	 * 获取boolean参数
	 *
	 * @param context 上下文
	 * @param key
	 * @param defValues 默认值
	 * @return
	 */
	public static boolean getBoolean(Context context, String key, boolean defValues) {
		SharedPreferences sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(key, defValues);
	}

	/**
	 * 获取sp对象
	 *
	 * @param context 上下文
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getRemoteString(String key, String defValue) {
		try {
			// Opens another package's context and reads that package's shared preference file. Any
			// exception, such as the package not being installed, is logged and yields defValue.
			Context context = App.getInstance().createPackageContext("com.lorrarix.smartadapter", Context.CONTEXT_IGNORE_SECURITY);
			SharedPreferences sp = context.getSharedPreferences("sp_txz_pub", Context.MODE_WORLD_READABLE);
			return sp.getString(key, defValue);
		} catch (Exception e) {
			LogUtil.e("getRemoteString error");
			return defValue;
		}
	}

	public static long getLong(Context context, String key, long defValue) {
		SharedPreferences sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getLong(key, defValue);
	}

	/**
	 * Like the other writers, this uses apply(), so the disk write happens in the background.
	 */
	public static void putLong(Context context, String key, long value) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putLong(key, value);
		editor.apply();
	}
}
