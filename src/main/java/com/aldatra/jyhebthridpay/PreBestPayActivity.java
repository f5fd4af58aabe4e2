/*
 * Passes the order string from ThirdPayBuilder to the BestPay PaymentTask. It reports the outcome
 * through the static ThirdPayBuilder.bestPayCallback and then closes.
 */
package com.aldatra.jyhebthridpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bestpay.app.PaymentTask;

public class PreBestPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String orderInfo = getIntent().getStringExtra("orderInfo");
        PaymentTask paymentTask = new PaymentTask(this);
        paymentTask.pay(orderInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK counts as success. A cancel or any other code is reported with the
        // failure string.
        if (resultCode == Activity.RESULT_OK) {//翼支付成功
            if (ThirdPayBuilder.bestPayCallback != null) {
                ThirdPayBuilder.bestPayCallback.bestPayCallback("支付成功");
            }
        } else {
            if (ThirdPayBuilder.bestPayCallback != null) {
                ThirdPayBuilder.bestPayCallback.bestPayCallback("支付失败");
            }
        }
        // The activity finishes whether or not a callback is registered.
        finish();
    }
}
