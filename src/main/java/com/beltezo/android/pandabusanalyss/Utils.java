/*
 * Supplies device and app facts: the version name comes from CommonUtil, and the IMEI is read from
 * TelephonyManager only after the READ_PHONE_STATE permission check.
 */
package com.beltezo.android.pandabusanalyss;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.bm.nfccitycard.util.CommonUtil;

public class Utils {

    public static String getAppVersion(Context context) {
        return CommonUtil.getVersionName(context);
    }

    /** The phone's IMEI, or null without the READ_PHONE_STATE permission. */
    public static String getPhoneIMEI(Context context) {
        // Checking first returns null instead of letting getDeviceId throw a SecurityException
        // when the permission is missing.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
}
