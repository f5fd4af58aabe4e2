/*
 * Starts payment and login flows from the Weex page by launching Activities or the WeChat SDK, and
 * hands the JSCallback to shared static fields so the flow's later result can be reported. Every
 * method except canWeChatLogin answers an empty params string with WX_FAILED and returns. ccbPay,
 * ccbPayCancelAuth and weChatLogin all store into HRBCSTApplication.mJSCallback, so starting one
 * flow while another is pending replaces the earlier callback.
 */
package com.bm.nfccitycard.module;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldatra.jyhebthridpay.PreBestPayActivity;
import com.aldatra.jyhebthridpay.ThirdPayBuilder;
import com.aldatra.jyhebthridpay.inter.BestPayCallback;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.PreICBCPayActivity;
import com.bm.nfccitycard.activity1.PayOrderActivity;
import com.aldatra.weex.module.JyWxThirdModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.HashMap;
import java.util.Map;

public class ThirdPayModule extends JyWxThirdModule {
    /**
     * 工行支付参数
     */
    private static final String TRANDATA = "trandata";
    private static final String MERSIGNMSG = "mersignmsg";
    private static final String MERCERT = "mercert";

    @JSMethod
    public void icbcPay(String paramStr, final JSCallback callback) {
        if (TextUtils.isEmpty(paramStr)) {
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
            return;
        }

        // The callback is stored in a static field of com.bm.nfccitycard.modules.ThirdPayModule,
        // not this class. The same three keys are used both to read params and to name the intent
        // extras.
        com.bm.nfccitycard.modules.ThirdPayModule.globalCallback = callback;

        JSONObject paramsJo = JSON.parseObject(paramStr);
        String trandata = paramsJo.getString(TRANDATA);
        String mersignmsg = paramsJo.getString(MERSIGNMSG);
        String mercert = paramsJo.getString(MERCERT);

        Intent intent = new Intent(mWXSDKInstance.getContext(), PreICBCPayActivity.class);
        intent.putExtra(TRANDATA, trandata);
        intent.putExtra(MERSIGNMSG, mersignmsg);
        intent.putExtra(MERCERT, mercert);

        mWXSDKInstance.getContext().startActivity(intent);
    }

    @JSMethod
    public void bestPay(String paramStr, final JSCallback callback) {
        if (TextUtils.isEmpty(paramStr)) {
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
            return;
        }

        // The listener is registered before the Activity starts so the result can be forwarded;
        // the message string reaches the page unchanged.
        new ThirdPayBuilder().setCallbackListener(new BestPayCallback() {
            @Override
            public void bestPayCallback(String message) {
                callback.invoke(message);
            }
        });

        JSONObject paramsJo = JSON.parseObject(paramStr);
        String orderInfo = paramsJo.getString("orderInfo");

        Intent intent = new Intent(mWXSDKInstance.getContext(), PreBestPayActivity.class);
        intent.putExtra("orderInfo", orderInfo);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    @JSMethod
    public void ccbPayCancelAuth(String paramStr, final JSCallback callback) {
        if (TextUtils.isEmpty(paramStr)) {
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
            return;
        }

        HRBCSTApplication.mJSCallback = callback;

        JSONObject paramsJo = JSON.parseObject(paramStr);
        String authId = paramsJo.getString("authId");
        // ccbPay and ccbPayCancelAuth start the same PayOrderActivity and differ only in the
        // action string set on the intent. The params key authId is sent as the extra authid.
        Intent intent = new Intent(mWXSDKInstance.getContext(), PayOrderActivity.class).setAction("取消授权");
        intent.putExtra("authid", authId);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    @JSMethod
    public void ccbPay(String paramStr, final JSCallback callback) {
        if (TextUtils.isEmpty(paramStr)) {
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
            return;
        }

        HRBCSTApplication.mJSCallback = callback;

        JSONObject paramsJo = JSON.parseObject(paramStr);
        String authId = paramsJo.getString("authId");
        Intent intent = new Intent(mWXSDKInstance.getContext(), PayOrderActivity.class).setAction("进行授权");
        intent.putExtra("authid", authId);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    @JSMethod
    public void weChatLogin(String paramStr, JSCallback callback) {
        if (TextUtils.isEmpty(paramStr)) {
            if (callback != null) {
                callback.invoke("WX_FAILED");
            }
            return;
        }

        HRBCSTApplication.mJSCallback = callback;
        // When WeChat is not installed, the callback is answered at once with ok false. Otherwise
        // the callback is only stored, and this method never invokes it.
        if (!HRBCSTApplication.wxApi.isWXAppInstalled()) {
            Map<String, Object> data = new HashMap<>();
            data.put("ok", false);
            data.put("error", "未安装微信客户端，请先下载");
            callback.invoke(data);
        } else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "nfccitycard_wx_login";
            HRBCSTApplication.wxApi.sendReq(req);
        }
    }

    @JSMethod
    public void canWeChatLogin(String paramStr, JSCallback callback) {
        Map<String, Object> map = new HashMap<>();
        // ok is true only when wxApi reports the WeChat app as installed.
        map.put("ok", HRBCSTApplication.wxApi.isWXAppInstalled());
        callback.invoke(map);
    }

}
