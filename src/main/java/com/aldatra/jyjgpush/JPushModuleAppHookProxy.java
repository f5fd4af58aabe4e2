/*
 * Application hook whose onCreate does nothing, so no startup work runs.
 */
package com.aldatra.jyjgpush;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class JPushModuleAppHookProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {

    }
}
