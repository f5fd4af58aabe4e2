/*
 * Stand-in for the Alipay SDK's authorisation task (a sign-in service, not rebuilt). The Alipay
 * app answers on the main thread with no result data (not authorised), unless a test sets
 * resultStatus, memo and resultData (e.g. a bundle with "auth_code").
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class OpenAuthTask {

    public enum BizType {
        AccountAuth
    }

    public interface Callback {
        void onResult(int resultStatus, String memo, Bundle resultData);
    }

    public static int resultStatus = -1;

    public static String memo = "用户取消";

    public static Bundle resultData;

    public OpenAuthTask(Activity activity) {
    }

    /**
     * Scheme, params and redirect are ignored and nothing opens, whereas the Alipay SDK starts the
     * Alipay app for this.
     */
    public void execute(String scheme, BizType bizType, Map<String, String> params, final Callback callback, boolean redirect) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultStatus, memo, resultData);
            }
        });
    }
}
