package com.aldatra.jyhebthridpay;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.aldatra.jyhebthridpay.inter.BestPayCallback;
import com.aldatra.jyhebthridpay.pbPay.PbWebviewActivity;
import com.unionpay.UPPayAssistEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {

    @After
    public void unpaid() {
        UPPayAssistEx.payResult = "cancel";
    }

    @Test
    public void upPayActivityAnswersTheBuilderCallback() {
        final List<String> answers = new ArrayList<>();
        new ThirdPayBuilder().setCallbackListener(new BestPayCallback() {
            @Override
            public void bestPayCallback(String message) {
                answers.add(message);
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UPPayActivity.class).putExtra("orderInfo", "tn-1");
        for (String result : new String[]{"cancel", "success"}) {
            UPPayAssistEx.payResult = result;
            Activity screen = Robolectric.buildActivity(UPPayActivity.class, intent).setup().get();
            ShadowLooper.idleMainLooper();
            assertTrue(screen.isFinishing());
            assertEquals(WindowManager.LayoutParams.FLAG_SECURE, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        }
        assertEquals(Arrays.asList("用户取消了云闪付支付", "云闪付支付成功"), answers);
        UPPayActivity noData = Robolectric.buildActivity(UPPayActivity.class, intent).get();
        noData.onActivityResult(10, Activity.RESULT_CANCELED, null);
        assertTrue(noData.isFinishing());
    }

    @Test
    public void pbWebviewBackReturnsTheResponse() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PbWebviewActivity.class)
                .putExtra("url", "http://127.0.0.1:1/pay").putExtra("method", "pay").putExtra("requestData", "a=1");
        Activity screen = Robolectric.buildActivity(PbWebviewActivity.class, intent).setup().get();
        screen.findViewById(R.id.titleBar).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(100, shadowOf(screen).getResultCode());
        assertEquals(-1, shadowOf(screen).getResultIntent().getIntExtra("respcode", 0));
        assertEquals("未支付", shadowOf(screen).getResultIntent().getStringExtra("respmsg"));
    }
}
