/*
 * Stand-in for the uni-app (DCloud) host's Application class. The real one boots the uni-app
 * runtime; here it is a plain Application so that HRBCSTApplication can be the app's Application.
 * Like the host, it calls onCreate of each plug-in's hook (io.dcloud.weex.AppHookProxy) named
 * under "hooksClass" in assets/dcloud_uniplugins.json when the app starts.
 */
package io.dcloud.application;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.weex.AppHookProxy;

import java.io.InputStream;
import java.util.Scanner;

public class DCloudApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            InputStream in = getAssets().open("dcloud_uniplugins.json");
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            for (Object group : JSON.parseObject(json).getJSONArray("nativePlugins")) {
                String hook = ((JSONObject) group).getString("hooksClass");
                if (hook != null && !hook.isEmpty()) {
                    ((AppHookProxy) Class.forName(hook).newInstance()).onCreate(this);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("uni-app plug-in hooks could not start", e);
        }
    }
}
