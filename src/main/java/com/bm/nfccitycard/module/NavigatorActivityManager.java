/*
 * Keeps a static map from page name to Activity, so pages opened by the navigator can later be
 * finished by name or all at once. All state is static, and the map is created lazily on the first
 * addActivity; newInstance returns a single instance that holds no state of its own.
 */
package com.bm.nfccitycard.module;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class NavigatorActivityManager {

    private static NavigatorActivityManager mInstance;
    // navigator中的activity集合
    private static Map<String, Activity> mActivityMap;

    public static NavigatorActivityManager newInstance() {
        synchronized (NavigatorActivityManager.class) {
            if (mInstance == null) {
                mInstance = new NavigatorActivityManager();
            }
            return mInstance;
        }

    }

    public static void addActivity(String pageName, Activity activity) {
        if (mActivityMap == null) {
            mActivityMap = new HashMap<String, Activity>();
        }
        // A second activity under the same pageName replaces the first, which can then no longer
        // be finished through this map.
        mActivityMap.put(pageName, activity);
    }

    /**
     * Finishes the activity but does not remove its entry, so the map keeps the reference until
     * clearActivity runs.
     */
    public static void finishActivity(String pageName) {
        if (mActivityMap == null) {
            return;
        }
        Activity activity = mActivityMap.get(pageName);
        if (activity != null) {
            activity.finish();
        }
    }

    public static void clearActivity() {
        if (mActivityMap != null) {
            for (String key : mActivityMap.keySet()) {
                Activity activity = mActivityMap.get(key);
                if (activity != null) {
                    activity.finish();
                }
            }
            mActivityMap.clear();
        }
    }
}
