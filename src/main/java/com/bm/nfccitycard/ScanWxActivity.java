/*
 * Shows the bus QR code page from a bundled Weex script and keeps it readable: the screen stays on
 * at full brightness, and FLAG_SECURE blocks screenshots and screen recording of the window. A
 * receiver registered in onCreate and unregistered in onDestroy lets "change.status.color"
 * broadcasts switch the status bar colour. Each onResume asks the page to refresh through a global
 * event.
 */
package com.bm.nfccitycard;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;

import com.aldatra.weex.views.JyAbsWxActivity;

import java.util.HashMap;
import java.util.Map;

public class ScanWxActivity extends JyAbsWxActivity {
    private static final String mJSPath = "weex/js/busQRCode.js";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, mJSPath, this);

        //设置屏幕常亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
//禁止截屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
//设置屏幕亮度最亮
        Window mWindow = getWindow();

        WindowManager.LayoutParams mParam = mWindow.getAttributes();

        // 1.0f is the top of the window brightness range, overriding the system brightness while
        // this window is shown.
        mParam.screenBrightness = 1.0f;

        mWindow.setAttributes(mParam);

        IntentFilter filter = new IntentFilter();
        filter.addAction("change.status.color");

        changeBroadcastReceiver = new ChangeBroadcastReceiver();
        registerReceiver(changeBroadcastReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Map<String, Object> mDatas = new HashMap<String, Object>();
        // Fired on every resume, including the first, with an empty payload. The script decides
        // what refreshing means.
        mWXSDKInstance.fireGlobalEventCallback("busCodeRefreshData", mDatas);

    }

    ChangeBroadcastReceiver changeBroadcastReceiver;

    class ChangeBroadcastReceiver extends BroadcastReceiver {
        @TargetApi(21)
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String toWhite = intent.getStringExtra("toWhite");
                // A "toWhite" extra of "1" makes the status bar white, and any other value gives
                // colorPrimaryDark. Any exception is caught and printed, leaving the colour as it
                // was.
                getWindow().setStatusBarColor(toWhite.equals("1") ? Color.WHITE : getResources().getColor(R.color.colorPrimaryDark));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(changeBroadcastReceiver);
    }
}
