/*
 * Weex module whose two methods open a URL in a native web screen. start shows WebActivity with a
 * popup animation and asks for a result under REQUEST_CODE; startWithDownLoad shows
 * WebActivityWithDownLoad without asking for a result. Both run on the UI thread, do nothing
 * unless the instance's context is an Activity, and pass url and title as extras only when
 * non-empty.
 */
package com.bm.nfccitycard.modules;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.WebActivity;
import com.aldatra.jycustomwebviewmodule.WebActivityWithDownLoad;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

public class JYCustomWebViewModule extends WXModule {
    String TAG  = "WebModule";

    @JSMethod(uiThread = true)
    public void start(JSONObject params){
        Log.e(TAG, "start: " );
        if(mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), WebActivity.class);
            String url = params.getString("url");
            String title = params.getString("title");
            if (!TextUtils.isEmpty(url)) {
                intent.putExtra("url", url);
            }
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("title", title);
            }
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
            ((Activity) mWXSDKInstance.getContext()).overridePendingTransition(R.anim.in_popup, R.anim.out_popup);
        }
    }
    @JSMethod(uiThread = true)
    public void startWithDownLoad(JSONObject params){
        if(mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity){
            Intent intent = new Intent(mWXSDKInstance.getContext(), WebActivityWithDownLoad.class);
            String url = params.getString("url");
            String title = params.getString("title");
            if(!TextUtils.isEmpty(url)){
                intent.putExtra("url",url);
            }
            if(!TextUtils.isEmpty(title)){
                intent.putExtra("title",title);
            }
            ((Activity)mWXSDKInstance.getContext()).startActivity(intent);
        }
    }


    /**
     * The request code that start uses, so a result returned to the hosting Activity carries this
     * value.
     */
    private static int REQUEST_CODE = 2021;

}
