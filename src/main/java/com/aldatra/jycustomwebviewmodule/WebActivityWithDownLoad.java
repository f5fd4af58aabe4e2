/*
 * Adds one behaviour to WebActivity: a download the page starts is opened as a view intent, so
 * another app does the fetching.
 */
package com.aldatra.jycustomwebviewmodule;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.WebActivity;

/**
 * The app's web page (extras url and title) whose downloads, such as a file or an installer, are
 * handed to the system to fetch.
 */
public class WebActivityWithDownLoad extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((WebView) findViewById(R.id.web)).setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // Only the URL is used; user agent, content disposition, MIME type and length are
                // ignored, and the page itself stays as it is.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
