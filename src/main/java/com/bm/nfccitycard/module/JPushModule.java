/*
 * Lets the Weex page bind or clear this device's push alias through JPushInterface, using the
 * application context and a fixed sequence number of 1 for both calls.
 */
package com.bm.nfccitycard.module;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldatra.weex.uitil.LogUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class JPushModule extends WXModule {
    @JSMethod
    public void setAlias(String params, final JSCallback callback) {
        JSONObject paramsJO = JSON.parseObject(params);
        String alias = paramsJO.getString("alias");
        LogUtil.i("alias: " + alias);


        JPushInterface.setAlias(mWXSDKInstance.getContext().getApplicationContext(), 1, alias);
    }

    @JSMethod
    public void removeAlias(String params, final JSCallback callback) {
        JPushInterface.deleteAlias(mWXSDKInstance.getContext().getApplicationContext(), 1);
    }


}
