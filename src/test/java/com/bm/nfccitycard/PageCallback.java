/*
 * Installs a recording JSCallback as HRBCSTApplication.mJSCallback and returns the new list it
 * fills.
 */
package com.bm.nfccitycard;

import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;

/** The page's part: hands the native screens a callback (HRBCSTApplication.mJSCallback) and keeps what it is told. */
public class PageCallback {
    public static List<Object> install() {
        final List<Object> answers = new ArrayList<Object>();
        HRBCSTApplication.mJSCallback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                // Both invoke and invokeAndKeepAlive record the same way, so tests cannot tell
                // them apart.
                answers.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answers.add(data);
            }
        };
        return answers;
    }
}
