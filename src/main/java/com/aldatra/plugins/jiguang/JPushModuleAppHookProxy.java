/*
 * Hooks application startup to turn on JPush debug logging and initialize the JPush SDK, which the
 * alias and notification-click code in this package relies on.
 */
package com.aldatra.plugins.jiguang;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import io.dcloud.weex.AppHookProxy;

/**
 * 简介:hbulder 应用程序入口类的劫持
 */
public class JPushModuleAppHookProxy implements AppHookProxy {

    @Override
    public void onCreate(Application application) {
        System.out.println("AppHookProxy is running....");
        //推送初始化
        JPushInterface.setDebugMode(true);
        JPushInterface.init(application);
    }

}
