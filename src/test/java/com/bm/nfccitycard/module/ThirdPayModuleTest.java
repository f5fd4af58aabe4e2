/*
 * Tests the thirdPay module through a PluginHost on a plain activity. Each pay or login method
 * either starts a screen, which follow builds from the recorded intent as Android would, or runs
 * in the background and is awaited. The payment libraries' results come from static fields
 * (ICBCAPI.tranCode, PaymentTask.resultCode, PayTask.resultStatus) that tests set and unpaid
 * resets after each test. Answers land in host.answers in call order, so tests compare the whole
 * list.
 */
package com.bm.nfccitycard.module;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.bestpay.app.PaymentTask;
import com.bm.nfccitycard.PluginHost;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity1.PayOrderActivity;
import com.bm.nfccitycard.icbcPay.PayResultHandler;
import com.bm.nfccitycard.wxapi.WXEntryActivity;
import com.icbc.paysdk.ICBCAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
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
        // The class named in the intent must be an Activity; setup takes it through create, start
        // and resume, and idling the looper lets what it posted run.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @After
    public void unpaid() {
        // Puts back the values every test starts from, since these statics outlive a test.
        ICBCAPI.tranCode = "0";
        PaymentTask.resultCode = Activity.RESULT_CANCELED;
        PayTask.resultStatus = "6001";
    }

    @Test
    public void icbcPayAnswersThroughTheIcbcResultScreen() throws Exception {
        PluginHost host = new PluginHost(page, "thirdPay");
        ICBCAPI.tranCode = "1";
        // tranCode is set to 1 before the call, and the started screen finishes once it has handed
        // the request to ICBCAPI.
        host.call("icbcPay", "{\"trandata\":\"order\",\"mersignmsg\":\"sign\",\"mercert\":\"cert\"}");
        assertTrue(follow().isFinishing());
        assertTrue(ICBCAPI.lastReq != null);
        // Building the result screen delivers the payment result to the module, which only then
        // answers.
        Robolectric.buildActivity(PayResultHandler.class, new Intent()).setup();
        assertEquals(Arrays.asList("支付成功"), host.answers);
    }

    @Test
    public void bestPayAnswersTheBestPayScreensResult() throws Exception {
        PluginHost host = new PluginHost(page, "thirdPay");
        host.call("bestPay", "{\"orderInfo\":\"order\"}");
        // PaymentTask.resultCode is still RESULT_CANCELED from unpaid, so this first call answers
        // 支付失败; after RESULT_OK the second call answers 支付成功.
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
        // aliPay answers from its payment thread, so the answer must be awaited; the status left
        // by unpaid gives 支付失败.
        assertEquals("支付失败", ModuleServer.await(host, 1));
        // With resultStatus 9000 the same call answers 支付成功.
        PayTask.resultStatus = "9000";
        host.call("aliPay", "{\"orderInfo\":\"order\"}");
        assertEquals("支付成功", ModuleServer.await(host, 2));
    }

    @Test
    public void ccbPayAndCancelOpenTheCcbPagesAndAnswerWhenTheyAreLeft() throws Exception {
        PluginHost host = new PluginHost(page, "thirdPay");
        host.call("ccbPay", "{\"authId\":\"A100\"}");
        Activity payPage = follow();
        WebView pay = payPage.findViewById(R.id.webView_payOrder);
        String payUrl = shadowOf(pay).getLastLoadedUrl();
        // The pay page loads ccbPayUrl with a query that carries the authId.
        assertTrue(payUrl, payUrl.startsWith(PayOrderActivity.ccbPayUrl + "?") && payUrl.contains("AUTHID=A100&PAYMENT"));
        // Opening the page gives no answer; answers come only when a page is left.
        assertTrue(host.answers.isEmpty());
        payPage.findViewById(R.id.img_back).performClick();
        host.call("ccbPayCancelAuth", "{\"authId\":\"A100\"}");
        Activity cancelPage = follow();
        WebView cancel = cancelPage.findViewById(R.id.webView_payOrder);
        // The cancel page loads a URL with the same authId and its own TXCODE.
        assertTrue(shadowOf(cancel).getLastLoadedUrl().contains("AUTHID=A100&TXCODE=520110"));
        // The cancel page can be left with the back key as well as with the back button.
        cancelPage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        payPage.findViewById(R.id.img_back).performClick();
        Map<String, Object> left = Collections.<String, Object>singletonMap("ok", true);
        // After both pages have been left, the host holds exactly two answers, each {ok: true}.
        assertEquals(Arrays.<Object>asList(left, left), host.answers);
    }

    /** The certificate of the WeChat app, which the WeChat SDK checks the installed app's signature against. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    @Test
    public void weChatLoginAnswersWhatWeChatReturns() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a com.tencent.mm package signed with WECHAT_CERT makes the WeChat SDK treat
        // WeChat as installed.
        weChat.signatures = new Signature[]{new Signature(WECHAT_CERT)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        PluginHost host = new PluginHost(page, "thirdPay");
        host.call("weChatLogin", "{}");
        // The login starts a screen in the WeChat package and waits; nothing is answered until
        // WXEntryActivity gets the response.
        assertEquals("com.tencent.mm", shadowOf(page).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(host.answers.isEmpty());
        // WeChat returns to the app's callback screen with the sign-in's code, then with a cancelled one.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx1";
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        // The second call is pending when the same Resp comes back with a user-cancel errCode, so
        // it answers ok false although code is still wx1.
        host.call("weChatLogin", "{}");
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        assertEquals(2, host.answers.size());
        assertEquals(true, ((Map<String, Object>) host.answers.get(0)).get("ok"));
        assertEquals("wx1", ((Map<String, Object>) host.answers.get(0)).get("code"));
        assertEquals(false, ((Map<String, Object>) host.answers.get(1)).get("ok"));
    }

    @Test
    public void weChatLoginWithoutWeChatSaysSo() throws Exception {
        PluginHost host = new PluginHost(page, "thirdPay");
        // canWeChatLogin answers ok false, and weChatLogin answers the not-installed message as
        // error instead of starting a screen.
        host.call("canWeChatLogin", "");
        host.call("weChatLogin", "{}");
        assertEquals(false, ((Map<String, Object>) host.answers.get(0)).get("ok"));
        assertEquals("未安装微信客户端，请先下载", ((Map<String, Object>) host.answers.get(1)).get("error"));
    }

    @Test
    public void emptyParametersAnswerFailed() throws Exception {
        PluginHost host = new PluginHost(page, "thirdPay");
        // Each method is given an empty parameter string.
        for (String method : new String[]{"icbcPay", "bestPay", "ccbPay", "ccbPayCancelAuth", "weChatLogin", "aliPay"}) {
            host.call(method, "");
        }
        // An empty JSON object also fails for aliPay, which makes seven answers in all.
        host.call("aliPay", "{}");
        assertEquals(Arrays.asList("WX_FAILED", "WX_FAILED", "WX_FAILED", "WX_FAILED", "WX_FAILED", "WX_FAILED", "WX_FAILED"), host.answers);
        // None of these calls started a screen.
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }
}
