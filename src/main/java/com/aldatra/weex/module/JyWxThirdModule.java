/*
 * Exposes an Alipay payment call to Weex scripts and answers through a script callback. aliPay
 * pulls orderInfo out of the JSON order string and runs the blocking PayTask.payV2 on a new
 * thread. That thread posts the result map to mHandler, which maps resultStatus to a success or
 * failure string. The callback waits in mCallback between the call and the handler, so the handler
 * answers whichever callback the latest aliPay call stored.
 */
package com.aldatra.weex.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.aldatra.weex.model.AliPayResult;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.Map;

/**
 *对接weex第三方接口
 */
public class JyWxThirdModule extends WXModule {

    /**
     * Set on every aliPay call, even one that fails at once, and read later by mHandler when the
     * payment result arrives.
     */
    private JSCallback mCallback;
    /**
     * 支付宝支付业务
     */
    public static final String PAY_SUCCESS = "支付成功";
    public static final String PAY_FAILURE = "支付失败";
    public final static String ORDERINFO = "orderInfo";

    /**
     * Sent straight back, with no payment attempted, when orderStr is empty or holds no non-empty
     * orderInfo.
     */
    protected final static String MSG_FAILED = "WX_FAILED";
    private static final int ALI_PAY_FLAG = 1;

    @JSMethod
    public void aliPay(String orderStr, JSCallback callback) {
        mCallback = callback;
        if (TextUtils.isEmpty(orderStr)) {
            if (callback != null)
                callback.invoke(MSG_FAILED);
            return;
        }
        // orderStr must be JSON object text, and an absent orderInfo key counts as empty.
        JSONObject jsonObject = JSON.parseObject(orderStr);
        final String orderInfo = jsonObject.getString(ORDERINFO);
        if (!TextUtils.isEmpty(orderInfo)) {
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // The Weex instance context must be an Activity, or this cast throws on the
                    // payment thread.
                    Activity activity = (Activity) mWXSDKInstance.getContext();
                    PayTask alipay = new PayTask(activity);
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Log.i("msp", result.toString());
                    Message msg = new Message();
                    msg.what = ALI_PAY_FLAG;
                    msg.obj = result;
                    // payV2 blocks until the payment ends, which is why it runs on its own thread;
                    // the result map then goes through mHandler to reach the callback.
                    mHandler.sendMessage(msg);

                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } else {
            if (callback != null)
                callback.invoke(MSG_FAILED);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == ALI_PAY_FLAG) {
                AliPayResult aliPayResult = new AliPayResult((Map<String, String>) msg.obj);
                String result = aliPayResult.getResult();
                System.out.println("支付结果-->" + result);
                String resultStatus = aliPayResult.getResultStatus();
                // 调用方可能未传回调
                if (mCallback == null)
                    return;
                // Only status 9000 counts as success; any other value, including null, reports
                // PAY_FAILURE.
                if (TextUtils.equals(resultStatus, "9000")) {//支付成功
                    mCallback.invoke(PAY_SUCCESS);
                } else {//支付失败
                    // 判断resultStatus 为非"9000"则代表可能支付失败
                    mCallback.invoke(PAY_FAILURE);
                }
            }
        }
    };
}
