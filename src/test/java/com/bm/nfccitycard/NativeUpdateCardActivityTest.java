/*
 * Tests the card audit screen, NativeUpdateCardActivity, against the Backend and answers list that
 * come from CardScreenTest. Each test registers a holder for the card number on the backend, taps
 * a SimulatedCard, and accepts the audit. The screen then exchanges transactions with the backend
 * and the card, and either answers the page with the card's new data after its result dialog is
 * confirmed, or shows a message in error_view. leaveAfter wraps one backend transaction so the
 * card leaves right after it, which checks the message for a failure at each write step.
 */
package com.bm.nfccitycard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.standin.CardTxns;
import com.bm.nfccitycard.standin.SimulatedCard;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NativeUpdateCardActivityTest extends CardScreenTest {
    @Before
    public void pointTheAuditAtTheBackend() {
        // cardModifyUrl is static, and refusalsAndServerErrors replaces backend, so the URL is set
        // again from the current server before every test.
        NativeUpdateCardActivity.cardModifyUrl = backend.url();
    }

    /**
     * The key must be the full number the card reads as, e.g. "15001234" followed by 00005678 for
     * card 5678.
     */
    private void holder(String cardNo, String type, boolean revoked) {
        CardTxns.Holder holder = new CardTxns.Holder();
        holder.cardtype = type;
        holder.validTo = "20991231";
        holder.username = "张三";
        holder.idno = "230102195001011234";
        // A revoked holder makes the audit end with the card blocked, as
        // auditBlocksTheCardOfARevokedHolder checks.
        holder.revoked = revoked;
        backend.holders.put(cardNo, holder);
    }

    /** Taps the card on the audit screen; returns the screen once it shows its question or message. */
    private NativeUpdateCardActivity tap(SimulatedCard card) {
        ActivityController<NativeUpdateCardActivity> screen = Robolectric.buildActivity(NativeUpdateCardActivity.class).setup();
        screen.newIntent(card.tap());
        // The tapped card is read through work posted to the main looper; after this idle,
        // error_desc holds the screen's question or message.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Accepts the audit and runs the main looper until the screen says how it went (10 s at most). */
    private Dialog audit(NativeUpdateCardActivity screen) throws InterruptedException {
        screen.findViewById(R.id.ok_action).performClick();
        // Stops at the first AlertDialog (the result) or a visible error_view, after at most 1000
        // rounds of a 10 ms sleep and a looper idle; if neither comes, the latest dialog is
        // returned anyway.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
                && screen.findViewById(R.id.error_view).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String message(NativeUpdateCardActivity screen) {
        return ((TextView) screen.findViewById(R.id.error_desc)).getText().toString();
    }

    @Test
    public void auditUpgradesTheCardToTheHoldersType() throws Exception {
        SimulatedCard card = new SimulatedCard("15001234", 5678, "0000", "20991231", 0x14);
        // Changes byte 1 of file 0x16 in 3F01; together with a holder of type "0700" the screen
        // asks for the audit.
        card.file("3F01", 0x16)[1] = 0x07;
        holder("1500123400005678", "0700", false);
        NativeUpdateCardActivity screen = tap(card);
        assertEquals("是否进行卡片审验？", message(screen));

        // Answers are read only after the result dialog's positive button is clicked and the
        // looper idled again.
        Dialog done = audit(screen);
        ((AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject read = JSON.parseObject((String) answers.get(0));
        assertEquals("1500123400005678", read.getString("cardNo"));
        // The holder's type "0700" comes back as 敬老卡, and the card's deposit 0x14 comes back
        // cleared to "00".
        assertEquals("敬老卡", read.getString("cardType"));
        assertEquals("00", read.getString("cardDeposit"));
        assertEquals("长期", read.getString("validDate"));
        assertEquals("张三", read.getString("realName"));
        assertEquals("230102195001011234", read.getString("idNumber"));
        assertTrue(read.getBooleanValue("updateCard"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void auditBlocksTheCardOfARevokedHolder() throws Exception {
        SimulatedCard card = new SimulatedCard("15001234", 5679, "0700", "20991231", 0);
        holder("1500123400005679", "0700", true);
        NativeUpdateCardActivity screen = tap(card);

        audit(screen);

        // The outcome is checked on the card rather than in answers, and a dialog is still showing
        // afterwards.
        assertTrue(card.blocked);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusalsAndServerErrors() throws Exception {
        // A card whose type and validity need nothing, with short historical bytes, opening the
        // screen: no audit, OK closes.
        SimulatedCard plain = new SimulatedCard("15001234", 5680, "0000", "20991231", 0x14);
        plain.historicalBytes = new byte[]{0x12, 0x34};
        NativeUpdateCardActivity screen = Robolectric.buildActivity(NativeUpdateCardActivity.class,
                plain.tap().setClass(RuntimeEnvironment.getApplication(), NativeUpdateCardActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("此卡无需审验", message(screen));
        screen.findViewById(R.id.ok_action).performClick();
        assertTrue(screen.isFinishing());

        // An elderly card whose holder the server does not know.
        screen = tap(new SimulatedCard("15001234", 5681, "0200", "20251231", 0));
        // Type "0200" with validity "20251231" is asked about, but no holder is registered for
        // 1500123400005681, so accepting the audit ends in the server-side error message.
        assertEquals("是否进行卡片审验？", message(screen));
        audit(screen);
        assertEquals("卡片升级异常，请咨询客服", message(screen));

        // A server that cannot be reached.
        backend.stop();
        // Built after the server is stopped, so the audit's first request cannot be sent.
        screen = tap(new SimulatedCard("15001234", 5682, "0200", "20251231", 0));
        audit(screen);
        assertEquals("网络异常，请咨询客服", message(screen));
        // A running server is put back into backend, which later steps and tests use.
        backend = new Backend().start();

        // The back arrow closes the screen.
        screen.findViewById(R.id.back_lay).performClick();
        // The screen is the unreachable-server one, still open after its error.
        assertTrue(screen.isFinishing());
        // None of these refusals or errors answered the page, and none ended in an AlertDialog
        // result.
        assertTrue(answers.isEmpty());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** The card leaves once the server has answered the txncode. */
    private void leaveAfter(String txncode, SimulatedCard card) {
        Backend.Txn txn = backend.txns.get(txncode);
        // Answers with the original handler first, then takes the card away, so the next card
        // command after this transaction fails.
        backend.txns.put(txncode, request -> {
            Map<String, Object> answer = txn.handle(request);
            card.leave();
            return answer;
        });
    }

    @Test
    public void aCardThatLeavesDuringTheAuditIsToldOf() throws Exception {
        // Before the holder's record is written to it.
        SimulatedCard card = new SimulatedCard("15001234", 5683, "0000", "20991231", 0x14);
        card.file("3F01", 0x16)[1] = 0x07;
        holder("1500123400005683", "0700", false);
        // The card leaves once cardRecordModify is answered, so writing the holder's record to the
        // card fails.
        leaveAfter("cardRecordModify", card);
        NativeUpdateCardActivity screen = tap(card);
        audit(screen);
        assertEquals("审验异常，请重新靠卡", message(screen));
        // The failure hides the loading view as well as showing its message.
        assertEquals(View.GONE, screen.findViewById(R.id.loading_view).getVisibility());

        // Before the deposit is cleared: the server hears that the card did not answer.
        List<String> notified = new ArrayList<>();
        // Keeps the original handler so the notify is still answered after its lstapdulist is
        // recorded.
        Backend.Txn notify = backend.txns.get("Card0005ModifyNotify");
        backend.txns.put("Card0005ModifyNotify", request -> {
            notified.add(request.get("lstapdulist"));
            return notify.handle(request);
        });
        card = new SimulatedCard("15001234", 5684, "0000", "20991231", 0x14);
        card.file("3F01", 0x16)[1] = 0x07;
        holder("1500123400005684", "0700", false);
        leaveAfter("cardModifyResp", card);
        screen = tap(card);
        audit(screen);
        // Exactly one notify was sent, and its lstapdulist is the empty string.
        assertEquals(Arrays.asList(""), notified);
        assertEquals("读卡异常", message(screen));
    }
}
