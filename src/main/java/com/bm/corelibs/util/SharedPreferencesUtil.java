/*
 * Wraps one private SharedPreferences file chosen at construction; getValue, putValue and put are
 * aliases of getString and putString. Every write uses commit, which writes to disk synchronously
 * and blocks the calling thread until it finishes.
 */
package com.bm.corelibs.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in one SharedPreferences file. A missing key reads as "".
 */
public class SharedPreferencesUtil {

	private final SharedPreferences prefs;

	public SharedPreferencesUtil(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		// Because the default is "", a stored empty string and a missing key read the same.
		return prefs.getString(key, "");
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String getValue(String key) {
		return getString(key);
	}

	public void putValue(String key, String value) {
		putString(key, value);
	}

	public void put(String key, String value) {
		putString(key, value);
	}

	public void remove(String key) {
		prefs.edit().remove(key).commit();
	}

	public void clear() {
		prefs.edit().clear().commit();
	}
}
