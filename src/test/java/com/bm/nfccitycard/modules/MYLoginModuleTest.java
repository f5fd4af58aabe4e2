/*
 * Checks that demoAuth answers the auth_code found in OpenAuthTask.resultData, or null when there
 * is none. The static field stands in the place of the authorisation result and is set directly by
 * the test.
 */
package com.bm.nfccitycard.modules;

import android.app.Activity;
import android.os.Bundle;

import com.alipay.sdk.app.OpenAuthTask;
import com.bm.nfccitycard.PluginHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MYLoginModuleTest {

    /**
     * Clears the static result so later tests start unauthorised.
     */
    @After
    public void unauthorised() {
        OpenAuthTask.resultData = null;
    }

    @Test
    public void demoAuthAnswersTheAuthCodeOrNull() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        PluginHost host = new PluginHost(page, "MYLoginModule");
        host.call("demoAuth", "{\"app_id\":\"2021000000000000\"}");
        OpenAuthTask.resultData = new Bundle();
        OpenAuthTask.resultData.putString("auth_code", "code-1");
        host.call("demoAuth", "{\"app_id\":\"2021000000000000\"}");
        // The first call, made while resultData was null, answered null; the second answered the
        // code from the bundle.
        assertEquals(Arrays.asList(null, "code-1"), host.answers);
    }
}
