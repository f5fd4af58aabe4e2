package com.bm.nfccitycard;

import android.nfc.tech.IsoDep;

import io.dcloud.application.DCloudApplication;

import com.taobao.weex.bridge.JSCallback;

public class HRBCSTApplication extends DCloudApplication {
    /** The page's callback that the NFC, payment and OCR screens answer (was WXApplication's). */
    public static JSCallback mJSCallback;
    /** The card that the NFC read screen tapped last, for the screens after it. */
    public static IsoDep isoDep;

    /**
     * Keep super.onCreate() so DCloudApplication still initializes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
