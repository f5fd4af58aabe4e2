/*
 * Stores each phone number's gesture pattern under its own key ("pattern_" plus the number) in the
 * lock_pattern preferences, and one login flag for all numbers, saved as the text "true" or
 * "false".
 */
package com.bm.nfccitycard.util;

import android.content.Context;

import com.bm.corelibs.util.SharedPreferencesUtil;

/**
 * The gesture-lock pattern of each phone number, and whether the lock has been passed.
 */
public class LockPatternUtils {

	/**
	 * A new wrapper per call; every method reads and writes the same named file.
	 */
	private static SharedPreferencesUtil prefs(Context context) {
		return new SharedPreferencesUtil(context, "lock_pattern");
	}

	public static String getLockPattern(Context context, String phone) {
		return prefs(context).getString("pattern_" + phone);
	}

	public static void saveLockPattern(Context context, String phone, String pattern) {
		prefs(context).putString("pattern_" + phone, pattern);
	}

	public static void setLogin(Context context, boolean login) {
		prefs(context).putString("login", String.valueOf(login));
	}
}
