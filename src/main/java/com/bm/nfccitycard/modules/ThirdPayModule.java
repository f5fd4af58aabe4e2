/*
 * Weex module that launches payment and authorization flows from JavaScript and routes each
 * outcome back through one shared static callback. Every pay method first stores its callback in
 * globalCallback, then starts a payment activity or SDK call. Results return either through a
 * BestPayCallback listener set on a ThirdPayBuilder or through onActivityResult, and both invoke
 * whatever callback is stored at that moment. Because the field is static and overwritten on each
 * call, only the most recently started flow gets its result. setFlag and isInstalledCMB act
 * immediately and never touch the shared callback.
 */
package com.bm.nfccitycard.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldatra.jyhebthridpay.PreBestPayActivity;
import com.aldatra.jyhebthridpay.PreICBCPayActivity;
import com.aldatra.jyhebthridpay.ThirdPayBuilder;
import com.aldatra.jyhebthridpay.inter.BestPayCallback;
import com.aldatra.jyhebthridpay.pbPay.CmbUtil;
import com.aldatra.jyhebthridpay.pbPay.PbAppPayActivity;
import com.out.UPAuthStart;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.unionpay.UPPayAssistEx;

import java.util.HashMap;
import java.util.List;

public class ThirdPayModule extends WXModule {

    private String startType = "";

    /**
     * Written by icbcPay, bestPay, upPay, upNonSecretSign and cmbPay, and read when a result
     * arrives, so it must be set before the flow starts.
     */
    public static JSCallback globalCallback;

    public static final String PAY_SUCCESS = "支付成功";

    public static final String PAY_FAILURE = "支付失败";

    @JSMethod
    public void icbcPay(final String params, final JSCallback callback) {
        // Empty or null params end the call at once with "WX_FAILED", and the shared callback is
        // left unchanged.
        if (TextUtils.isEmpty(params)) {
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
            return;
        }
        globalCallback = callback;
        // The three values are read from the keys trandata, mersignmsg and mercert and passed in
        // that order to the ICBC pre-pay activity; a missing key yields null.
        JSONObject paramObj = JSON.parseObject(params);
        String ICBCData = paramObj.getString("trandata");
        String ICBCSignMsg = paramObj.getString("mersignmsg");
        String merCert = paramObj.getString("mercert");

        ThirdPayBuilder builder = new ThirdPayBuilder();
        builder.setCallbackListener(new BestPayCallback() {
            @Override
            public void bestPayCallback(String result) {
                globalCallback.invoke(result);
            }
        });
        builder.startActivity((Activity) mWXSDKInstance.getContext(), PreICBCPayActivity.class, ICBCData, ICBCSignMsg, merCert);
    }

    @JSMethod
    public void bestPay(final String params, final JSCallback callback) {
        if (TextUtils.isEmpty(params)) {
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
            return;
        }
        globalCallback = callback;
        JSONObject paramObj = JSON.parseObject(params);
        String orderInfo = paramObj.getString("orderInfo");
        ThirdPayBuilder builder = new ThirdPayBuilder();
        builder.setCallbackListener(new BestPayCallback() {
            @Override
            public void bestPayCallback(String result) {
                globalCallback.invoke(result);
            }
        });
        builder.startActivity((Activity) mWXSDKInstance.getContext(), PreBestPayActivity.class, orderInfo);
    }

    @JSMethod
    public void upPay(final String params, final JSCallback callback) {
        // Unlike the other pay methods, upPay reports "UP_FAILED" for empty params.
        if (TextUtils.isEmpty(params)) {
            if (callback != null) {
                callback.invoke("UP_FAILED");
            }
            return;
        }
        globalCallback = callback;
        JSONObject paramObj = JSON.parseObject(params);
        String tn = paramObj.getString("tn");
        String mode = paramObj.getString("mode");
        // A missing or empty mode defaults to "00" before the transaction number tn is handed to
        // UPPayAssistEx.startPay; the outcome comes back through onActivityResult.
        if (TextUtils.isEmpty(mode)) {
            mode = "00";
        }
        UPPayAssistEx.startPay(mWXSDKInstance.getContext(), null, null, tn, mode);
    }

    @JSMethod
    public void upNonSecretSign(final String params, final JSCallback callback) {
        globalCallback = callback;
        JSONObject paramObj = JSONObject.parseObject(params);
        String appId = paramObj.getString("appid");
        String code = paramObj.getString("scope");
        String planId = paramObj.getString("planid");
        // The result of this authorization arrives through onActivityResult, where
        // UPAuthStart.UPAuthActivityResult is checked first.
        UPAuthStart.nonSecertSigning(mWXSDKInstance.getContext(), appId, code, planId);
    }

    /**
     * 原生返回H5，结果通知
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no result Intent, the JavaScript callback is never invoked.
        if (data == null) {
            return;
        }

        // An authorization result takes precedence: when it is non-null, the map is delivered and
        // pay_result on the same Intent is never examined.
        HashMap<String, String> authResult = UPAuthStart.UPAuthActivityResult(data);
        if (authResult != null) {
            if (globalCallback != null) {
                globalCallback.invoke(authResult);
            }
            return;
        }

        String result = data.getStringExtra("pay_result");
        if (result == null) {
            return;
        }
        // Case-insensitive mapping: success becomes PAY_SUCCESS, fail or cancel become
        // PAY_FAILURE, and any other value becomes an empty string, so JavaScript receives one of
        // three strings.
        if (result.equalsIgnoreCase("success")) {
            result = PAY_SUCCESS;
        } else if (result.equalsIgnoreCase("fail") || result.equalsIgnoreCase("cancel")) {
            result = PAY_FAILURE;
        } else {
            result = "";
        }
        Log.e("1111111111", "onActivityResult: " + result);
        if (globalCallback != null) {
            globalCallback.invoke(result);
        }
    }

    /**
     * Scans every installed package for an exact package-name match, and returns false if the list
     * is null or the name is absent.
     */
    public static boolean isApplicationAvilible(Context mContext, String appPackageName) {
        final PackageManager packageManager = mContext.getPackageManager();// 获取packagemanager
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        // 判断已安装程序中是否有目标程序的包名，有TRUE，没有FALSE
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                if (appPackageName.equals(packageInfos.get(i).packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @JSMethod
    public void setFlag(String flag) {
        // Only "1" (in any case) adds FLAG_SECURE, which keeps the window's content out of
        // screenshots and non-secure displays; nothing here ever clears it.
        if (!TextUtils.isEmpty(flag) && flag.equalsIgnoreCase("1")) {
            ((Activity) mWXSDKInstance.getContext()).getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @JSMethod
    public void cmbPay(final String params, final JSCallback callback) {
        if (TextUtils.isEmpty(params)) {
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
            return;
        }
        globalCallback = callback;
        ThirdPayBuilder builder = new ThirdPayBuilder();
        builder.setCallbackListener(new BestPayCallback() {
            @Override
            public void bestPayCallback(String result) {
                globalCallback.invoke(result);
            }
        });
        // The raw params string is passed through unparsed, unlike the other pay methods.
        builder.startActivity((Activity) mWXSDKInstance.getContext(), PbAppPayActivity.class, params);
    }

    @JSMethod
    public void isInstalledCMB(final String params, final JSCallback callback) {
        // Answers before returning with CmbUtil.CheckCmbAPP's result for the hosting Activity,
        // without using the shared callback.
        callback.invoke(CmbUtil.CheckCmbAPP((Activity) mWXSDKInstance.getContext(), "12306"));
    }
}
