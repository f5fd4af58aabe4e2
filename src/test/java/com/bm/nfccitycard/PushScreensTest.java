/*
 * Checks which screen a JPush notification click opens, chosen by msgtype in the extra JSON, and
 * then drives the screens it opens. click reports the click, idles the looper, and drains the
 * application's queue of started activities, keeping the last intent that is not ACTION_MAIN. The
 * ride-records screen is also checked for its tab switch, for surviving recreation, and for going
 * on to MainActivity when closed.
 */
package com.bm.nfccitycard;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bm.nfccitycard.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushScreensTest {

    /** A notification click through JPush, and the screen it opened besides the app's start (what JPushMessageReceivers open). */
    private static Intent click(String extra) {
        JPushInterface.notificationOpened(RuntimeEnvironment.getApplication(), extra);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = null;
        // Draining the whole queue leaves it empty, so the next click sees only the activities it
        // started itself.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // ACTION_MAIN starts are skipped, so the result is the last other start, or null when
            // only the app start was started.
            opened = Intent.ACTION_MAIN.equals(next.getAction()) ? opened : next;
        }
        return opened;
    }

    @Test
    public void rideRecordsOpenFromAPushWithTwoTabs() {
        // msgtype "3" opens QRCodeRecordListActivity, and that intent then builds the screen.
        Intent opened = click("{\"msgtype\":\"3\"}");
        assertEquals(QRCodeRecordListActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<QRCodeRecordListActivity> records = Robolectric.buildActivity(QRCodeRecordListActivity.class, opened).setup();
        QRCodeRecordListActivity screen = records.get();
        assertTrue(screen.normalFragment.isVisible());

        // Clicking exceptionTv swaps which fragment is visible and colors that tab
        // colorPrimaryDark.
        screen.findViewById(R.id.exceptionTv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.exceptionFragment.isVisible());
        assertFalse(screen.normalFragment.isVisible());
        assertEquals("暂无异常乘车记录", ((TextView) screen.exceptionFragment.getView()).getText().toString());
        assertEquals(screen.getResources().getColor(R.color.colorPrimaryDark), ((TextView) screen.findViewById(R.id.exceptionTv)).getCurrentTextColor());

        // Turning the phone keeps the screen; closing it goes on to the main screen.
        records.recreate();
        // Recreating the screen must not start any other activity.
        assertNull(shadowOf(records.get()).getNextStartedActivity());
        records.get().findViewById(R.id.back_lay).performClick();
        // The start of MainActivity is looked for only after the screen has been paused, stopped
        // and destroyed.
        records.pause().stop().destroy();
        assertEquals(MainActivity.class.getName(), shadowOf(records.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherPushesOpenTheMetroErrorOrTheMainScreen() {
        Intent metro = click("{\"msgtype\":\"1\",\"msgid\":\"T2026\"}");
        assertEquals(MetroErrorActivity.class.getName(), metro.getComponent().getClassName());
        // msgid comes back as tradeId in the metaData extra, and fromPush is set to true.
        assertEquals("{\"tradeId\":\"T2026\"}", metro.getStringExtra("metaData"));
        assertTrue(metro.getBooleanExtra("fromPush", false));
        Robolectric.buildActivity(MetroErrorActivity.class, metro).setup();

        // msgtype "2" opens MainActivity.
        assertEquals(MainActivity.class.getName(), click("{\"msgtype\":\"2\"}").getComponent().getClassName());

        // A click without the message's JSON opens nothing.
        assertNull(click("not json"));
    }
}
