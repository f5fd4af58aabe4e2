/*
 * Hosts a CMBWebview that runs one H5 request built from the url, method and requestData extras,
 * and returns its outcome to the caller. The result arrives either through the listener's onClosed
 * or, when the title bar's back button is pressed, by reading webview.getCMBResponse. Both paths
 * store the code and message and call handleRespMessage, which sets the activity result and
 * finishes. readParams must run before initViews, because the request is assembled from the fields
 * it fills.
 */
package com.aldatra.jyhebthridpay.pbPay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cmbapi.CMBConstants;
import cmbapi.CMBRequest;
import cmbapi.CMBResponse;
import cmbapi.CMBTitleBar;
import cmbapi.CMBWebViewListener;
import cmbapi.CMBWebview;

import com.aldatra.jyhebthridpay.R;

public class PbWebviewActivity extends Activity {

    /**
     * Passed to setResult for every outcome; the SDK's own code travels in the "respcode" extra.
     */
    private static final int RESULT_CODE = 100;

    private String mStrUrl = "";
    private String mStrMethod = "";
    private String mStrRequestData = "";
    private int mRespCode = 8;
    private String mRespString = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_pbpay);
        readParams();
        initViews();
    }

    private void readParams() {
        Intent intent = getIntent();
        // With no intent the three fields keep "", whereas a missing extra sets its field to null.
        if (intent == null) {
            return;
        }
        mStrUrl = intent.getStringExtra("url");
        mStrMethod = intent.getStringExtra("method");
        mStrRequestData = intent.getStringExtra("requestData");
    }

    private void initViews() {

        final CMBWebview webview = (CMBWebview) findViewById(R.id.webview);
        final CMBTitleBar titleBar = (CMBTitleBar) findViewById(R.id.titleBar);

        CMBRequest cmbRequest = new CMBRequest();
        cmbRequest.CMBH5Url = mStrUrl;
        cmbRequest.method = mStrMethod;
        cmbRequest.requestData = mStrRequestData;

        // The request is sent and the listener registered only when the layout contains the
        // webview.
        if (webview != null) {
            webview.sendRequest(cmbRequest, new CMBWebViewListener() {
                @Override
                public void onClosed(int respCode, String message) {
                    mRespCode = respCode;
                    mRespString = message;

                    Toast.makeText(PbWebviewActivity.this, "code" + respCode + "   msg" + message, Toast.LENGTH_LONG).show();
                    handleRespMessage();
                }

                @Override
                public void onTitleChanged(String title) {
                    titleBar.setTitle(title);
                }

            });
        }
        titleBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reads whatever response the webview currently holds, so leaving early still
                // returns a code and message to the caller.
                CMBResponse cmbResponse = webview.getCMBResponse();
                mRespCode = cmbResponse.respCode;
                mRespString = cmbResponse.respMsg;
                handleRespMessage();
            }
        });

    }


    /**
     * 将webview结束时的响应码和信息作为结果返回，并关闭页面
     */
    private void handleRespMessage() {
        Log.d(CMBConstants.TAG, "handleRespMessage respCode:" + mRespCode + "respMessage:" + mRespString);
        Intent data = new Intent();
        data.putExtra("respmsg", mRespString);
        data.putExtra("respcode", mRespCode);
        // The caller reads "respcode" and "respmsg" from data; the result code itself is always
        // RESULT_CODE.
        setResult(RESULT_CODE, data);
        finish();
    }


}
