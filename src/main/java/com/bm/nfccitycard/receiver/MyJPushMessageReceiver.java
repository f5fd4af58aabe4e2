/*
 * Logs the error code of each alias operation result reported by the push service, then passes the
 * message on to the base receiver's own handling.
 */
package com.bm.nfccitycard.receiver;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.aldatra.weex.uitil.LogUtil;

/**
 * 极光推送回调
 */

public class MyJPushMessageReceiver extends JPushMessageReceiver {
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        LogUtil.i("ErrorCode: "+jPushMessage.getErrorCode());
        super.onAliasOperatorResult(context, jPushMessage);
    }
}
