/*
 * Stand-in for the Weex / uni-app callback into the page's script.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
