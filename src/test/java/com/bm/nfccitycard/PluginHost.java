/*
 * The constructor finds the plug-in's class by name, creates it, and gives it a WXSDKInstance on
 * the given activity; when that activity is a Page, activity results reach the module too. call
 * then invokes one exported method and returns the shared answers list. That list is never
 * cleared, so answers from successive calls on one host accumulate in call order.
 */
package com.bm.nfccitycard;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Does the uni-app host's part for a plug-in module: looks the module up by name in
 * assets/dcloud_uniplugins.json, gives it a page instance on a running activity, calls an
 * exported method with the script's arguments and keeps what its callback receives.
 */
public class PluginHost {
    public final List<Object> answers = new ArrayList<>();
    public final WXModule module;

    public PluginHost(Activity activity, String name) throws Exception {
        // newInstance needs a public no-argument constructor; an unknown name ends in
        // IllegalArgumentException from className.
        module = (WXModule) Class.forName(className(activity, name)).newInstance();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        // Only a Page passes its activity results to the module; any other activity keeps them.
        if (activity instanceof Page) {
            ((Page) activity).module = module;
        }
    }

    /** The uni-app page: hands its activity results to its plug-in, as the host does. */
    public static class Page extends Activity {
        WXModule module;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // module stays null until a PluginHost is built on this Page, so a result arriving
            // before that throws NullPointerException.
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    static String className(Activity activity, String name) throws Exception {
        InputStream in = activity.getAssets().open("dcloud_uniplugins.json");
        // The \A delimiter makes next() return the whole file as one token.
        String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // Groups and plugins are searched in file order, and the first matching name wins, so a
        // later duplicate is never used.
        for (Object group : JSON.parseObject(json).getJSONArray("nativePlugins")) {
            JSONArray plugins = ((JSONObject) group).getJSONArray("plugins");
            for (int i = 0; i < plugins.size(); i++) {
                if (name.equals(plugins.getJSONObject(i).getString("name"))) {
                    return plugins.getJSONObject(i).getString("class");
                }
            }
        }
        throw new IllegalArgumentException("no plug-in named " + name);
    }

    /** Calls the exported method as the script does; args is the script's argument (JSON or text). */
    public List<Object> call(String method, String args) throws Exception {
        for (Method m : module.getClass().getMethods()) {
            // Only methods exported with @JSMethod count; the first annotated one with that name
            // is invoked.
            if (!m.getName().equals(method) || m.getAnnotation(JSMethod.class) == null) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Parameters are filled by type: a fresh callback, the args parsed as JSON, or the
                // raw args string for any other type.
                if (types[i] == JSCallback.class) {
                    // As the host's: a callback answers once, unless it is kept alive.
                    values[i] = new JSCallback() {
                        boolean spent;

                        public void invoke(Object data) {
                            invokeAndKeepAlive(data);
                            // spent is set after forwarding, so the first invoke is still recorded
                            // while any later invoke or keep-alive is dropped.
                            spent = true;
                        }

                        public void invokeAndKeepAlive(Object data) {
                            if (!spent) {
                                answers.add(data);
                            }
                        }
                    };
                } else if (types[i] == JSONObject.class) {
                    // Every JSONObject parameter gets its own parse of the same args.
                    values[i] = JSON.parseObject(args);
                } else {
                    values[i] = args;
                }
            }
            m.invoke(module, values);
            // Runs work the method posted to the main looper, so answers from it are present on
            // return.
            ShadowLooper.idleMainLooper();
            return answers;
        }
        // Reached when no public @JSMethod has that name.
        throw new NoSuchMethodException(method);
    }
}
