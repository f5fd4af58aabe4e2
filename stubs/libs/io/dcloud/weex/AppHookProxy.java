/*
 * Stand-in for the uni-app (DCloud) hook that a plug-in registers under "hooksClass" in
 * dcloud_uniplugins.json: the host's Application calls onCreate on each hook when the app starts.
 */
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
