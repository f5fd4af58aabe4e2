/*
 * Hosts the card-recharge-order Weex page and registers it with NavigatorActivityManager. On every
 * resume except the first, it fires the global refreshAuthState event to the page.
 */
package com.bm.nfccitycard;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bm.nfccitycard.module.NavigatorActivityManager;
import com.aldatra.helper.card.impl.ScanBTCardHelper;
import com.aldatra.weex.card.CardUtil;
import com.aldatra.weex.views.JyAbsWxActivity;

import java.util.HashMap;

/**
 * Weex page for card-recharge orders. The Bluetooth card device behind HRBCSTApplication.bleBusiness
 * is closed on back and on destroy.
 */
public class NFCRechargeCardOrdWxActivity extends JyAbsWxActivity {

    private static final String mJSPath = "weex/js/cardRechargeCardOrd.js";

    /**
     * True until the first onResume, which directly follows onCreate, so the event is skipped on
     * the initial display and sent only when the page comes back to the front.
     */
    boolean isCreate = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //呈现weex页面
        super.onCreate(savedInstanceState, mJSPath, this);

        NavigatorActivityManager.addActivity("cardRechargeCardOrd",this);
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
        // Failures while closing the device are only logged, so finish() still runs; onDestroy
        // closes the device again through a new helper.
        try {
            ScanBTCardHelper scanBTCardHelper = new ScanBTCardHelper(HRBCSTApplication.bleBusiness);
            CardUtil cardUtil = new CardUtil(scanBTCardHelper);
            cardUtil.closeDevice();
        } catch (Exception e){
            e.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            ScanBTCardHelper scanBTCardHelper = new ScanBTCardHelper(HRBCSTApplication.bleBusiness);
            CardUtil cardUtil = new CardUtil(scanBTCardHelper);
            cardUtil.closeDevice();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
