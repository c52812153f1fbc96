package com.ixtavan.sp2;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * Reads and writes the app's preferences, all in one file.
 */
public class SharedPrefHelper {

	private static final String PREF_NAME = "nexttv_prefs";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void set(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).apply();
	}

	public static void set(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * The array is stored as its JSON text.
	 */
	public static void set(Context context, String key, JSONArray value) {
		set(context, key, value.toString());
	}

	/**
	 * Null when the key was never set.
	 */
	public static String getString(Context context, String key) {
		return getPrefs(context).getString(key, null);
	}

	public static boolean getBoolean(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}
}
