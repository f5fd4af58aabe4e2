/*
 * Weex module that runs Alipay account authorization for a page and returns the resulting
 * auth_code. demoAuth builds the authorization URL from the page's app_id, starts OpenAuthTask on
 * the instance's Activity with heb_city_cst, and hands the code to the page callback when the SDK
 * reports back.
 */
package com.bm.nfccitycard.modules;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.OpenAuthTask;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MYLoginModule extends WXModule {

    public static final String APPID = "";
    public static final String RSA_PRIVATE = "";
    public static final String RSA2_PRIVATE = "";
    public static final String PID = "";
    public static final String TARGET_ID = "";

    private static final int SDK_AUTH_FLAG = 2;

    @JSMethod(uiThread = true)
    public void demoAuth(JSONObject params,final JSCallback jsCallback){
        String appId = params.getString("app_id");
        final String infoStr = "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id="
                + appId+"&scope=auth_user&state=init";
        Map<String, String> map = new HashMap<>();
        // The URL is the only entry in the map given to the task.
        map.put("url", infoStr);
        // Held weakly, so a result that arrives after the Activity is gone is dropped; once the
        // reference has been cleared, the page callback is never invoked.
        final WeakReference<Context> ctxRef = new WeakReference<Context>(
                (Activity) mWXSDKInstance.getContext());
        // OpenAuthTask.BizType.AccountAuth 授权功能标识
        // boolean 需要重定向到授权页时为true，否则为false
        new OpenAuthTask((Activity) mWXSDKInstance.getContext()).execute("heb_city_cst",
                OpenAuthTask.BizType.AccountAuth, map, new OpenAuthTask.Callback() {
                    @Override
                    public void onResult(int resultStatus, String resultMemo, Bundle resultData) {
                        Context context = ctxRef.get();
                        if (context != null) {
                            // The formatted status, memo and bundle are only logged.
                            String result = String.format("结果码: %s\n结果信息: %s\n结果数据: %s", resultStatus, resultMemo,
                                    MYLoginModule.bundleToString(resultData));
                            Log.e("11111",result );
                            // Only auth_code is passed to the script; it is null when there is no
                            // bundle or the bundle lacks that key.
                            String authCode = resultData == null ? null : resultData.getString("auth_code");
                            jsCallback.invoke(authCode);
                        }
                    }
                }, true);
    }
    /**
     * Turns a bundle into key=>value lines for the log, or "null" when there is no bundle; for
     * example, keys a=1 and b=2 give "a=>1\nb=>2\n", in the key set's order.
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            sb.append(key).append("=>").append(bundle.get(key)).append("\n");
        }
        return sb.toString();
    }
}
