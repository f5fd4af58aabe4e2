/*
 * Receives JPush events and passes them to the page through the statics held by JPushModule. An
 * alias result is forwarded as the error code text, but only while a callback is waiting. A
 * notification click goes straight to the registered listener after the app is brought forward.
 * With no listener, the click is saved under "pushMessage" in the "JYJGPush" preferences, which
 * addClickPushMessageListener reads back, so the file and key names must match in both classes.
 */
package com.aldatra.jyjgpush;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import java.util.List;

public class JPushReceiver extends JPushMessageReceiver {

    @Override
    public void onAliasOperatorResult (Context context, JPushMessage jPushMessage) {
        if (JPushModule.globalCallback != null) {
            Log.e("1111", "onAliasOperatorResult: " + jPushMessage.getErrorCode());
            // Appending the empty string turns the integer code into text, so a code of 0 is sent
            // as "0".
            JPushModule.globalCallback.invoke(jPushMessage.getErrorCode()+"");
        }
    }

    @Override
    public void onNotifyMessageOpened (Context context, NotificationMessage message) {
        System.out.println("===================================");
        System.out.println(message);
        System.out.println("===================================");

        if (JPushModule.clickCallback != null) {
            System.out.println("这个时候应用还在运行: " + message.notificationExtras);

            ActivityManager activityManager =  (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The running-task list is only logged, at most ten entries, and nothing later depends
            // on it.
            List<ActivityManager.RunningTaskInfo> appTask = activityManager.getRunningTasks(10);

            for (ActivityManager.RunningTaskInfo running: appTask) {
                Log.e("current activity is ", running.topActivity.getClassName());
            }
            // The package's own launch intent brings the app forward before the listener receives
            // the extras.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            context.startActivity(intent);

            JPushModule.clickCallback.invokeAndKeepAlive(message.notificationExtras);

        } else {
            System.out.println("这个时候应用未在运行: " + message.notificationExtras);
            // Same preferences file and key that JPushModule.addClickPushMessageListener reads, so
            // the click is replayed when the page registers.
            SharedPreferences JYJGPush = context.getSharedPreferences("JYJGPush",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = JYJGPush.edit();
            edit.putString("pushMessage", message.notificationExtras);
            edit.apply();
            // The SDK's default click handling runs only on this path, when no listener exists.
            super.onNotifyMessageOpened(context, message);
        }
    }
}
