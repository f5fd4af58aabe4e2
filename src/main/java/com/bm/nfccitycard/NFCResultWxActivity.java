/*
 * Hosts the NFC result Weex page and registers it with NavigatorActivityManager. When the page is
 * destroyed, it wraps HRBCSTApplication.bleBusiness in a ScanBTCardHelper and a CardUtil to close
 * the Bluetooth card device.
 */
package com.bm.nfccitycard;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bm.nfccitycard.module.NavigatorActivityManager;
import com.aldatra.helper.card.impl.ScanBTCardHelper;
import com.aldatra.weex.card.CardUtil;
import com.aldatra.weex.views.JyAbsWxActivity;

public class NFCResultWxActivity extends JyAbsWxActivity {

    private static final String mJSPath = "weex/js/nfcResult.js";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //呈现weex页面
        super.onCreate(savedInstanceState, mJSPath,this);

        NavigatorActivityManager.addActivity("NFCResultWxActivity",this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors from closing the device are logged and swallowed, so they cannot escape
        // onDestroy.
        try {
            ScanBTCardHelper scanBTCardHelper = new ScanBTCardHelper(HRBCSTApplication.bleBusiness);
            CardUtil cardUtil = new CardUtil(scanBTCardHelper);
            cardUtil.closeDevice();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
