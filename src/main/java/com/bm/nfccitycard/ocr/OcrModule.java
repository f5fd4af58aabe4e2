/*
 * Script-callable entry point that stores the callback in the static HRBCSTApplication.mJSCallback
 * and then starts OcrActivity, which later invokes that callback with the scan result.
 */
package com.bm.nfccitycard.ocr;

import android.content.Intent;

import com.bm.nfccitycard.HRBCSTApplication;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * 扫描识别模块
 */
public class OcrModule extends WXModule {

    @JSMethod
    public void startOCR(String data,JSCallback callback) {
        HRBCSTApplication.mJSCallback = callback;
        mWXSDKInstance.getContext().startActivity(new Intent(mWXSDKInstance.getContext(), OcrActivity.class));
    }
}
