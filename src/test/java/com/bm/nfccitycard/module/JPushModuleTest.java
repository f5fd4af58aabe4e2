/*
 * Checks that the jPush module's setAlias and removeAlias reach JPushInterface. Each call ends in
 * a broadcast whose errorCode tells whether the alias was taken, and JPushInterface.alias holds
 * what was set. The module never answers the page.
 */
package com.bm.nfccitycard.module;

import android.app.Activity;
import android.content.Intent;

import com.bm.nfccitycard.PluginHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JPushModuleTest {
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();

    private int lastAliasError() {
        List<Intent> sent = shadowOf(page.getApplication()).getBroadcastIntents();
        // Only the latest broadcast counts, and it must be a receive-message one; -1 means it
        // carried no errorCode.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(JPushInterface.ACTION_RECEIVE_MESSAGE, last.getAction());
        return last.getIntExtra("errorCode", -1);
    }

    @Test
    public void setAndRemoveAliasReachJPush() throws Exception {
        JPushInterface.init(page);
        PluginHost host = new PluginHost(page, "jPush");
        host.call("setAlias", "{\"alias\":\"13800000000\"}");
        assertEquals(0, lastAliasError());
        // An empty alias is refused with ERROR_INVALID_ALIAS and leaves the earlier alias in
        // place.
        host.call("setAlias", "{\"alias\":\"\"}");
        assertEquals(JPushInterface.ERROR_INVALID_ALIAS, lastAliasError());
        assertEquals("13800000000", JPushInterface.alias);
        host.call("removeAlias", "");
        assertEquals(0, lastAliasError());
        // removeAlias clears the alias to null, with error code 0.
        assertEquals(null, JPushInterface.alias);
        assertTrue(host.answers.isEmpty());
    }
}
