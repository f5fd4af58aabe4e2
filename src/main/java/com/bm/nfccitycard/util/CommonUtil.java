/*
 * Two helpers: the installed version name, or an empty string if the package lookup fails, and
 * Double.parseDouble, which throws on non-numeric text.
 */
package com.bm.nfccitycard.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name, and numbers read from text.
 */
public class CommonUtil {

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static double getNumber(String text) {
		return Double.parseDouble(text);
	}
}
