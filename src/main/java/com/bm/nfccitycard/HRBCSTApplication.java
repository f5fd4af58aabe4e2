package com.bm.nfccitycard;

import android.graphics.Bitmap;
import android.nfc.tech.IsoDep;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.bm.nfccitycard.request.ServerRequester;

import io.dcloud.application.DCloudApplication;

import com.bsit.bsitblesdk.BleBusiness;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

/**
 * The app's one Application; the native screens know it as App, the Weex pages as WXApplication.
 */
public class HRBCSTApplication extends DCloudApplication {
    private static HRBCSTApplication instance;
    /** Loads the native screens' network images. */
    public ImageLoader imageLoader;
    private List<?> cardTradeDtls;
    private double longitude, latitude;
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
        instance = this;
        wxApi = WXAPIFactory.createWXAPI(this, weChatAppId, true);
        wxApi.registerApp(weChatAppId);
        bleBusiness = new BleBusiness(this);
        LocationClient locationClient = new LocationClient(this);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
        });
        locationClient.start();
        final LruCache<String, Bitmap> images = new LruCache<>(40);
        imageLoader = new ImageLoader(ServerRequester.queue(this), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return images.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                images.put(url, bitmap);
            }
        });
    }

    public static HRBCSTApplication getInstance() {
        return instance;
    }

    /** Keeps the trade records of the card read last. */
    public void setCardTradeDtls(List<?> cardTradeDtls) {
        this.cardTradeDtls = cardTradeDtls;
    }

    /** The location fix that the app gets when it starts (0 until it arrives). */
    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
