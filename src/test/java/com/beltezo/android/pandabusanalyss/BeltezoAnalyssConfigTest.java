/*
 * Tests BeltezoAnalyssConfig's start-up and reports against an AnalyticsServer started before each
 * test. Its URL replaces HttpUtils.serverUrl, so reports go to it, and each test begins after init
 * with channel "store". Reports are sent off the test thread, so the tests poll either the
 * server's report queue or the failures queue the listener fills, each with a ten-second limit. A
 * stopped server makes the reports unreachable.
 */
package com.beltezo.android.pandabusanalyss;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.telephony.TelephonyManager;

import com.beltezo.android.pandabusanalyss.DB.DBOperate;
import com.beltezo.android.pandabusanalyss.Interface.ExceptionListener;
import com.beltezo.android.pandabusanalyss.standin.AnalyticsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeltezoAnalyssConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listener on whatever thread reports the failure; the blocking queue lets the
     * test wait for it.
     */
    private final BlockingQueue<String> failures = new LinkedBlockingQueue<>();
    private final ExceptionListener listener = new ExceptionListener() {
        public void catchException(String message) {
            failures.add(message);
        }
    };
    private AnalyticsServer server;

    @Before
    public void startServerAndInit() throws Exception {
        server = new AnalyticsServer();
        // Set before init, so every report in the test goes to this server.
        HttpUtils.serverUrl = server.url();
        BeltezoAnalyssConfig.getInstance().init(app, "store");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void initStoresADeviceIdAndKeepsItOnTheNextInit() {
        String id = BeltezoAnalyssConfig.getDeviceId();
        assertFalse(id.isEmpty());
        // The id that init made is the one stored in the database.
        assertEquals(id, DBOperate.getInstance().queryDevice());

        // A second init reads the stored id back instead of making a new one.
        BeltezoAnalyssConfig.getInstance().init(app, "store");
        assertEquals(id, BeltezoAnalyssConfig.getDeviceId());
    }

    @Test
    public void splashLaunchedReportsTheLaunch() throws Exception {
        BeltezoAnalyssConfig.splashLaunched();

        // The server records each report as a map of its path and fields. The launch report
        // carries the channel given to init, the library's version and the device id.
        Map<String, String> report = server.reports.poll(10, TimeUnit.SECONDS);
        assertEquals("/launch", report.get("path"));
        assertEquals("store", report.get("channel"));
        assertEquals("1.0.7", report.get("version"));
        assertEquals(BeltezoAnalyssConfig.getDeviceId(), report.get("deviceId"));
    }

    @Test
    public void showSplashReportsTheSplash() throws Exception {
        BeltezoAnalyssConfig.showSplash();

        Map<String, String> report = server.reports.poll(10, TimeUnit.SECONDS);
        assertEquals("/splash", report.get("path"));
        assertEquals("1", report.get("type"));
    }

    @Test
    public void refusedOrUnreachableReportsReachTheListener() throws Exception {
        // Refused case: the server answers status 500 and the listener's message names that
        // status. Unreachable case: after stop, the message says the launch failed and the server
        // has recorded nothing.
        server.failWith(500);
        BeltezoAnalyssConfig.splashLaunched(listener);
        assertTrue(failures.poll(10, TimeUnit.SECONDS).contains("500"));
        BeltezoAnalyssConfig.showSplash(listener);
        assertTrue(failures.poll(10, TimeUnit.SECONDS).contains("500"));

        server.stop();
        BeltezoAnalyssConfig.splashLaunched(listener);
        assertTrue(failures.poll(10, TimeUnit.SECONDS).contains("launch failed"));
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void initFallsBackToTheImeiWhenTheDatabaseFails() throws Exception {
        // A regular file used as the parent of the database path, so no database can be created
        // beneath it.
        final File notADirectory = File.createTempFile("analytics", ".file");
        Context brokenDisk = new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return new File(notADirectory, name);
            }
        };
        BeltezoAnalyssConfig.getInstance().init(brokenDisk, "store");
        // Without the phone state permission there is no fallback, so the device id stays null.
        assertNull(BeltezoAnalyssConfig.getDeviceId());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission granted and the telephony service giving this device id, init falls
        // back to it when the database fails.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("864209031234567");
        BeltezoAnalyssConfig.getInstance().init(brokenDisk, "store");
        assertEquals("864209031234567", BeltezoAnalyssConfig.getDeviceId());
        notADirectory.delete();
    }
}
