/*
 * A process-wide singleton keeps the open activities on a Stack in the order they were added, so
 * the last one is the current screen. Lookups and finishes match on the exact runtime class. The
 * finishing loops iterate over a copy of the stack, so removing items during the loop cannot throw
 * ConcurrentModificationException. exitApp finishes everything and then kills the process.
 */
package com.bm.corelibs;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Keeps the open activities (BaseActivity adds and removes itself) so that screens can finish
 * one class, all of them, or the whole app.
 */
public class AppManager {

	private static AppManager instance;
	private final Stack<Activity> activities = new Stack<Activity>();

	/**
	 * synchronized so that two threads making the first call concurrently still create only one
	 * instance.
	 */
	public static synchronized AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** The activity on top of the stack, or null when none is open. */
	public Activity currentActivity() {
		return activities.isEmpty() ? null : activities.lastElement();
	}

	public Activity getActivity(Class<?> cls) {
		for (Activity activity : activities) {
			// equals on the class means a subclass of cls does not match, and the earliest-added
			// match is returned.
			if (activity.getClass().equals(cls)) {
				return activity;
			}
		}
		return null;
	}

	public void finishActivity(Class<?> cls) {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (activity.getClass().equals(cls)) {
				activities.remove(activity);
				activity.finish();
			}
		}
	}

	public void finishAllActivity() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

	public void finishAllActivities() {
		finishAllActivity();
	}

	public void exitApp() {
		finishAllActivity();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
