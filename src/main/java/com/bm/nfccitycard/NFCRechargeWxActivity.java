/*
 * Hosts the card-recharge Weex page, registers it with NavigatorActivityManager, and fires the
 * global refreshAuthState event to the page on every resume except the first, which directly
 * follows onCreate.
 */
package com.bm.nfccitycard;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bm.nfccitycard.module.NavigatorActivityManager;
import com.aldatra.weex.views.JyAbsWxActivity;

import java.util.HashMap;

public class NFCRechargeWxActivity extends JyAbsWxActivity {

    private static final String mJSPath = "weex/js/cardRecharge.js";

    /**
     * Cleared at the end of the first onResume, so only later resumes send the event.
     */
    boolean isCreate = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //呈现weex页面
        super.onCreate(savedInstanceState, mJSPath, this);

        NavigatorActivityManager.addActivity("cardRecharge",this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!isCreate) {
            mWXSDKInstance.fireGlobalEventCallback("refreshAuthState", new HashMap<String, Object>());
        }
        isCreate = false;
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes the page without calling the base handler.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
