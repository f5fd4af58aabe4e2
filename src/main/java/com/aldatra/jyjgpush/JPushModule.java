/*
 * Connects the JPush SDK to Weex pages. registerPush starts the SDK. The alias calls hand their
 * callback to JPushReceiver through the static globalCallback, and the click listener is shared
 * the same way through clickCallback. While no listener is registered, the receiver saves clicked
 * notification extras under "pushMessage" in the "JYJGPush" preferences, and
 * addClickPushMessageListener replays and removes them. destroy clears both statics, so later
 * clicks go back to being stored.
 */
package com.aldatra.jyjgpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

public class JPushModule extends WXSDKEngine.DestroyableModule{

    public static JSCallback globalCallback;
    /** The page's notification click listener; the alias calls keep to globalCallback. */
    public static JSCallback clickCallback;

    @JSMethod
    public void registerPush (JSCallback callback) {
        // Consent is set before init, so the SDK is already authorised when it starts.
        JCollectionAuth.setAuth(mWXSDKInstance.getContext(), true);
        JPushInterface.init(mWXSDKInstance.getContext());
    }

    @JSMethod
    public void setAlias (JSONObject options, JSCallback callback) {
        // Only the latest callback is kept, because a later alias call overwrites it; the result
        // arrives later, through JPushReceiver.onAliasOperatorResult, as the error code in text
        // form.
        globalCallback = callback;
        String alias = options.getString("alias");
        Log.e("TAG", "setAlias: "+ alias);
        JPushInterface.setAlias(mWXSDKInstance.getContext(), 1000, alias);
    }

    @JSMethod
    public void removeAlias (JSONObject options, JSCallback callback) {
        // The delete result comes back through the same receiver path as setAlias, so it shares
        // globalCallback.
        globalCallback = callback;
        JPushInterface.deleteAlias(mWXSDKInstance.getContext(), 1000);
    }

    @JSMethod
    public void addClickPushMessageListener (JSONObject options, JSCallback callback) {
        // Once this is set, JPushReceiver stops storing clicks and sends them to this callback
        // directly.
        clickCallback = callback;

        SharedPreferences JYJGPush = mWXSDKInstance.getContext()
                .getSharedPreferences("JYJGPush", Context.MODE_PRIVATE);
        String jg_message = JYJGPush.getString("pushMessage", "");
        if (! TextUtils.isEmpty(jg_message)) {

            // invokeAndKeepAlive leaves the callback usable for later clicks, and the key is then
            // removed so a stored message is replayed only once.
            clickCallback.invokeAndKeepAlive(jg_message);
            SharedPreferences.Editor edit = JYJGPush.edit();
            edit.remove("pushMessage");
            edit.apply();
        }

    }

    @Override
    public void destroy () {
        // With the statics null, the receiver ignores alias results and saves clicks to
        // preferences again.
        globalCallback = null;
        clickCallback = null;
    }
}
