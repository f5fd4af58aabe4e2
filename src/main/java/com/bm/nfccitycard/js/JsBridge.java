/*
 * The script-interface object handed to the app's web pages; it holds only the context it was made
 * with.
 */
package com.bm.nfccitycard.js;

import android.content.Context;

/**
 * The object that a web page of the app's WebViews reaches as its script interface.
 */
public class JsBridge {
    private final Context context;

    public JsBridge(Context context) {
        this.context = context;
    }
}
