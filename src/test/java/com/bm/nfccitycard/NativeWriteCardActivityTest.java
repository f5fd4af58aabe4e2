/*
 * Tests the top-up screen NativeWriteCardActivity. open builds it with a metaData JSON order
 * (ordid, amount in fen, the backend's url) as an intent extra, a SimulatedCard's tap is
 * delivered, and await idles the main looper until the page is answered or error_view appears.
 * Success is checked on the card's balance and the JSON answer, and refusals on the error_desc
 * text. The server and answers come from CardScreenTest, and a test that stops the server starts a
 * new one at its end.
 */
package com.bm.nfccitycard;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.standin.SimulatedCard;
import com.bm.nfccitycard.utils.HebNetUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NativeWriteCardActivityTest extends CardScreenTest {

    /** Runs the main looper until the screen has answered or shows an error (10 s at most). */
    static void await(View errorView, List<Object> answers) throws InterruptedException {
        // Stops at the first answer or visible error, after at most 1000 rounds of 10 ms; if
        // neither comes, it returns quietly and the asserts that follow fail.
        for (int i = 0; i < 1000 && answers.isEmpty() && errorView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A plain intent: the screen opens with no card and waits for a tap.
     */
    private ActivityController<NativeWriteCardActivity> open(String ordid, int fen) {
        return open(new Intent(), ordid, fen);
    }

    /** Opens the screen with the intent (a tap's when the card launches it) and the page's order. */
    private ActivityController<NativeWriteCardActivity> open(Intent intent, String ordid, int fen) {
        JSONObject metaData = new JSONObject();
        metaData.put("ordid", ordid);
        metaData.put("cardNo", "1500123400005678");
        metaData.put("customerno", "10000001");
        metaData.put("voucherno", "V" + ordid);
        metaData.put("url", backend.url());
        // The amount travels as a string of fen: "5000" on a balance of 300 gives 5300.
        metaData.put("chargeamt", String.valueOf(fen));
        return Robolectric.buildActivity(NativeWriteCardActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), NativeWriteCardActivity.class).putExtra("metaData", metaData.toJSONString())).setup();
    }

    @Test
    public void topUpIsWrittenToTheTappedCard() throws Exception {
        SimulatedCard card = new SimulatedCard("15001234", 5678, "0000", "20991231", 0x14);
        card.balance = 300;
        ActivityController<NativeWriteCardActivity> screen = open("O1", 5000);

        // Order O1 adds 5000 to 300: the card ends at 5300, and the answer reports that balance
        // with the top-up first in recordList as 充值.
        screen.newIntent(card.tap());
        await(screen.get().findViewById(R.id.error_view), answers);

        assertEquals(5300, card.balance);
        JSONObject read = JSON.parseObject((String) answers.get(0));
        assertEquals("1500123400005678", read.getString("cardNo"));
        assertEquals("5300", read.getString("balance"));
        JSONObject record = read.getJSONArray("recordList").getJSONObject(0);
        assertEquals("5000", record.getString("money"));
        assertEquals("充值", record.getString("type"));
        assertEquals(View.GONE, screen.get().findViewById(R.id.loading_view).getVisibility());

        // A card that launches the screen is topped up once.
        answers.clear();
        // The same card, now at 5300, launches the screen with 700 more: 6000, and a single
        // answer.
        screen = open(card.tap(), "O6", 700);
        await(screen.get().findViewById(R.id.error_view), answers);
        assertEquals(6000, card.balance);
        assertEquals(1, answers.size());

        // NFC off when the screen opens; switched on in the settings it opens, the tap is read.
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        nfc.setEnabled(false);
        screen = open("O7", 100);
        nfc.setEnabled(true);
        screen.newIntent(card.tap());
        // Waits for a second answer rather than using await, because answers already holds the O6
        // answer and await would return at once.
        for (int i = 0; i < 1000 && answers.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 6000 + 100 from order O7.
        assertEquals(6100, card.balance);
    }

    @Test
    public void refusalsAndServerErrors() throws Exception {
        SimulatedCard card = new SimulatedCard("15001234", 5678, "0000", "20991231", 0x14);

        // A request the server cannot verify is refused, and the card keeps its balance.
        backend.appSignKey = signWithNewKey();
        HebNetUtil.rsaModulus = "YOUR_RSA_MODULUS_HEX";
        ActivityController<NativeWriteCardActivity> screen = open("O2", 100);
        screen.newIntent(card.tap());
        View errorView = screen.get().findViewById(R.id.error_view);
        await(errorView, answers);
        assertEquals("验签失败", ((TextView) screen.get().findViewById(R.id.error_desc)).getText().toString());
        // The refusal comes before any write to the card: its balance stays 0.
        assertEquals(0, card.balance);
        // OK sends the page to the order list.
        screen.get().findViewById(R.id.ok_action).performClick();
        // OK on this error answers the page with the text "goToOrderList", not JSON.
        assertEquals("goToOrderList", answers.get(0));
        screen.destroy();

        // A card that refuses the top-up (blocked): the server's refusal is shown.
        backend.appSignKey = signWithNewKey();
        card.blocked = true;
        answers.clear();
        screen = open("O3", 100);
        screen.newIntent(card.tap());
        errorView = screen.get().findViewById(R.id.error_view);
        await(errorView, answers);
        assertEquals("卡片圈存初始化失败", ((TextView) screen.get().findViewById(R.id.error_desc)).getText().toString());
        // The page is not answered on this refusal.
        assertTrue(answers.isEmpty());
        screen.destroy();

        // An M1 card is refused, and the back arrow closes the screen.
        screen = open("O4", 100);
        screen.newIntent(SimulatedCard.tapM1());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("不支持M1卡", ((TextView) screen.get().findViewById(R.id.error_desc)).getText().toString());
        screen.get().findViewById(R.id.back_lay).performClick();
        assertTrue(screen.get().isFinishing());

        // A server that cannot be reached.
        backend.stop();
        screen = open("O5", 100);
        screen.newIntent(new SimulatedCard("15001234", 5679, "0000", "20991231", 0).tap());
        errorView = screen.get().findViewById(R.id.error_view);
        await(errorView, answers);
        assertEquals("网络异常", ((TextView) screen.get().findViewById(R.id.error_desc)).getText().toString());
        // A running server is put back into backend for whatever uses the field next.
        backend = new Backend().start();
    }
}
