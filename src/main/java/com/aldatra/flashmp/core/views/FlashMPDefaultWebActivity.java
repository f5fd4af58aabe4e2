/*
 * Supplies the default layout and WebView to FlashMPAbsWebActivity and leaves every page and title
 * hook empty.
 */
package com.aldatra.flashmp.core.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.aldatra.flashmp.core.R;

public class FlashMPDefaultWebActivity extends FlashMPAbsWebActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.flashmp_default_activity;
    }

    @Override
    protected WebView getWebView() {
        // The view is looked up in the layout returned by getLayoutId, so that layout must hold
        // the webView id.
        return findViewById(R.id.webView);
    }

    @Override
    protected Class<? extends Activity> getSubClazz() {
        // getClass returns the runtime class, so a subclass reports itself rather than this class.
        return this.getClass();
    }

    @Override
    protected void onWebPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    protected void onWebPageFinished(WebView view, String url) {

    }

    @Override
    protected void onWebReceivedTitle(WebView view, String title) {

    }

    @Override
    protected void onWebProgressChanged(WebView view, int newProgress) {

    }
}
