/*
 * Holds process-wide analytics settings in static fields: context, channel, app version and device
 * id. init fills them, so it must run before splashLaunched or showSplash, whose background
 * threads read channel and versionName at run time. The device id comes from the database, is
 * created and stored as a random UUID when none exists, and falls back to the phone IMEI if any
 * database step throws. Each upload method starts its own thread; the listener variants also pass
 * the exception message on.
 */
package com.beltezo.android.pandabusanalyss;

import android.content.Context;
import android.text.TextUtils;

import com.beltezo.android.pandabusanalyss.DB.DBManager;
import com.beltezo.android.pandabusanalyss.DB.DBOperate;
import com.beltezo.android.pandabusanalyss.Interface.ExceptionListener;
import com.beltezo.android.pandabusanalyss.exception.PandaAnalysisException;

import java.util.UUID;

public class BeltezoAnalyssConfig {

    /**
     * Debug mode is on until setDebug changes it.
     */
    private static boolean debug = true;
    public static String DeviceId = "";
    public static boolean isInit = false;
    private static int lastPid;
    public static Context mContext;
    public static String DevicePath;

    private static String versionName = "";

    private static String channel;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        BeltezoAnalyssConfig.debug = debug;
    }


    public static String getDeviceId() {
        return DeviceId;
    }

    private static BeltezoAnalyssConfig instance;

    /**
     * The instance is created lazily under the class lock; since init writes only static fields,
     * the singleton carries no state of its own.
     */
    public static BeltezoAnalyssConfig getInstance() {
        if (instance == null) {
            synchronized (BeltezoAnalyssConfig.class) {
                if (instance == null) {
                    instance = new BeltezoAnalyssConfig();
                }
                return instance;
            }
        } else {
            return instance;
        }
    }

    /**
     * 用于初始化id
     */
    public void init(Context context, String channel) {
        mContext = context;
        BeltezoAnalyssConfig.channel = channel;
        versionName = Utils.getAppVersion(mContext);
        try {
            DBManager.getInstance().init(mContext);
            DeviceId = DBOperate.getInstance().queryDevice();
            // Null and empty both count as no stored id, so a new UUID is generated and saved and
            // later launches reuse it.
            if (DeviceId == null || TextUtils.isEmpty(DeviceId)) {
                DeviceId = UUID.randomUUID().toString();
                DBOperate.getInstance().deviceAdd(DeviceId);
            }
        } catch (Exception e) {
            // Any exception from database setup, query or insert ends here, and the IMEI replaces
            // the database-backed id.
            DeviceId = Utils.getPhoneIMEI(context);
        }
    }


    /**
     * 用于上传启动的数据
     */
    public static void splashLaunched(final ExceptionListener listener) {
        // Each call spawns a new thread so the network upload stays off the caller's thread; the
        // listener is called from that background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtils.uploadLaunch(channel, versionName);
                } catch (PandaAnalysisException e) {
                    e.printStackTrace();
                    listener.catchException(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * 用于上传启动的数据
     */
    public static void splashLaunched() {
        // Same launch upload as the listener variant, but failures are only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtils.uploadLaunch(channel, versionName);
                } catch (PandaAnalysisException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Sends the showSplash request with the channel and version cached by init, on a new thread;
     * failures go to the listener as a message.
     */
    public static void showSplash(final ExceptionListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtils.showSplash(channel, versionName,1);
                } catch (PandaAnalysisException e) {
                    e.printStackTrace();
                    listener.catchException(e.getMessage());
                }
            }
        }).start();
    }

    public static void showSplash() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtils.showSplash(channel, versionName,1);
                } catch (PandaAnalysisException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


}
