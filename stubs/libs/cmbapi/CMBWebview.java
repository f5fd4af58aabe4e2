/*
 * Stand-in for the CMB pay SDK's H5 payment view (a payment service, not rebuilt): posts the
 * request to the H5 address, passes page titles on, and holds the CMB side's answer.
 */
package cmbapi;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CMBWebview extends WebView {

    public CMBWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void sendRequest(CMBRequest request, final CMBWebViewListener listener) {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onTitleChanged(title);
            }
        });
        postUrl(request.CMBH5Url, String.valueOf(request.requestData).getBytes());
    }

    public CMBResponse getCMBResponse() {
        return new CMBResponse();
    }
}
