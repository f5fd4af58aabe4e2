/*
 * Stand-in for the JPush SDK's service that the app subclasses and declares, so that the SDK
 * runs in the app's process. Nothing binds to it here.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
