/*
 * Stand-in for the Alipay SDK's payment task (a payment service, not rebuilt). payV2 answers as
 * the Alipay app does when the user leaves the cashier unpaid (resultStatus 6001), unless a test
 * sets resultStatus (e.g. "9000", paid) and result.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public static String resultStatus = "6001";

    public static String result = "";

    public PayTask(Activity activity) {
    }

    /**
     * Returns at once on any thread; the Alipay SDK's payV2 blocks while its cashier is open.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", resultStatus);
        answer.put("result", result);
        answer.put("memo", "9000".equals(resultStatus) ? "" : "用户中途取消");
        return answer;
    }
}
