/*
 * Toasts use the application context of the top activity in AppManager, so callers need no
 * Context. show(text) and showToast(text) both default to the short duration.
 */
package com.bm.corelibs.util;

import android.app.Activity;
import android.widget.Toast;

import com.bm.corelibs.AppManager;

/**
 * Shows a toast on the screen on top of AppManager's stack; without an open screen it does
 * nothing. Any duration other than Toast.LENGTH_SHORT shows it long.
 */
public class ToastUtil {

	public static void show(String text) {
		show(text, Toast.LENGTH_SHORT);
	}

	public static void show(String text, int duration) {
		Activity activity = AppManager.getInstance().currentActivity();
		if (activity != null) {
			// Toast accepts only its two constants, so any other value, such as 3000, is mapped to
			// LENGTH_LONG.
			Toast.makeText(activity.getApplicationContext(), text,
					duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
		}
	}

	public static void showToast(String text) {
		show(text);
	}
}
