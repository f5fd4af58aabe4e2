/*
 * Stand-in for the ICBC pay SDK's factory (a payment service, not rebuilt): hands out the
 * stand-in ICBCAPI.
 */
package com.icbc.icbcfactory;

import android.app.Activity;

import com.icbc.paysdk.ICBCAPI;

public class ICBCPAPIFactory {

    public String getVersion() {
        return "stand-in";
    }

    public ICBCAPI createICBCAPI(Activity activity) {
        return new ICBCAPI();
    }

    public void releaseICBCAPI(Activity activity) {
    }
}
