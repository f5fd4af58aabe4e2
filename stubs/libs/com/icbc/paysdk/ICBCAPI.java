/*
 * Stand-in for the ICBC pay SDK's API (a payment service, not rebuilt). sendReq keeps the request
 * for the ICBC app; when the ICBC app returns to the merchant's result screen, handleIntent gives
 * that screen the ICBC app's answer: unpaid, unless a test sets tranCode to "1" (paid), or the
 * SDK's error when a test sets err.
 */
package com.icbc.paysdk;

import android.app.Activity;
import android.content.Intent;

import com.icbc.paysdk.model.PayReq;
import com.icbc.paysdk.model.PayResp;
import com.icbc.paysdk.model.ReqErr;

public class ICBCAPI {

    public static String tranCode = "0";

    public static String tranMsg = "未支付";

    public static PayReq lastReq;

    public static ReqErr err;

    public void sendReq(Activity activity, PayReq req) {
        lastReq = req;
    }

    public void handleIntent(Intent intent, IPayEventHandler handler) {
        if (err != null) {
            handler.onErr(err);
            return;
        }
        handler.onResp(new PayResp(tranCode, tranMsg, null));
    }
}
