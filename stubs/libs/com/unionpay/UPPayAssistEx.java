/*
 * Stand-in for the UnionPay payment SDK (a payment service, not rebuilt). The UnionPay app
 * answers the calling activity with the extra "pay_result": "cancel", unless a test sets
 * payResult ("success", "fail").
 */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import standin.OtherApp;

public class UPPayAssistEx {

    public static String payResult = "cancel";

    public static void startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        // Unlike the SDK, opens nothing and answers payResult at once.
        OtherApp.answer(context, 10, Activity.RESULT_OK, new Intent().putExtra("pay_result", payResult));
    }
}
