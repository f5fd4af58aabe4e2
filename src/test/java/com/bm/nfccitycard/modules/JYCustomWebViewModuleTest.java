/*
 * Checks that the web-view plug-in opens WebActivity on the given URL and title, and that the
 * download variant opens WebActivityWithDownLoad. The screens are built from the intents the
 * plug-in started. The tests then inspect the loaded URL, the nav title, key handling and how
 * download links are passed to the system.
 */
package com.bm.nfccitycard.modules;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldatra.jycustomwebviewmodule.WebActivityWithDownLoad;
import com.bm.nfccitycard.PluginHost;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JYCustomWebViewModuleTest {
    /**
     * A loopback page URL; the shadow WebView only records it as the last loaded URL.
     */
    private static final String PAGE = "http://127.0.0.1:8080/help.html";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void startOpensTheWebPageUnderItsTitle() throws Exception {
        new PluginHost(activity, "JYCustomWebViewModule").call("start", "{\"url\":\"" + PAGE + "\",\"title\":\"帮助\"}");
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // start launches the page for a result with request code 2021.
        assertEquals(2021, opened.requestCode);

        WebActivity page = Robolectric.buildActivity(WebActivity.class, opened.intent).setup().get();
        // The page reads its URL and title from the intent extras and shows them in the views with
        // ids web and tv_nav_title.
        assertEquals(PAGE, shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl());
        assertEquals("帮助", ((TextView) page.findViewById(R.id.tv_nav_title)).getText().toString());
    }

    @Test
    public void onlyBackClosesThePage() throws Exception {
        WebActivity page = Robolectric.buildActivity(WebActivity.class,
                new Intent(activity, WebActivity.class).putExtra("url", PAGE)).setup().get();
        // A key other than back must leave the page open.
        page.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(page.isFinishing());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageWithDownloadsHandsThemToTheSystem() throws Exception {
        // Unlike start, this call is read through getNextStartedActivity.
        new PluginHost(activity, "JYCustomWebViewModule").call("startWithDownLoad", "{\"url\":\"" + PAGE + "\",\"title\":\"下载\"}");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        WebActivityWithDownLoad page = Robolectric.buildActivity(WebActivityWithDownLoad.class, opened).setup().get();
        WebView web = (WebView) page.findViewById(R.id.web);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // Calls the listener that the page installed on its WebView, as a click on a download link
        // would.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1:8080/app.apk", "", "",
                "application/vnd.android.package-archive", 10);
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download is handed on as an ACTION_VIEW intent whose data is the download URL.
        assertEquals("http://127.0.0.1:8080/app.apk", download.getDataString());
    }
}
