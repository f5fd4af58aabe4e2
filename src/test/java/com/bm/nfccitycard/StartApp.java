/*
 * Runs the whole app headless and prints what each screen shows. Without -Dplugin it starts the
 * local Backend, grants every requested permission, optionally places a simulated card on a reader
 * for a scanned code, and adds merchants near the location. It then follows the chain of started
 * activities from the launcher or a chosen screen: it sets each one up, awaits its replies, prints
 * its visible text, and takes the next started intent, swiping a pager to its end when nothing was
 * started. With -Dplugin it builds a host page instead, calls the module and follows the
 * activities the module starts.
 */
package com.bm.nfccitycard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bm.nfccitycard.standin.IpEchoServer;
import com.aldatra.flashmp.core.define.Constants;
import com.aldatra.flashmp.standin.FlashMPCloud;
import com.aldatra.securitylib.SecuritySDK;
import com.baidu.location.LocationClient;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.standin.SimulatedCard;
import com.bsit.bsitblesdk.BleBusiness;
import com.bm.nfccitycard.standin.MerchantTxns.Merchant;
import com.kernal.passportreader.sdk.utils.DeviceTool;
import com.mylhyl.zxing.scanner.ScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would (run: mvn -q test -Dtest=StartApp), with the backend stand-in
 * on 127.0.0.1 (its log shows the SMS codes it sends).
 * -Dscreen=<activity class> -Dextras=key=value,... starts that screen instead of the launcher;
 * -Dplugin=<name> -Dmethod=<m> -Dargs=<json> calls a plug-in module as the uni-app host does.
 * Prints each screen's class and visible text and saves the last one as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The plug-in branch returns early, so the Backend and merchants below are never set up
        // for it.
        String plugin = System.getProperty("plugin", "");
        if (!plugin.isEmpty()) {
            IpEchoServer ipEcho = new IpEchoServer();
            // The device's public-IP lookup is pointed at a local echo server.
            DeviceTool.netIpUrl = ipEcho.url();
            // The light-app cloud with two light apps of the group "bus", and the keys it shares.
            FlashMPCloud cloud = new FlashMPCloud();
            cloud.addApp("101", "公交卡", "bus", true, false);
            cloud.addApp("102", "证件照", "bus", false, true);
            // The cloud address and keys go into statics before the host page and module are
            // built.
            Constants.Restful.cloudUrl = cloud.url();
            SecuritySDK.VALUES.put("KEY_HTTP_RSA_MODULE", cloud.httpModulus());
            SecuritySDK.VALUES.put("KEY_CLOUD_ROOT_KEY", cloud.rootKey);
            SecuritySDK.VALUES.put("KEY_LOCAL_CACHE_ROOT_KEY", "00112233445566778899AABBCCDDEEFF0011223344556677");
            Activity host = Robolectric.buildActivity(PluginHost.Page.class).setup().get();
            PluginHost module = new PluginHost(host, plugin);
            // -Dmethod has no default, and -Dargs defaults to an empty JSON object.
            module.call(System.getProperty("method"), System.getProperty("args", "{}"));
            // With a duration, idleMainLooper advances the looper clock by five seconds and runs
            // the tasks that fall due in that span.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // Only activities started from the host are followed; anything those activities start
            // in turn is not.
            for (Intent next; (next = shadowOf(host).getNextStartedActivity()) != null; ) {
                System.out.println("== " + next.getComponent().getClassName());
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            }
            // At most 100 rounds of 50 ms, about five seconds, ending as soon as the first answer
            // arrives.
            for (int i = 0; i < 100 && module.answers.isEmpty(); i++) {
                Thread.sleep(50); // answers that a module's own thread sends
                ShadowLooper.idleMainLooper();
            }
            System.out.println(plugin + "." + System.getProperty("method") + " answered: " + module.answers);
            ipEcho.stop();
            cloud.stop();
            return;
        }
        Backend backend = Servers.start();
        List<Object> pageAnswers = PageCallback.install();
        // The user allows what the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        String qrcode = System.getProperty("qrcode", "");
        if (!qrcode.isEmpty()) {
            // A Bluetooth card reader with a card on it, its QR code held in front of the camera.
            SimulatedCard card = new SimulatedCard("15001234", 5678, "0000", "20991231", 0x14);
            card.balance = 1000;
            // The reader is registered under the code's first 12 characters, or the whole code if
            // it is shorter, so a code made of a MAC and a suffix reaches the reader under that
            // MAC.
            BleBusiness.inRange.put(qrcode.substring(0, Math.min(12, qrcode.length())), card::answer);
            ScannerView.showCode(qrcode);
        }
        // Merchants around the device (the location stand-in's position) for the merchant screens.
        backend.merchants.add(new Merchant("城市通充值点", LocationClient.longitude, LocationClient.latitude + 0.0027, "1101", "小吃"),
                Files.readAllBytes(Paths.get("src/main/res/drawable/pic1.png")));
        backend.merchants.add(new Merchant("松花江酒店", LocationClient.longitude + 0.006, LocationClient.latitude, "0100", "酒店"), null);
        backend.merchants.add(new Merchant("道外售卡网点", LocationClient.longitude, LocationClient.latitude - 0.018, "0110", "生活服务"), null);
        Intent intent = launchIntent();
        Activity last = null;
        // At most 20 screens are visited, which ends a chain of screens that keep starting one
        // another.
        for (int i = 0; i < 20 && intent != null; i++) {
            Class<?> screen;
            try {
                // A class that is not on the test classpath ends the walk instead of failing the
                // test.
                screen = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                System.out.println(intent.getComponent().getClassName() + " is not in the build");
                break;
            }
            last = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
            // Five seconds of looper time run first, then the loop waits for network replies.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            Servers.awaitReplies();
            // Only when a QR code was given: up to 40 rounds of 50 ms, ending once the page has an
            // answer.
            for (int wait = 0; wait < 40 && !qrcode.isEmpty() && pageAnswers.isEmpty(); wait++) {
                Thread.sleep(50); // the reader answers on its own thread
                ShadowLooper.idleMainLooper();
            }
            System.out.println("== " + screen.getName());
            print(last.getWindow().getDecorView());
            // Only the next started activity is followed; any other activities that screen started
            // are ignored.
            intent = shadowOf(last).getNextStartedActivity();
            // When the screen started nothing, a pager such as a guide may stand in the way;
            // swiping it to its last page and tapping there can start the next screen.
            if (intent == null && swipeToEnd(last.getWindow().getDecorView())) {
                ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
                intent = shadowOf(last).getNextStartedActivity();
            }
        }
        if (!pageAnswers.isEmpty()) {
            System.out.println("the page was answered: " + pageAnswers);
        }
        if (last != null) {
            // The last screen that was built is the one saved, however the walk ended.
            save(last.getWindow().getDecorView());
        }
        backend.stop();
    }

    /**
     * With no -Dscreen it returns the package's launcher intent; otherwise it returns an explicit
     * intent with string extras parsed from -Dextras.
     */
    private static Intent launchIntent() {
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            return RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), screen));
        // Each pair splits at its first '=', so "a=b=c" gives extra "a" the value "b=c". Pairs
        // without '=' are skipped, and so is the empty string an unset property leaves.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        return intent;
    }

    /** Swipes a pager (e.g. the guide) to its last page and taps what can be tapped there. */
    private static boolean swipeToEnd(View view) {
        // The search is depth-first, and the first pager found with an adapter is the only one
        // swiped.
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            ViewPager pager = (ViewPager) view;
            // Without smooth scrolling the pager jumps at once, and idling lets it lay out the new
            // page.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < pager.getChildCount(); i++) {
                // The page whose left edge equals the pager's scroll offset is the one on screen;
                // pages kept beside it are skipped.
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                    System.out.println("  (swiped to the last page and tapped it)");
                    return tap(pager.getChildAt(i));
                }
            }
            // When no page matches, this returns false and the search goes on in the pager's
            // siblings.
            return false;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (swipeToEnd(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clicks the first view, in depth-first order, that has a click listener; performClick returns
     * true when a listener ran.
     */
    private static boolean tap(View view) {
        if (view.hasOnClickListeners()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(View view) {
        // A whole subtree is skipped when its root is not visible, since its children are not
        // shown either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text prints as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view) throws Exception {
        // The size is clamped to at least one pixel because createBitmap rejects a zero width or
        // height, which an unmeasured view has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // The class runs in native graphics mode, so draw paints real pixels into the bitmap.
        view.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + file.getAbsolutePath());
    }
}
