package com.aldatra.flashmp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aldatra.flashmp.core.FlashMPSDK;
import com.aldatra.flashmp.core.R;
import com.aldatra.flashmp.core.bean.FlashMPBean;
import com.aldatra.flashmp.core.define.Constants;
import com.aldatra.flashmp.core.views.FlashMPAbsWebActivity;
import com.aldatra.flashmp.core.views.FlashMPCameraActivity;
import com.aldatra.flashmp.core.views.FlashMPDefaultWebActivity;
import com.aldatra.flashmp.standin.FlashMPCloud;
import com.aldatra.securitylib.SecuritySDK;
import com.alipay.sdk.app.OpenAuthTask;
import com.alipay.sdk.app.PayTask;
import com.bm.nfccitycard.PluginHost;
import com.bm.nfccitycard.standin.ShadowCardIsoDep;
import com.bm.nfccitycard.standin.SimulatedCard;
import com.otaliastudios.cameraview.CameraView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class FlashMPTest {
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    private FlashMPCloud cloud;
    private HttpServer service;

    @Before
    public void setUp() throws Exception {
        cloud = new FlashMPCloud();
        Constants.Restful.cloudUrl = cloud.url();
        SecuritySDK.VALUES.put("KEY_HTTP_RSA_MODULE", cloud.httpModulus());
        SecuritySDK.VALUES.put("KEY_CLOUD_ROOT_KEY", cloud.rootKey);
        SecuritySDK.VALUES.put("KEY_LOCAL_CACHE_ROOT_KEY", "00112233445566778899AABBCCDDEEFF0011223344556677");
        cloud.addApp("101", "公交卡", "bus", true, false);
        cloud.addApp("102", "证件照", "bus", false, true);
        cloud.addApp("201", "商城", "shop", false, false);
        // The SDK is one for the app: each test starts it afresh.
        Field instance = FlashMPSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The light app's own service: adds a and b, greets the name.
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/sum", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                JSONObject in = JSON.parseObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                JSONObject out = new JSONObject();
                out.put("sum", in.getIntValue("a") + in.getIntValue("b"));
                out.put("greeting", "你好，" + in.getString("name"));
                byte[] reply = out.toJSONString().getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        service.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
        service.stop(0);
        PayTask.resultStatus = "6001";
        OpenAuthTask.resultStatus = -1;
        OpenAuthTask.resultData = null;
        CameraView.picture = null;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    private static Object answer(final PluginHost host) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !host.answers.isEmpty();
            }
        });
        return host.answers.remove(0);
    }

    private PluginHost fetch(String plugin, String tag) throws Exception {
        PluginHost host = new PluginHost(page, plugin);
        host.call("fetchFlashMPList", "{\"joinInstId\":\"J001\",\"appId\":\"I001\",\"memberNo\":\"M001\",\"page\":\"1\",\"pageSize\":\"10\",\"tag\":\"" + tag + "\"}");
        return host;
    }

    /** Lists the bus apps and opens the one at idx, as the host page does. */
    private ActivityController<FlashMPDefaultWebActivity> open(int idx) throws Exception {
        PluginHost host = fetch("FlashMPModule", "bus");
        answer(host);
        host.call("loadFlashMP", "{\"tag\":\"bus\",\"idx\":" + idx + ",\"params\":\"?from=app\"}");
        Intent started = shadowOf(page).getNextStartedActivity();
        return Robolectric.buildActivity(FlashMPDefaultWebActivity.class, started).setup();
    }

    private static WebView webView(Activity lightApp) {
        return (WebView) lightApp.findViewById(R.id.webView);
    }

    /** The bridge's last answer to the page: javascript:callId('json'), the request's in Base64. */
    private static JSONObject reply(Activity lightApp, String callId, boolean base64) {
        String url = shadowOf(webView(lightApp)).getLastLoadedUrl();
        String prefix = "javascript:" + callId + "('";
        assertTrue(url, url.startsWith(prefix));
        String json = url.substring(prefix.length(), url.length() - 2);
        return JSON.parseObject(base64 ? new String(Base64.decode(json, Base64.DEFAULT)) : json);
    }

    private static void awaitReply(final Activity lightApp, final String callId) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                String url = shadowOf(webView(lightApp)).getLastLoadedUrl();
                return url != null && url.startsWith("javascript:" + callId + "(");
            }
        });
    }

    @Test
    public void listsTheLightAppsOfATagAndOpensOne() throws Exception {
        PluginHost host = fetch("FlashMPModule", "bus");
        JSONArray list = JSON.parseArray((String) answer(host));
        assertEquals(2, list.size());
        assertEquals("公交卡", list.getJSONObject(0).getString("name"));
        assertEquals(true, list.getJSONObject(0).getJSONObject("permission").getBoolean("nfcEnable"));
        host.call("loadFlashMP", "{\"tag\":\"bus\",\"idx\":1,\"params\":\"?from=app\"}");
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(FlashMPDefaultWebActivity.class.getName(), started.getComponent().getClassName());
        FlashMPDefaultWebActivity lightApp = Robolectric.buildActivity(FlashMPDefaultWebActivity.class, started).setup().get();
        assertEquals("https://mp.example/102/index.html?from=app", shadowOf(webView(lightApp)).getLastLoadedUrl());
        // The bridge stays with the light app's own site: another site does not load in its view.
        WebViewClient client = shadowOf(webView(lightApp)).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView(lightApp), "https://mp.example/102/photo.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView(lightApp), "https://other.example/pay.html"));

        lightApp.closeFlashMP();
        assertTrue(lightApp.isFinishing());
    }

    @Test
    public void secondPluginOpensFromItsLatestList() throws Exception {
        // A host that starts the SDK with its application.
        FlashMPSDK.getInstance(RuntimeEnvironment.getApplication());
        PluginHost host = fetch("FlashMPModule2", "shop");
        assertEquals(1, JSON.parseArray((String) answer(host)).size());
        host.call("loadFlashMP", "{\"idx\":0,\"params\":\"\"}");
        FlashMPBean opened = (FlashMPBean) shadowOf(page).getNextStartedActivity().getSerializableExtra("LOAD_PARAM_KEY");
        assertEquals("201", opened.getId());
    }

    @Test
    public void listIsNullWhenTheCloudRefusesTheSignature() throws Exception {
        SecuritySDK.VALUES.put("KEY_HTTP_RSA_MODULE", new FlashMPCloud().httpModulus());
        assertEquals("null", answer(fetch("FlashMPModule", "bus")));
    }

    @Test
    public void requestGoesEncryptedThroughTheCloudToTheService() throws Exception {
        FlashMPDefaultWebActivity lightApp = open(0).get();
        String url = "http://127.0.0.1:" + service.getAddress().getPort() + "/sum";
        lightApp.request("{\"callId\":\"cb1\",\"url\":\"" + url + "\",\"timeout\":5000,\"header\":{\"X-Mp\":\"1\"},\"data\":{\"a\":2,\"b\":3,\"name\":\"张三\"}}");
        awaitReply(lightApp, "cb1");
        JSONObject reply = reply(lightApp, "cb1", true);
        assertEquals("200", reply.getString("code"));
        assertEquals(5, reply.getJSONObject("data").getIntValue("sum"));
        assertEquals("你好，张三", reply.getJSONObject("data").getString("greeting"));
    }

    @Test
    public void tappedCardAnswersTheLightAppsApdus() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        ActivityController<FlashMPDefaultWebActivity> controller = open(0);
        FlashMPDefaultWebActivity lightApp = controller.get();
        SimulatedCard card = new SimulatedCard("15001234", 5678, "0000", "20991231", 0x14);
        card.balance = 2350;

        lightApp.initNFC("{\"callId\":\"nfc\",\"autoOpenNFC\":true}");
        controller.newIntent(card.tap());
        assertEquals("200", reply(lightApp, "nfc", false).getString("code"));

        lightApp.execNFCApdu("{\"callId\":\"apdu\",\"apdu\":[\"00A40000023F01\",\"805C000204\"]}");
        JSONArray resp = reply(lightApp, "apdu", false).getJSONObject("data").getJSONArray("resp");
        assertEquals("9000", resp.getString(0));
        assertEquals("0000092E9000", resp.getString(1));

        // The card is taken off in the middle of an exchange.
        card.leave();
        lightApp.execNFCApdu("{\"callId\":\"apdu2\",\"apdu\":[\"805C000204\"]}");
        assertEquals("404", reply(lightApp, "apdu2", false).getString("code"));
    }

    @Test
    public void alipayPaysAndSignsIn() throws Exception {
        FlashMPDefaultWebActivity lightApp = open(0).get();
        PayTask.resultStatus = "9000";
        lightApp.aliPay("{\"callId\":\"pay\",\"orderInfo\":\"biz_content=1\"}");
        awaitReply(lightApp, "pay");
        assertEquals("200", reply(lightApp, "pay", false).getString("code"));

        OpenAuthTask.resultStatus = 9000;
        OpenAuthTask.resultData = new Bundle();
        OpenAuthTask.resultData.putString("result_code", "SUCCESS");
        OpenAuthTask.resultData.putString("auth_code", "AUTH42");
        lightApp.aliAuth("{\"callId\":\"auth\",\"aliAppId\":\"2021000\",\"scheme\":\"mpdemo\"}");
        awaitReply(lightApp, "auth");
        assertEquals("AUTH42", reply(lightApp, "auth", false).getJSONObject("data").getString("authcode"));
    }

    @Test
    public void takePhotoAnswersThePictureChosenOnTheCameraScreen() throws Exception {
        FlashMPDefaultWebActivity lightApp = open(1).get();
        ShadowActivity shadow = shadowOf(lightApp);
        lightApp.takePhoto("{\"callId\":\"photo\",\"face\":1,\"frontFigure\":false}");
        Intent toCamera = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(toCamera, Activity.RESULT_CANCELED, null);
        assertEquals("已取消", reply(lightApp, "photo", false).getString("msg"));

        Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        CameraView.picture = jpeg.toByteArray();
        lightApp.takePhoto("{\"callId\":\"photo\",\"face\":1,\"frontFigure\":false}");
        ActivityController<FlashMPCameraActivity> cameraScreen = Robolectric.buildActivity(FlashMPCameraActivity.class, shadow.getNextStartedActivityForResult().intent).setup();
        final FlashMPCameraActivity camera = cameraScreen.get();
        // The user looks at another app for a while: the camera is free meanwhile.
        cameraScreen.pause().stop();
        assertNull(CameraView.inUse);
        cameraScreen.restart().resume();
        camera.takePhoto(null);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return camera.findViewById(R.id.mp_preview_lay).getVisibility() == View.VISIBLE;
            }
        });
        camera.selectPhoto(null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        shadow.receiveResult(toCamera, Activity.RESULT_OK, result);
        String base64 = reply(lightApp, "photo", false).getJSONObject("data").getString("base64");
        byte[] png = Base64.decode(base64, Base64.DEFAULT);
        Bitmap answered = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(320, answered.getWidth());
        int pixel = answered.getPixel(160, 120);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);
    }

    @Test
    public void bridgeAnswersItsErrorCodes() throws Exception {
        // The bus card app: NFC allowed, camera not; this phone's NFC is switched off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        FlashMPDefaultWebActivity lightApp = open(0).get();
        lightApp.request("{\"callId\":\"req\",\"url\":\"\"}");
        assertEquals("300", reply(lightApp, "req", true).getString("code"));
        lightApp.getSharedPreferences("LanvaVikFlashMP_SP_KEY", 0).edit().putString("Method_Request_Body_Key_SHA1", "0").commit();
        lightApp.request("{\"callId\":\"req2\",\"url\":\"http://127.0.0.1:" + service.getAddress().getPort() + "/sum\",\"timeout\":5000,\"data\":{}}");
        awaitReply(lightApp, "req2");
        assertEquals("请求错误:通信密钥无效", reply(lightApp, "req2", true).getString("msg"));
        // Answered even when the page does not have the settings opened.
        lightApp.initNFC("{\"callId\":\"nfc\",\"autoOpenNFC\":false}");
        assertEquals("404", reply(lightApp, "nfc", false).getString("code"));
        lightApp.execNFCApdu("{\"callId\":\"apdu\",\"apdu\":[]}");
        assertEquals("指令错误", reply(lightApp, "apdu", false).getString("msg"));
        lightApp.execNFCApdu("{\"callId\":\"apdu\",\"apdu\":[\"00A40000023F01\"]}");
        assertEquals("404", reply(lightApp, "apdu", false).getString("code"));
        lightApp.takePhoto("{\"callId\":\"photo\"}");
        assertEquals("无拍照权限", reply(lightApp, "photo", false).getString("msg"));
        lightApp.aliPay("{\"callId\":\"pay\",\"orderInfo\":\"biz_content=1\"}");
        awaitReply(lightApp, "pay");
        assertEquals("6001", reply(lightApp, "pay", false).getString("code"));
    }
}
