/*
 * For each WeChat callback screen, checks that an intent naming it in the com.bm.nfccitycard
 * package resolves through the package manager, which Robolectric fills from the app manifest. It
 * also checks that the screen closes itself during setup.
 */
package com.bm.nfccitycard.wxapi;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivityTest {

    @Test
    public void weChatReturnsToDeclaredScreensThatClose() {
        for (Class<? extends Activity> screen : new Class[]{WXEntryActivity.class, WXPayEntryActivity.class}) {
            Intent back = new Intent().setClassName("com.bm.nfccitycard", screen.getName());
            assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0));
            assertTrue(Robolectric.buildActivity(screen, back).setup().get().isFinishing());
        }
    }
}
