/*
 * Stand-in for the Cloudwalk face-check SDK. Its licence (the app's authCode) is checked by the
 * vendor's code, which is not here: the stand-in cannot check a licence, so it refuses every one.
 */
package cn.cloudwalk;

import android.content.Context;

public class CloudwalkSDK {
    /** cwInit's answer for a licence that was not accepted (0 would mean accepted). */
    public static final int LICENCE_REFUSED = -1;

    public int cwInit(Context context, String licence) {
        return LICENCE_REFUSED;
    }
}
