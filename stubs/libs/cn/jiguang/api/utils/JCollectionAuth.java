/*
 * Stand-in for the Jiguang core's privacy consent: the SDK works only once the app says that the
 * user agreed. Apps built before this consent existed never call it, so it starts granted.
 */
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    private static boolean auth = true;

    public static void setAuth(Context context, boolean granted) {
        auth = granted;
    }

    public static boolean isAuth() {
        return auth;
    }
}
