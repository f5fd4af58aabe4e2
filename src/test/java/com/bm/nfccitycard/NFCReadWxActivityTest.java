/*
 * Drives NFCReadWxActivity under Robolectric, with ShadowCardIsoDep replacing the card connection
 * so a SimulatedCard can answer, and checks what the activity hands to the page's callback. setUp
 * installs a fresh recording callback and turns NFC on before each test, so every screen built
 * afterwards finds an enabled adapter. A test delivers a tap as a new intent, idles the main
 * looper so posted work runs, and reads the first answer as JSON. The read, timeout and refusal
 * paths each end with the activity finishing.
 */
package com.bm.nfccitycard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.standin.ShadowCardIsoDep;
import com.bm.nfccitycard.standin.SimulatedCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class NFCReadWxActivityTest {
    /**
     * Everything the activity passed to HRBCSTApplication.mJSCallback, in order; setUp replaces it
     * with a new empty list, so indexes count from zero within each test.
     */
    private List<Object> answers;

    @Before
    public void setUp() {
        // The page's script hands its callback over before it opens the read page.
        answers = PageCallback.install();
        // A phone with NFC switched on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Without an enabled adapter the activity takes the NFC-off path, closing and opening the
        // NFC settings, as the last part of refusals shows.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    @Test
    public void tappedCardIsAnsweredToThePage() {
        // The last argument 0x14 comes back as cardDeposit "14", and the "20991231" validity comes
        // back as 长期.
        SimulatedCard card = new SimulatedCard("15001234", 5678, "0100", "20991231", 0x14);
        card.balance = 2350;
        // Records 7 and 8 are added oldest first, but the answer lists them newest first: record 8
        // (5000, type "02") is index 0 and reads 充值, and record 7 reads 消费.
        card.addRecord(7, 200, "06", "20261201", "081500");
        card.addRecord(8, 5000, "02", "20261210", "193000");
        ActivityController<NFCReadWxActivity> page = Robolectric.buildActivity(NFCReadWxActivity.class).setup();
        // setup() already shows a progress dialog while waiting for a tap; the read must close it.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        page.newIntent(card.tap());
        // The read completes through work posted to the main looper; without this idle, answers
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject read = JSON.parseObject((String) answers.get(0));
        assertEquals("1500123400005678", read.getString("cardNo"));
        assertEquals("2350", read.getString("balance"));
        assertEquals("01", read.getString("cardUseState"));
        assertEquals("14", read.getString("cardDeposit"));
        assertEquals("学生卡", read.getString("cardType"));
        assertTrue(read.getBooleanValue("validDateShow"));
        assertEquals("长期", read.getString("validDate"));
        assertEquals(2, read.getJSONArray("recordList").size());
        JSONObject newest = read.getJSONArray("recordList").getJSONObject(0);
        assertEquals("8", newest.getString("serial"));
        assertEquals("5000", newest.getString("money"));
        // time joins the record's date and time strings: "20261210" + "193000".
        assertEquals("20261210193000", newest.getString("time"));
        assertEquals("充值", newest.getString("type"));
        assertEquals("消费", read.getJSONArray("recordList").getJSONObject(1).getString("type"));
        assertFalse(dialog.isShowing());
        assertTrue(page.get().isFinishing());
        // After the page closes, the tapped card's handle is still held in
        // HRBCSTApplication.isoDep.
        assertTrue(HRBCSTApplication.isoDep != null);
    }

    @Test
    public void pageClosesWhenTheCountdownEnds() throws Exception {
        NFCReadWxActivity page = Robolectric.buildActivity(NFCReadWxActivity.class).setup().get();
        // Shortens the countdown so the page times out within the loop below, which sleeps real
        // time between idles for at most 50 × 100 ms.
        page.count = 3;
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 50 && !page.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(page.isFinishing());
        assertFalse(dialog.isShowing());
        // A timeout closes the page and its dialog without answering the page.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void refusals() {
        // An M1 card is refused.
        ActivityController<NFCReadWxActivity> page = Robolectric.buildActivity(NFCReadWxActivity.class).setup();
        // The refusal is answered as plain text, not JSON, and is the first entry.
        page.newIntent(SimulatedCard.tapM1());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("不支持M1卡", answers.get(0));
        assertTrue(page.get().isFinishing());
        page.destroy();

        // A card that leaves before it is read.
        SimulatedCard card = new SimulatedCard("15001234", 5678, "0100", "20991231", 0x14);
        page = Robolectric.buildActivity(NFCReadWxActivity.class).setup();
        Intent tap = card.tap();
        // The card leaves after its intent is made but before delivery, so the read's first
        // exchange with it fails.
        card.leave();
        page.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        // remove(1) both checks this answer and drops it, so index 1 is free for the no-NFC
        // refusal below.
        assertEquals("读卡错误，请重试", answers.remove(1));
        page.destroy();

        // A phone without NFC.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        page = Robolectric.buildActivity(NFCReadWxActivity.class).setup();
        assertEquals("您的手机不支持NFC功能", answers.get(1));
        assertTrue(page.get().isFinishing());
        page.destroy();
        // setNfcHardwareExists is static on ShadowNfcAdapter, so it is set back before the next
        // screen is built.
        ShadowNfcAdapter.setNfcHardwareExists(true);

        // NFC switched off: the page closes and opens the NFC settings.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        page = Robolectric.buildActivity(NFCReadWxActivity.class).setup();
        assertTrue(page.get().isFinishing());
        assertEquals(android.provider.Settings.ACTION_NFC_SETTINGS,
                shadowOf(page.get()).getNextStartedActivity().getAction());
        // The NFC-off path answers nothing: answers still holds only the M1 and no-NFC refusals.
        assertEquals(2, answers.size());
        page.destroy();
    }
}
