/*
 * Launches the payment activities by putting order data into intent extras. It keeps the result
 * callback in a static field, which PreBestPayActivity and UPPayActivity read when a payment
 * returns.
 */
package com.aldatra.jyhebthridpay;

import android.app.Activity;
import android.content.Intent;

import com.aldatra.jyhebthridpay.inter.BestPayCallback;

public class ThirdPayBuilder {
    /**
     * The field is static, so every builder shares one callback, and each setCallbackListener call
     * replaces the last one.
     */
    public static BestPayCallback bestPayCallback;

    /**
     * 设置回调
     *
     * @param callbackListener
     */
    public ThirdPayBuilder setCallbackListener(BestPayCallback callbackListener) {
        ThirdPayBuilder.bestPayCallback = callbackListener;
        return this;
    }

    /**
     * 翼支付调用
     */
    public void startActivity(Activity activity, Class clazz, String orderInfo) {
        // clazz should be an activity that reads the orderInfo extra, as PreBestPayActivity and
        // UPPayActivity do.
        Intent intent = new Intent(activity, clazz);
        intent.putExtra("orderInfo", orderInfo);
        activity.startActivity(intent);
    }

    /**
     * 工商银行调用
     *
     * @param activity
     * @param clazz
     * @param tranData
     * @param merSignMsg 签名
     * @param merCert
     */
    public void startActivity(Activity activity, Class clazz, String tranData, String merSignMsg, String merCert) {
        // These keys match the extras that PreICBCPayActivity reads.
        Intent intent = new Intent(activity, clazz);
        intent.putExtra("trandata", tranData);
        intent.putExtra("mersignmsg", merSignMsg);
        intent.putExtra("mercert", merCert);
        activity.startActivity(intent);
    }
}
