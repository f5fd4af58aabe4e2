/*
 * Stand-in for the JPush (Jiguang push) SDK's entry point. There is no push server here: init
 * marks the app as registered when the user has consented (JCollectionAuth), the alias that the
 * app sets is kept in alias, and the alias calls answer at once through the app's
 * JPushMessageReceiver, as the SDK does once its server replied. notificationOpened is what the
 * notification bar does when the user taps a push notification: the SDK tells the app's
 * JPushMessageReceivers and sends the NOTIFICATION_OPENED broadcast (extras under
 * cn.jpush.android.EXTRA) to the receivers declared for it.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jiguang.api.utils.JCollectionAuth;

public class JPushInterface {
    /** The broadcast that carries SDK results to the app's JPushMessageReceiver. */
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    /** Error code of an alias call made before init (or without the user's consent). */
    public static final int ERROR_NOT_INITED = 1;
    /** Error code of an empty alias. */
    public static final int ERROR_INVALID_ALIAS = 2;

    /** The application that init registered (null before, or without consent). */
    private static Context inited;
    /** The alias that the device is registered under (null when none is set). */
    public static String alias;

    /** The SDK's own logging; there is none here. */
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        inited = JCollectionAuth.isAuth() ? context.getApplicationContext() : null;
    }

    /**
     * The sequence is dropped and the result carries only the error code, while the SDK's
     * JPushMessage also returns this sequence and the alias.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        int errorCode = !inited(context) ? ERROR_NOT_INITED : TextUtils.isEmpty(alias) ? ERROR_INVALID_ALIAS : 0;
        if (errorCode == 0) {
            JPushInterface.alias = alias;
        }
        send(context, new Intent().putExtra("kind", "alias").putExtra("errorCode", errorCode));
    }

    public static void deleteAlias(Context context, int sequence) {
        if (inited(context)) {
            alias = null;
        }
        send(context, new Intent().putExtra("kind", "alias").putExtra("errorCode", inited(context) ? 0 : ERROR_NOT_INITED));
    }

    /** The user tapped a notification whose extras (a JSON text) are given. */
    public static void notificationOpened(Context context, String extras) {
        send(context, new Intent().putExtra("kind", "opened").putExtra("extras", extras));
        send(context, new Intent().putExtra("cn.jpush.android.EXTRA", extras), "cn.jpush.android.intent.NOTIFICATION_OPENED");
    }

    private static boolean inited(Context context) {
        return inited == context.getApplicationContext();
    }

    private static void send(Context context, Intent intent) {
        send(context, intent, ACTION_RECEIVE_MESSAGE);
    }

    private static void send(Context context, Intent intent, String action) {
        String packageName = context.getPackageName();
        context.sendBroadcast(intent.setAction(action).addCategory(packageName).setPackage(packageName));
    }
}
