/*
 * Drives the Weex-hosting screens under Robolectric and checks what each one renders, records and
 * releases. WXPageActivity is built from an intent that names a bundle, and the main looper is
 * drained. The result is then read from the container's first text view, from the window colours,
 * or from the event names the page's WXSDKInstance has collected. Tests that reach the network
 * start a Backend through Servers and stop it in finally. Tests that use the Bluetooth reader put
 * a SimulatedCard into the static BleBusiness.inRange map, connect through the application's
 * shared bleBusiness, and clear the map at the end.
 */
package com.bm.nfccitycard;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.bm.nfccitycard.module.NavigatorActivityManager;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.standin.SimulatedCard;
import com.bsit.bsitblesdk.BleBusiness;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeexPagesTest {

    /**
     * Runs the full create, start and resume sequence with the given intent, then drains the main
     * looper so that work the page posted during setup has run before the caller looks at it.
     */
    private static ActivityController<WXPageActivity> page(Intent intent) {
        ActivityController<WXPageActivity> page = Robolectric.buildActivity(WXPageActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static List<String> events(Activity page) {
        // Reads the page's private mWXSDKInstance by reflection, so renaming that field fails here
        // at run time, not at compile time. The list returned is the instance's own, so events
        // recorded later also show up in it.
        return ((WXSDKInstance) ReflectionHelpers.getField(page, "mWXSDKInstance")).globalEvents;
    }

    private static String shown(ViewGroup container) {
        // Assumes the rendered tree is the container, then a group, then a text view as that
        // group's first child. Any other shape throws and fails the test.
        return ((TextView) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void pageOfTheBundleUrlIsShownInItsColours() {
        // The metaData extra is a JSON object, and its pageBgColor and statusBarBgColor strings
        // are the colours checked below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPageActivity.class)
                .putExtra("bundleUrl", "weex/js/busQRCode.js")
                .putExtra("metaData", "{\"statusBarBgColor\":\"#FF0000\",\"pageBgColor\":\"#00FF00\"}");
        ActivityController<WXPageActivity> controller = page(intent);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        WXPageActivity page = controller.get();
        // Exactly one child after the pause and resume means coming back did not add a second
        // rendered view next to the first.
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.container)).getChildCount());

        assertTrue(shown((ViewGroup) page.findViewById(R.id.container)).contains("乘车码"));
        // The pageBgColor #00FF00 comes out as Color.GREEN and the statusBarBgColor #FF0000 as
        // Color.RED, so the six-digit hex strings become opaque colours.
        assertEquals(Color.GREEN, ((ColorDrawable) page.findViewById(R.id.layout).getBackground()).getColor());
        assertEquals(Color.RED, page.getWindow().getStatusBarColor());

        // The intent's data names the page when there is no bundleUrl.
        page = page(new Intent(Intent.ACTION_VIEW, Uri.parse("weex/js/nfcResult.js"))).get();
        assertTrue(shown((ViewGroup) page.findViewById(R.id.container)).contains("读卡结果"));
    }

    @Test
    public void backOnTheLoginPageClosesEveryPageAndExits() {
        // The recharge page is built first so that it is already open when back is pressed on the
        // login page; its finishing proves that back closes other pages too.
        ActivityController<NFCRechargeWxActivity> recharge = Robolectric.buildActivity(NFCRechargeWxActivity.class).setup();
        WXPageActivity login = page(new Intent().putExtra("bundleUrl", "weex/js/login.js")).get();
        final List<Integer> exits = new ArrayList<Integer>();
        // The current manager is saved so that the finally block can put it back for the rest of
        // the test run.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every permission check, so that only exit is intercepted and restoring the
            // saved manager is not refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Records the status and throws instead of letting the JVM stop, which unwinds out
                // of onBackPressed into the catch below.
                exits.add(status);
                throw new SecurityException("exit");
            }
        });
        try {
            login.onBackPressed();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(Arrays.asList(0), exits);
        assertTrue(login.isFinishing());
        // Both pages are finishing even though the exit threw, so closing them happens before
        // System.exit is reached.
        assertTrue(recharge.get().isFinishing());
    }

    @Test
    public void settingsPageChecksTheVersionWhenAsked() throws Exception {
        Backend backend = Servers.start();
        // The published 1.0.8 is newer than the installed 1.0.7, so the first check offers a
        // download.
        backend.publishVersion("1.0.8", "1");
        try {
            ActivityController<WXPageActivity> settings = page(new Intent().putExtra("bundleUrl", "weex/js/settings.js"));
            // Coming back to the page renders it again, and it still listens once.
            settings.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            int listening = 0;
            // Counts the application's registered receivers whose filter has the
            // checkUpdateVersion action. A count of 2 would mean each resume adds another
            // listener, and one broadcast would be handled twice.
            for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                listening += receiver.getIntentFilter().hasAction("checkUpdateVersion") ? 1 : 0;
            }
            assertEquals(1, listening);

            settings.get().sendBroadcast(new Intent("checkUpdateVersion"));
            AlertDialog dialog = null;
            // The check completes asynchronously. The loop sleeps 50 ms and drains the looper up
            // to 100 times, about 5 seconds, until a dialog appears; if none appears, the title
            // check below fails.
            for (int i = 0; i < 100 && dialog == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                dialog = ShadowAlertDialog.getLatestAlertDialog();
            }
            assertEquals("有重大更新，请立即下载", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The started intent's data must equal backend.downurl parsed as a Uri, so the link is
            // passed through unchanged.
            assertEquals(Uri.parse(backend.downurl), shadowOf(settings.get()).getNextStartedActivity().getData());

            // The installed version (the manifest's versionName) is the published one.
            backend.publishVersion("1.0.7", "0");
            settings.get().sendBroadcast(new Intent("checkUpdateVersion"));
            // Uses the same polling as above, this time waiting for any toast.
            for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
            settings.destroy();
        } finally {
            // Runs even when an assertion fails, so the backend is always stopped before the next
            // test.
            backend.stop();
        }
    }

    @Test
    public void rechargePageRefreshesOnReturnAndClosesWhenAnotherPageSays() {
        ActivityController<NFCRechargeWxActivity> recharge = Robolectric.buildActivity(NFCRechargeWxActivity.class).setup();
        // Nothing is recorded during setup's first resume. Only the return after a pause sends
        // refreshAuthState, and it sends it once.
        assertTrue(events(recharge.get()).isEmpty());
        recharge.pause().resume();
        assertEquals(Arrays.asList("refreshAuthState"), events(recharge.get()));

        // Closes whichever page is registered under cardRecharge; the recharge page finishing
        // shows it registered under that name.
        NavigatorActivityManager.finishActivity("cardRecharge");
        assertTrue(recharge.get().isFinishing());
    }

    /** Puts a Bluetooth reader with a card on it in range and connects to it, as the scan page does. */
    private static void connectReader() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Maps the reader address to the simulated card's answer method, so connect and transmit
        // on that address are answered by the card.
        BleBusiness.inRange.put("123456789012", new SimulatedCard("15001234", 5678, "0000", "20991231", 0)::answer);
        // The connection must succeed here, or the later readerConnected checks would prove
        // nothing.
        assertTrue(HRBCSTApplication.bleBusiness.connect("123456789012"));
    }

    private static boolean readerConnected() {
        // Sends one fixed command to the reader and treats any non-null reply as a live
        // connection. Once the reader is let go, the same call returns null.
        return HRBCSTApplication.bleBusiness.transmit(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00}) != null;
    }

    @Test
    public void rechargeOrderPageRefreshesOnReturnAndLetsGoOfTheReaderOnBack() {
        connectReader();
        ActivityController<NFCRechargeCardOrdWxActivity> order = Robolectric.buildActivity(NFCRechargeCardOrdWxActivity.class).setup();
        order.pause().resume();
        assertEquals(Arrays.asList("refreshAuthState"), events(order.get()));
        assertTrue(readerConnected());

        order.get().onBackPressed();
        assertTrue(order.get().isFinishing());
        // Back both finishes the page and disconnects the reader.
        assertFalse(readerConnected());
        // inRange is static, so the address is removed to keep it from answering in later tests.
        BleBusiness.inRange.clear();
    }

    @Test
    public void resultPageLetsGoOfTheReaderWhenClosed() {
        connectReader();
        ActivityController<NFCResultWxActivity> result = Robolectric.buildActivity(NFCResultWxActivity.class).setup();
        assertTrue(readerConnected());

        NavigatorActivityManager.finishActivity("NFCResultWxActivity");
        // The reader is released by the time the page has been finished and has gone through stop
        // and destroy.
        result.pause().stop().destroy();
        assertFalse(readerConnected());
        BleBusiness.inRange.clear();
    }

    @Test
    public void busCodePageIsSecureBrightAndFollowsTheStatusColour() {
        ActivityController<ScanWxActivity> scan = Robolectric.buildActivity(ScanWxActivity.class).setup();
        ScanWxActivity page = scan.get();
        WindowManager.LayoutParams window = page.getWindow().getAttributes();
        // FLAG_SECURE keeps the screen out of screenshots, FLAG_KEEP_SCREEN_ON stops it timing
        // out, and a brightness of 1.0 is the window's maximum.
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1.0f, window.screenBrightness, 0);
        // Unlike the recharge pages, this page records its refresh event on the first setup,
        // without a return.
        assertEquals(Arrays.asList("busCodeRefreshData"), events(page));

        // The toWhite extra picks the status bar colour: "1" gives white and "0" gives the theme's
        // colorPrimaryDark. Broadcasts are delivered through the main looper, so it is drained
        // before each check.
        page.sendBroadcast(new Intent("change.status.color").putExtra("toWhite", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, page.getWindow().getStatusBarColor());
        page.sendBroadcast(new Intent("change.status.color").putExtra("toWhite", "0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getResources().getColor(R.color.colorPrimaryDark), page.getWindow().getStatusBarColor());
        scan.destroy();
    }

    @Test
    public void refusals() {
        // No page named: the host says so and closes.
        WXPageActivity page = page(new Intent()).get();
        // An intent with neither a bundleUrl nor data makes the page show this toast and finish.
        assertEquals("the uri is empty!", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());

        // A page that is not in the assets shows nothing.
        page = page(new Intent().putExtra("bundleUrl", "weex/js/none.js")).get();
        // A bundleUrl that is missing from the assets leaves the container empty, and the page
        // neither finishes nor shows an error dialog.
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.container)).getChildCount());
        assertFalse(page.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
