package com.bm.nfccitycard.module;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.bestpay.app.PaymentTask;
import com.bm.nfccitycard.PluginHost;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity1.PayOrderActivity;
import com.bm.nfccitycard.icbcPay.PayResultHandler;
import com.icbc.paysdk.ICBCAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThirdPayModuleTest {
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();

    /** Starts the screen that the module started, as Android does, and lets it run. */
    private Activity follow() throws Exception {
        Intent next = shadowOf(page).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @After
    public void unpaid() {
        ICBCAPI.tranCode = "0";
        PaymentTask.resultCode = Activity.RESULT_CANCELED;
        PayTask.resultStatus = "6001";
    }

    @Test
    public void icbcPayAnswersThroughTheIcbcResultScreen() throws Exception {
        PluginHost host = new PluginHost(page, "thirdPay");
        ICBCAPI.tranCode = "1";
        host.call("icbcPay", "{\"trandata\":\"order\",\"mersignmsg\":\"sign\",\"mercert\":\"cert\"}");
        assertTrue(follow().isFinishing());
        assertTrue(ICBCAPI.lastReq != null);
        Robolectric.buildActivity(PayResultHandler.class, new Intent()).setup();
        assertEquals(Arrays.asList("支付成功"), host.answers);
    }

    @Test
    public void bestPayAnswersTheBestPayScreensResult() throws Exception {
        PluginHost host = new PluginHost(page, "thirdPay");
        host.call("bestPay", "{\"orderInfo\":\"order\"}");
        follow();
        PaymentTask.resultCode = Activity.RESULT_OK;
        host.call("bestPay", "{\"orderInfo\":\"order\"}");
        follow();
        assertEquals(Arrays.asList("支付失败", "支付成功"), host.answers);
    }

    @Test
    public void aliPayAnswersAfterThePaymentThread() throws Exception {
        PluginHost host = new PluginHost(page, "thirdPay");
        host.call("aliPay", "{\"orderInfo\":\"order\"}");
        assertEquals("支付失败", ModuleServer.await(host, 1));
        PayTask.resultStatus = "9000";
        host.call("aliPay", "{\"orderInfo\":\"order\"}");
        assertEquals("支付成功", ModuleServer.await(host, 2));
    }

    @Test
    public void ccbPayAndCancelOpenTheCcbPages() throws Exception {
        PluginHost host = new PluginHost(page, "thirdPay");
        host.call("ccbPay", "{\"authId\":\"A100\"}");
        WebView pay = follow().findViewById(R.id.webView_payOrder);
        String payUrl = shadowOf(pay).getLastLoadedUrl();
        assertTrue(payUrl, payUrl.startsWith(PayOrderActivity.ccbPayUrl + "?") && payUrl.contains("AUTHID=A100&PAYMENT"));
        host.call("ccbPayCancelAuth", "{\"authId\":\"A100\"}");
        WebView cancel = follow().findViewById(R.id.webView_payOrder);
        assertTrue(shadowOf(cancel).getLastLoadedUrl().contains("AUTHID=A100&TXCODE=520110"));
    }

    @Test
    public void weChatLoginWithoutWeChatSaysSo() throws Exception {
        PluginHost host = new PluginHost(page, "thirdPay");
        host.call("canWeChatLogin", "");
        host.call("weChatLogin", "{}");
        assertEquals(false, ((Map<String, Object>) host.answers.get(0)).get("ok"));
        assertEquals("未安装微信客户端，请先下载", ((Map<String, Object>) host.answers.get(1)).get("error"));
    }

    @Test
    public void emptyParametersAnswerFailed() throws Exception {
        PluginHost host = new PluginHost(page, "thirdPay");
        for (String method : new String[]{"icbcPay", "bestPay", "ccbPay", "ccbPayCancelAuth", "weChatLogin", "aliPay"}) {
            host.call(method, "");
        }
        host.call("aliPay", "{}");
        assertEquals(Arrays.asList("WX_FAILED", "WX_FAILED", "WX_FAILED", "WX_FAILED", "WX_FAILED", "WX_FAILED", "WX_FAILED"), host.answers);
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }
}
