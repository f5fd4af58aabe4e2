/*
 * Points the app's static server settings at a local Backend and waits for the app's network
 * traffic to settle. awaitReplies relies on pending, which counts the requests still queued in the
 * app's request queues, so tests need no fixed sleeps.
 */
package com.bm.nfccitycard;

import com.android.volley.RequestQueue;
import com.bm.nfccitycard.activity.RecommendAdFragment;
import com.bm.nfccitycard.config.AppConfig;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.standin.Backend;

import net.tsz.afinal.FinalHttp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

/**
 * Starts the stand-in servers on 127.0.0.1 and points the app's settings at them; lets the main
 * looper run until the backend's replies have reached the screens.
 */
public class Servers {

    /**
     * Starts the backend stand-in and points {@link AppConfig#serverUrl} (the WeChat token
     * exchange and the update server) and the ad banner's pictures at it. Stop it after the test.
     */
    public static Backend start() throws IOException {
        Backend backend = new Backend().start();
        AppConfig.serverUrl = backend.url();
        AppConfig.weixinTokenUrl = backend.url() + "sns/oauth2/access_token";
        WXPageActivity.updateUrl = backend.url() + "?platform=ZHQZ";
        com.bm.nfccitycard.activity1.NormalWebActivity.instructionsUrl = backend.url() + "files/instructions.html";
        // Every ad slot is overwritten, so the banner gets as many pictures as adImages holds,
        // numbered from 1.
        for (int ad = 0; ad < RecommendAdFragment.adImages.length; ad++) {
            RecommendAdFragment.adImages[ad] = backend.url() + "files/ad" + (ad + 1) + ".png";
        }
        return backend;
    }

    /**
     * Runs the main looper until every request sent through ServerRequester, ImageUploader or FinalHttp
     * has been answered and handed to its callback, also those that callbacks send on (10 s at most).
     */
    public static void awaitReplies() throws InterruptedException {
        // The 10-second limit is wall-clock time; when it passes, the loop simply returns and
        // leaves any failure to the asserts that follow.
        long deadline = System.currentTimeMillis() + 10000;
        // One idle runs first, so callbacks already posted are delivered even when no request is
        // pending.
        ShadowLooper.idleMainLooper();
        while (pending() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static int pending() {
        final int[] count = {0};
        // The filter counts every request it is shown and answers false while the count stays
        // positive, so cancelAll cancels nothing and only counts.
        RequestQueue.RequestFilter counter = request -> ++count[0] < 0;
        ServerRequester.queue(RuntimeEnvironment.getApplication()).cancelAll(counter);
        FinalHttp.queue().cancelAll(counter);
        // Requests that a callback sends on join a queue again, so the loop sees them at its next
        // count.
        return count[0];
    }
}
