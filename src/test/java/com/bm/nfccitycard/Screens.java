/*
 * Test helpers that act on Robolectric screens the way a user would and then call
 * Servers.awaitReplies, so each step returns only after the backend's answers to the requests it
 * caused have been delivered. seed adds a known user to a Backend.
 */
package com.bm.nfccitycard;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.nfccitycard.standin.Backend;
import com.ldd.pullview.AbPullToRefreshView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Fills in and taps a screen's views as its user would; gives the backend stand-in a known user. */
public class Screens {

	/** Opens the screen and waits until the backend's replies to its first requests have reached it. */
	public static <T extends Activity> T open(Class<T> screen) throws InterruptedException {
		return open(screen, null);
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
		// A null intent builds the screen with its default intent. setup runs the screen through
		// create, start and resume before the pending requests are counted.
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

	/** Scrolls the pull-to-refresh list to its end, pulls it up as a finger does and waits for the replies. */
	public static void pullUp(AbPullToRefreshView pull) throws InterruptedException {
		// The list is taken as the second child of the pull view, so a layout with a different
		// child order makes this cast fail.
		ListView list = (ListView) pull.getChildAt(1);
		// Selecting the last row puts the list at its end before the drag, and idling lets the
		// list lay out first.
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper();
		// A down event at y 200 followed by a move to y 0 is a 200-pixel upward drag, fed to the
		// intercept method as a finger's events would be.
		pull.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 200, 0));
		pull.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
		Servers.awaitReplies();
	}

	/** A user the backend already knows, with a login password. */
	public static Backend.User seed(Backend backend, String mobileno, String nickname, String password) {
		Backend.User user = new Backend.User();
		// Each seeded user takes the backend's next customer number.
		user.customerno = backend.nextCustomerNo();
		user.mobileno = mobileno;
		user.nickname = nickname;
		user.password = password;
		backend.users.add(user);
		return user;
	}
}
