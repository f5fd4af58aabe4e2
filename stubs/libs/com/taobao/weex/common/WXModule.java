/*
 * Stand-in for the Weex / uni-app module base class: the host gives each module instance the
 * page instance it runs on (mWXSDKInstance) and forwards activity results to it.
 */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
