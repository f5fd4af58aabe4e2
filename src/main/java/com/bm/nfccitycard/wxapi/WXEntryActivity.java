/*
 * Acts only on WeChat sign-in (SendAuth) replies. It keeps a successful code in a shared static
 * and completes a pending script callback at most once.
 */
package com.bm.nfccitycard.wxapi;

import android.os.Bundle;

import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.config.Constants;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * WeChat returns here. A sign-in's code is handed on to the native login screen
 * (activity1.user.LoginActivity), which reads it when it comes back to the front, and answers
 * the page script's callback that module.ThirdPayModule.weChatLogin left.
 */
public class WXEntryActivity extends AbsWXCallbackActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes the intent with this class as the IWXAPIEventHandler, so a reply arrives in onReq
        // or onResp.
        HRBCSTApplication.wxApi.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // weixinCode changes only on success, so a cancel or failure leaves any earlier code in
        // place.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Constants.weixinCode = ((SendAuth.Resp) resp).code;
        }
        if (resp instanceof SendAuth.Resp && HRBCSTApplication.mJSCallback != null) {
            Map<String, Object> data = new HashMap<>();
            // The map always has "ok", then either "code" on success or an "error" text. One text
            // is for a user cancel, the other for any other failure.
            data.put("ok", resp.errCode == BaseResp.ErrCode.ERR_OK);
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                data.put("code", ((SendAuth.Resp) resp).code);
            } else {
                data.put("error", resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "已取消微信登录" : "微信授权失败");
            }
            HRBCSTApplication.mJSCallback.invoke(data);
            // Cleared after the call, so a later reply cannot answer the same script call twice.
            HRBCSTApplication.mJSCallback = null;
        }
    }
}
