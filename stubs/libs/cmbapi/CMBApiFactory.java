/*
 * Stand-in for the CMB (招商银行 一网通) pay SDK's factory (a payment service, not rebuilt).
 */
package cmbapi;

import android.app.Activity;

public class CMBApiFactory {

    private static CMBApi api;

    public static CMBApi createCMBAPI(Activity activity, String appId) {
        api = new CMBApi(activity);
        return api;
    }

    public static void destroyCMBAPI() {
        api = null;
    }
}
