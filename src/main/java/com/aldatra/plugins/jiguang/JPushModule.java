package com.aldatra.plugins.jiguang;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

/**
 * 简介:用于使用极光推送的相关消息
 */
public class JPushModule extends WXSDKEngine.DestroyableModule {
    /**
     * Shared by all module instances and read by JPushReceiver. Each alias call overwrites it, so
     * only the latest one receives its result.
     */
    public static JSCallback globalCallback;
    /** The page's notification click listener, kept apart from the alias calls. */
    public static JSCallback clickCallback;

    /**
     * 设置极光推送,别名
     *
     * @param jsonObject 需要传入别名
     * @param callback   返回值:|错误码
     */
    @JSMethod
    public void setAlias(JSONObject jsonObject, JSCallback callback) {
        globalCallback = callback;
        String alias = jsonObject.getString("alias");
        // The outcome arrives later in JPushReceiver.onAliasOperatorResult as an error code
        // string.
        JPushInterface.setAlias(mWXSDKInstance.getContext(), 1000, alias);
    }

    /**
     * 移除极光推送,别名
     *
     * @param jsonObject 未使用
     * @param callback   返回值:|错误码
     */
    @JSMethod
    public void removeAlias(JSONObject jsonObject, JSCallback callback) {
        globalCallback = callback;
        JPushInterface.deleteAlias(mWXSDKInstance.getContext(), 1000);
    }

    /**
     * 添加点击通知
     */
    @JSMethod
    public void addClickPushMessageListener(JSONObject jsonObject, JSCallback callback) {
        clickCallback = callback;
        SharedPreferences sp = mWXSDKInstance.getContext().getSharedPreferences("JYJGPush", Context.MODE_PRIVATE);
        String msg = sp.getString("pushMessage", "");
        if (!TextUtils.isEmpty(msg)) {
            callback.invokeAndKeepAlive(msg);

            //取出后删除掉
            SharedPreferences.Editor editor = sp.edit();
            // Removing the saved message means each click is delivered only once.
            editor.remove("pushMessage");
            editor.apply();
        }
    }

    @Override
    public void destroy() {
        globalCallback = null;
        clickCallback = null;
    }
}
