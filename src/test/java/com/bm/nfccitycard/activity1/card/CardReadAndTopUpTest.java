package com.bm.nfccitycard.activity1.card;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.nfccitycard.CardScreenTest;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.standin.SimulatedCard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Reading a card and topping it up through the native screens, with the simulated card. */
public class CardReadAndTopUpTest extends CardScreenTest {

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Lets the screen's delayed read run. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    @Test
    public void readingACardShowsItsNumberBalanceAndRecords() throws Exception {
        SimulatedCard card = new SimulatedCard("15001234", 5678, "0000", "20991231", 0x14);
        card.balance = 1250;
        card.addRecord(1, 0, "06", "20260101", "080000");
        card.addRecord(2, 500, "02", "20260102", "090000");
        ActivityController<ReadCardActivity> controller = Robolectric.buildActivity(ReadCardActivity.class).setup();
        controller.newIntent(card.tap());
        settle();
        ReadCardActivity screen = controller.get();
        assertEquals("1500123400005678", text(screen, R.id.tv_read_card_info_cardno));
        assertEquals("12.50元", text(screen, R.id.tv_read_card_info_balance));
        assertEquals(1, ((ListView) screen.findViewById(R.id.lv_read_card_info_list)).getAdapter().getCount());
    }
}
