/*
 * Checks each payment method of the third-party pay plug-in by setting static fields on the
 * payment SDK classes to choose an outcome and then calling the method. Where the plug-in starts a
 * screen, follow() builds it as Android would. The tests then compare the word or map answered.
 * Window flags, app detection and empty-parameter handling are covered too, and @After resets the
 * static fields so each test starts from a failed or cancelled outcome.
 */
package com.bm.nfccitycard.modules;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.WindowManager;

import com.bestpay.app.PaymentTask;
import com.bm.nfccitycard.PluginHost;
import com.bm.nfccitycard.icbcPay.PayResultHandler;
import com.icbc.paysdk.ICBCAPI;
import com.icbc.paysdk.model.ReqErr;
import com.out.UPAuthStart;
import com.unionpay.UPPayAssistEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import cmbapi.CMBResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThirdPayModuleTest {

    /**
     * Uses PluginHost.Page so that screens started by the plug-in come from this activity.
     */
    private final Activity page = Robolectric.buildActivity(PluginHost.Page.class).setup().get();

    private PluginHost host() throws Exception {
        return new PluginHost(page, "ThirdPayModule");
    }

    /** Starts the screen that the plug-in started, as Android does, and lets it run. */
    private Activity follow() throws Exception {
        Intent next = shadowOf(page).getNextStartedActivity();
        // Loads the started screen's class by the name in its intent, so any screen the plug-in
        // chooses can be followed.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Runs work the started screen posted, such as its answer, before the test looks.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @After
    public void unpaid() {
        ICBCAPI.tranCode = "0";
        ICBCAPI.err = null;
        PaymentTask.resultCode = Activity.RESULT_CANCELED;
        UPPayAssistEx.payResult = "cancel";
        UPAuthStart.result = "cancel";
        CMBResponse.answerCode = -1;
    }

    @Test
    public void icbcPayAnswersThroughTheResultScreen() throws Exception {
        PluginHost host = host();
        for (String code : new String[]{"0", "1"}) {
            // tranCode 0 answers 支付失败 (payment failed) and 1 answers 支付成功 (payment succeeded).
            ICBCAPI.tranCode = code;
            host.call("icbcPay", "{\"trandata\":\"order\",\"mersignmsg\":\"sign\",\"mercert\":\"cert\"}");
            assertTrue(follow().isFinishing());
            assertNotNull(ICBCAPI.lastReq);
            Intent back = new Intent().setClassName(page, PayResultHandler.class.getName());
            // The result screen must be resolvable by class name in the app's manifest before it
            // is built.
            assertNotNull(page.getPackageManager().resolveActivity(back, 0));
            // Building PayResultHandler delivers the pending result and closes the screen.
            assertTrue(Robolectric.buildActivity(PayResultHandler.class, back).setup().get().isFinishing());
        }
        assertEquals(Arrays.asList("支付失败", "支付成功"), host.answers);
        // With a request error set, even a result screen built without an intent finishes and the
        // answer is failure.
        ICBCAPI.err = new ReqErr();
        host.call("icbcPay", "{\"trandata\":\"order\",\"mersignmsg\":\"sign\",\"mercert\":\"cert\"}");
        follow();
        assertTrue(Robolectric.buildActivity(PayResultHandler.class).setup().get().isFinishing());
        assertEquals("支付失败", host.answers.get(2));
    }

    @Test
    public void bestPay() throws Exception {
        PluginHost host = host();
        host.call("bestPay", "{\"orderInfo\":\"order\"}");
        assertTrue(follow().isFinishing());
        // RESULT_CANCELED answers failure and RESULT_OK answers success.
        PaymentTask.resultCode = Activity.RESULT_OK;
        host.call("bestPay", "{\"orderInfo\":\"order\"}");
        follow();
        assertEquals(Arrays.asList("支付失败", "支付成功"), host.answers);
    }

    @Test
    public void upPay() throws Exception {
        PluginHost host = host();
        host.call("upPay", "{\"tn\":\"123\"}");
        // upPay answers without a screen to follow; the result word is chosen by the static
        // payResult.
        UPPayAssistEx.payResult = "success";
        host.call("upPay", "{\"tn\":\"123\",\"mode\":\"01\"}");
        assertEquals(Arrays.asList("支付失败", "支付成功"), host.answers);
    }

    @Test
    public void upNonSecretSign() throws Exception {
        PluginHost host = host();
        host.call("upNonSecretSign", "{\"appid\":\"a\",\"scope\":\"s\",\"planid\":\"p\"}");
        UPAuthStart.result = "success";
        host.call("upNonSecretSign", "{\"appid\":\"a\",\"scope\":\"s\",\"planid\":\"p\"}");
        // Each answer is a one-entry map whose result value repeats the word that was set.
        assertEquals(Arrays.asList(Collections.singletonMap("result", "cancel"), Collections.singletonMap("result", "success")), host.answers);
    }

    @Test
    public void cmbPayKeepsTheDefaultsOfKeysNotGiven() throws Exception {
        // cmbPay needs storage permission granted before it starts its screen.
        shadowOf(page.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        PluginHost host = host();
        host.call("cmbPay", "{\"appid\":\"12306\"}");
        assertTrue(follow().isFinishing());
        CMBResponse.answerCode = 0;
        host.call("cmbPay", "{\"appid\":\"12306\"}");
        follow();
        assertEquals(Arrays.asList("支付失败", "支付成功"), host.answers);
    }

    @Test
    public void isInstalledCMB() throws Exception {
        PluginHost host = host();
        host.call("isInstalledCMB", "");
        ResolveInfo cmbApp = new ResolveInfo();
        cmbApp.activityInfo = new ActivityInfo();
        cmbApp.activityInfo.packageName = "cmb.app";
        cmbApp.activityInfo.name = "cmb.app.Main";
        // The CMB app counts as installed once a view intent for the cmbmobilebank scheme
        // resolves.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cmbmobilebank://")), cmbApp);
        host.call("isInstalledCMB", "");
        // 未安装 means not installed and 已经安装 means installed.
        assertEquals(Arrays.asList("未安装", "已经安装"), host.answers);
    }

    @Test
    public void setFlagMakesTheWindowSecureOnlyFor1() throws Exception {
        PluginHost host = host();
        host.call("setFlag", "0");
        // Any value but 1 leaves FLAG_SECURE clear.
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        host.call("setFlag", "1");
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void emptyParamsFailAndOtherResultsAreIgnored() throws Exception {
        PluginHost host = host();
        for (String method : new String[]{"icbcPay", "bestPay", "upPay", "cmbPay"}) {
            host.call(method, "");
        }
        // A result with request code 5 that carries no or unrelated data adds no answer.
        host.module.onActivityResult(5, Activity.RESULT_OK, null);
        host.module.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("other", "x"));
        // Empty params answer at once, UP_FAILED for upPay and WX_FAILED for the others, and no
        // screen is started.
        assertEquals(Arrays.asList("WX_FAILED", "WX_FAILED", "UP_FAILED", "WX_FAILED"), host.answers);
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }
}
