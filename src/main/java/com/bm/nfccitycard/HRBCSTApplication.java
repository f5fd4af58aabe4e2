package com.bm.nfccitycard;

import io.dcloud.application.DCloudApplication;

public class HRBCSTApplication extends DCloudApplication {

    /**
     * This adds no work of its own. Keep super.onCreate() so DCloudApplication still initializes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
