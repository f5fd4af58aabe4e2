package com.bm.nfccitycard;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bm.nfccitycard.standin.Backend;

import org.robolectric.Robolectric;

/** Fills in and taps a screen's views as its user would; gives the backend stand-in a known user. */
public class Screens {

	/** Opens the screen and waits until the backend's replies to its first requests have reached it. */
	public static <T extends Activity> T open(Class<T> screen) throws InterruptedException {
		return open(screen, null);
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
		T activity = (intent == null ? Robolectric.buildActivity(screen) : Robolectric.buildActivity(screen, intent)).setup().get();
		Servers.awaitReplies();
		return activity;
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** Taps the view and waits until the backend's replies have reached the screen. */
	public static void tap(Activity screen, int id) throws InterruptedException {
		screen.findViewById(id).performClick();
		Servers.awaitReplies();
	}

	/** A user the backend already knows, with a login password. */
	public static Backend.User seed(Backend backend, String mobileno, String nickname, String password) {
		Backend.User user = new Backend.User();
		user.customerno = backend.nextCustomerNo();
		user.mobileno = mobileno;
		user.nickname = nickname;
		user.password = password;
		backend.users.add(user);
		return user;
	}
}
