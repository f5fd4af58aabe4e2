/*
 * Stand-in for the JPush SDK's receiver base class: the app declares a subclass for the action
 * cn.jpush.android.intent.RECEIVE_MESSAGE, and the SDK's broadcasts (see JPushInterface) reach
 * its callbacks. By default a tapped notification opens the app.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only alias results and opened notifications reach callbacks here; other JPush events,
        // such as custom messages, registration and tag results, never arrive.
        if ("alias".equals(intent.getStringExtra("kind"))) {
            onAliasOperatorResult(context, new JPushMessage(intent.getIntExtra("errorCode", 0)));
        } else if ("opened".equals(intent.getStringExtra("kind"))) {
            NotificationMessage message = new NotificationMessage();
            message.notificationExtras = intent.getStringExtra("extras");
            onNotifyMessageOpened(context, message);
        }
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
