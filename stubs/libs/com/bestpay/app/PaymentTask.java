/*
 * Stand-in for the BestPay (翼支付) SDK's payment task (a payment service, not rebuilt). The
 * BestPay cashier answers the calling activity with RESULT_CANCELED (unpaid), unless a test sets
 * resultCode to RESULT_OK.
 */
package com.bestpay.app;

import android.app.Activity;

import standin.OtherApp;

public class PaymentTask {

    public static int resultCode = Activity.RESULT_CANCELED;

    private final Activity activity;

    public PaymentTask(Activity activity) {
        this.activity = activity;
    }

    public void pay(String orderInfo) {
        OtherApp.answer(activity, 1, resultCode, null);
    }
}
