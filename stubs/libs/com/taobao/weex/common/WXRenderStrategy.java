/*
 * Stand-in for the Weex render strategies (the stand-in renders every page at once).
 */
package com.taobao.weex.common;

public enum WXRenderStrategy {
    /**
     * Weex also defines APPEND_ONCE.
     */
    APPEND_ASYNC
}
