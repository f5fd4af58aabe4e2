/*
 * Stand-in for the Weex engine: only the module base that the host destroys with its page.
 */
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
