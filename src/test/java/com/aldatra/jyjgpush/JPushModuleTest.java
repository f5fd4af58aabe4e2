/*
 * Drives the JYJGPush and JiguangPush plug-ins through PluginHost the way a page script does: each
 * call names a method and passes JSON text, and host.answers collects what the plug-in sends back,
 * in order. A notification tap is faked with JPushInterface.notificationOpened, then the main
 * looper is idled so deliveries queued there land before the asserts. The @After step calls
 * destroy on new instances of both modules, so state kept beyond one instance does not carry into
 * the next test.
 */
package com.aldatra.jyjgpush;

import android.app.Activity;

import com.bm.nfccitycard.PluginHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Both push plug-ins (JYJGPush here, JiguangPush with its start hook) as the script uses them. */
@RunWith(RobolectricTestRunner.class)
public class JPushModuleTest {
    /**
     * The extras the faked notification carries; a listening script must receive exactly this
     * text.
     */
    private static final String EXTRAS = "{\"msgtype\":\"1\",\"msgid\":\"42\"}";
    /**
     * Built anew for each test, since JUnit makes a new test object per test method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void scriptPageCloses() {
        new JPushModule().destroy();
        new com.aldatra.plugins.jiguang.JPushModule().destroy();
    }

    @Test
    public void aliasIsSetAndRemovedAfterRegistering() throws Exception {
        PluginHost host = new PluginHost(activity, "JYJGPush");
        host.call("registerPush", "");
        host.call("setAlias", "{\"alias\":\"13800000000\"}");
        host.call("removeAlias", "{}");
        // registerPush adds no answer, so three calls give two entries: "0" for setAlias, then "0"
        // for removeAlias.
        assertEquals(Arrays.<Object>asList("0", "0"), host.answers);
    }

    @Test
    public void startHookInitsPushSoAliasNeedsNoRegistering() throws Exception {
        PluginHost host = new PluginHost(activity, "JiguangPush");
        host.call("setAlias", "{\"alias\":\"13800000000\"}");
        host.call("setAlias", "{\"alias\":\"\"}");
        // The start hook lets the first alias succeed without registerPush; an empty alias answers
        // the SDK's invalid-alias code as text.
        assertEquals(Arrays.<Object>asList("0", "" + JPushInterface.ERROR_INVALID_ALIAS), host.answers);
    }

    @Test
    public void notificationClickReachesTheListeningScript() throws Exception {
        PluginHost host = new PluginHost(activity, "JYJGPush");
        host.call("addClickPushMessageListener", "{}");
        JPushInterface.notificationOpened(activity, EXTRAS);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.<Object>asList(EXTRAS), host.answers);
        // Besides the script answer, the tap also starts an activity.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void clickAfterAnAliasReachesTheClickListener() throws Exception {
        PluginHost jyjg = new PluginHost(activity, "JYJGPush");
        jyjg.call("registerPush", "");
        jyjg.call("addClickPushMessageListener", "{}");
        jyjg.call("setAlias", "{\"alias\":\"13800000000\"}");
        PluginHost jiguang = new PluginHost(activity, "JiguangPush");
        jiguang.call("addClickPushMessageListener", "{}");
        jiguang.call("setAlias", "{\"alias\":\"13800000000\"}");
        // One tap reaches the listeners of both plug-ins; each list holds its alias answer first,
        // then the extras.
        JPushInterface.notificationOpened(activity, EXTRAS);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.<Object>asList("0", EXTRAS), jyjg.answers);
        assertEquals(Arrays.<Object>asList("0", EXTRAS), jiguang.answers);
    }

    @Test
    public void clickWithNoScriptListeningIsKeptForTheFirstListener() throws Exception {
        JPushInterface.notificationOpened(activity, EXTRAS);
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        PluginHost host = new PluginHost(activity, "JiguangPush");
        host.call("addClickPushMessageListener", "{}");
        host.call("addClickPushMessageListener", "{}");
        // A tap with no listener is held and handed only to the first listener; the second
        // registration adds nothing.
        assertEquals(Arrays.<Object>asList(EXTRAS), host.answers);
    }
}
