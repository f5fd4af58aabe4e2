/*
 * Starts a UnionPay payment with the transaction number passed as orderInfo. It maps the returned
 * pay_result to a message and passes that message to ThirdPayBuilder.bestPayCallback.
 */
package com.aldatra.jyhebthridpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unionpay.UPPayAssistEx;

public class UPPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);

        String orderInfo = getIntent().getStringExtra("orderInfo");
        UPPayAssistEx.startPay(this, null, null, orderInfo, "00");
        Log.e("11111", "云闪付支付tn: " + orderInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without result data this closes without calling the callback.
        if (data == null) {
            finish();
            return;
        }

        // Matching ignores case. A pay_result other than success, fail or cancel leaves msg empty,
        // and the empty string is still sent to the callback.
        String msg = "";
        String str = data.getExtras().getString("pay_result");
        if (str.equalsIgnoreCase("success")) {
            msg = "云闪付支付成功";
        } else if (str.equalsIgnoreCase("fail")) {
            msg = "云闪付支付失败！";
        } else if (str.equalsIgnoreCase("cancel")) {
            msg = "用户取消了云闪付支付";
        }
        Log.e("1111111111", "onActivityResult: " + msg);
        //结果回调
        if (ThirdPayBuilder.bestPayCallback != null) {
            ThirdPayBuilder.bestPayCallback.bestPayCallback(msg);
        }
        finish();
    }
}
