package com.bm.nfccitycard;

import android.app.Activity;
import android.widget.TextView;

import com.bm.nfccitycard.standin.Backend;

/** Fills in and taps a screen's views as its user would; gives the backend stand-in a known user. */
public class Screens {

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
