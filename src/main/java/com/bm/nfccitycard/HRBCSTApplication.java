package com.bm.nfccitycard;

import android.nfc.tech.IsoDep;

import io.dcloud.application.DCloudApplication;

import com.bsit.bsitblesdk.BleBusiness;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class HRBCSTApplication extends DCloudApplication {
    /** The page's callback that the NFC, payment and OCR screens answer (was WXApplication's). */
    public static JSCallback mJSCallback;
    /** The card that the NFC read screen tapped last, for the screens after it. */
    public static IsoDep isoDep;
    /** The Bluetooth card reader link that the card-reader screens share. */
    public static BleBusiness bleBusiness;
    /** Setting: the WeChat app id. */
    public static String weChatAppId = "YOUR_WECHAT_APP_ID";
    /** WeChat sign-in, registered with the app id when the app starts. */
    public static IWXAPI wxApi;

    /**
     * Keep super.onCreate() so DCloudApplication still initializes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        wxApi = WXAPIFactory.createWXAPI(this, weChatAppId, true);
        wxApi.registerApp(weChatAppId);
        bleBusiness = new BleBusiness(this);
    }
}
