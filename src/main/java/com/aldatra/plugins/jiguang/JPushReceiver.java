/*
 * Receives JPush SDK callbacks and hands them to the static callbacks that JPushModule registers
 * from the page. Alias set/delete results go to the latest alias callback as an error-code string.
 * A notification click is either delivered straight to the page's click listener or saved in the
 * "JYJGPush" preferences under "pushMessage", which is the same store and key
 * addClickPushMessageListener reads and clears.
 */
package com.aldatra.plugins.jiguang;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import java.util.List;

/**
 * 简介:这里专门用于接受通知的信息
 */
public class JPushReceiver extends JPushMessageReceiver {

    //别名回调
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        //设置别名回调
        if (JPushModule.globalCallback != null) {
            // The int error code is turned into a string by concatenation; invoke is a one-shot
            // Weex reply, unlike the click listener below, which is kept alive.
            JPushModule.globalCallback.invoke("" + jPushMessage.getErrorCode());
        }
    }

    //通知点击回调
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {

        System.out.println("===================================");
        System.out.println(notificationMessage);
        System.out.println("===================================");
        // A registered click listener is taken to mean the app is running, so its launch activity
        // is brought forward and the extras are delivered directly. Otherwise the extras are stored
        // for addClickPushMessageListener to pick up when it is next registered.
        if (JPushModule.clickCallback != null) {


            System.out.println("这个时候应用还在运行: " + notificationMessage.notificationExtras);

            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            // Inspects at most 10 running tasks, and only to log each top activity's class name;
            // nothing below depends on the result.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
                Log.e("current activity is ", runningTaskInfo.topActivity.getClassName() );
            }

            // Starts this package's own launch intent to bring the app forward before the page is
            // told about the click.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            context.startActivity(intent);

            // invokeAndKeepAlive keeps the JS callback usable, so later clicks reach the same
            // listener.
            JPushModule.clickCallback.invokeAndKeepAlive(notificationMessage.notificationExtras);
        } else {
            System.out.println("这个时候应用未在运行: " + notificationMessage.notificationExtras);
            SharedPreferences sp = context.getSharedPreferences("JYJGPush", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Overwrites any extras saved earlier, so only the latest unread click survives until
            // the listener is registered.
            editor.putString("pushMessage", notificationMessage.notificationExtras);
            editor.apply();
            // The default receiver handling runs only on this stored-message path.
            super.onNotifyMessageOpened(context, notificationMessage);
        }
    }

}
