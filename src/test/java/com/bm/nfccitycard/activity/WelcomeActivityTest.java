/*
 * Checks where the app's start screen sends the user on a first run, with a stored user the
 * backend accepts, with one it refuses, and with no server to reach. Each test prepares
 * preferences and the stored user, then builds WelcomeActivity. next() lets its timer and the
 * login reply pass, then reports which screen it opened; the test also checks what UserInfoUtil
 * now holds.
 */
package com.bm.nfccitycard.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.bm.corelibs.util.SharedPreferencesUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.activity1.HomePagerActivity;
import com.bm.nfccitycard.config.AppConfig;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.util.UserInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash, first-run guide, automatic login, then home. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Servers.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Lets the splash's two seconds pass and the login reply arrive; returns the screen it opened. */
    private static String next(Activity activity) throws InterruptedException {
        // Two seconds of main-looper time cover the splash delay, and awaitReplies waits for any
        // login sent by then.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Servers.awaitReplies();
        // The welcome screen must have finished itself when it moved on.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void laterRunWithUser(String loginName, String password) {
        // An IS_FIRST_KEY of "1" marks the guide as already seen, so the welcome screen skips it.
        new SharedPreferencesUtil(RuntimeEnvironment.getApplication(), "NfCCitycard").putValue("IS_FIRST_KEY", "1");
        UserInfoUtil user = UserInfoUtil.init(RuntimeEnvironment.getApplication());
        user.setUserId("10000001");
        user.setUserLoginName(loginName);
        user.setUserLoginPasswd(password);
        // This nickname differs from the backend's, so a changed value proves the profile was
        // refreshed.
        user.setUserNickName("旧昵称");
    }

    @Test
    public void firstRunShowsTheGuideWhoseLastPageEntersHome() throws Exception {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(GuidancePagerActivity.class.getName(), next(welcome));
        // The first run itself stores "1" under IS_FIRST_KEY, so the guide is shown only once.
        assertEquals("1", new SharedPreferencesUtil(welcome, "NfCCitycard").getValue("IS_FIRST_KEY"));

        GuidancePagerActivity guide = Robolectric.setupActivity(GuidancePagerActivity.class);
        ((ViewPager) guide.findViewById(R.id.whatsnew_viewpager)).setCurrentItem(2);
        guide.findViewById(R.id.enter).performClick();
        Intent home = shadowOf(guide).getNextStartedActivity();
        assertEquals(HomePagerActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void storedUserLogsInAgainWithTheFreshProfile() throws Exception {
        // The backend user that matches the login name and password stored below.
        Backend.User user = new Backend.User();
        user.customerno = "10000001";
        user.mobileno = "13800000001";
        user.nickname = "小明";
        user.password = "secret1";
        backend.users.add(user);
        laterRunWithUser("13800000001", "secret1");

        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(HomePagerActivity.class.getName(), next(welcome));
        assertEquals("10000001", UserInfoUtil.init(welcome).getUserId());
        // The stored nickname has been replaced by the backend's.
        assertEquals("小明", UserInfoUtil.init(welcome).getUserNickName());
        assertEquals("13800000001", UserInfoUtil.init(welcome).getUserPhone());
    }

    @Test
    public void refusedLoginClearsTheUserIdAndOpensHome() throws Exception {
        // No backend user has this number, so the login is refused.
        laterRunWithUser("13800000002", "wrong");

        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(HomePagerActivity.class.getName(), next(welcome));
        // The user id is cleared to an empty string, and the app still goes home.
        assertEquals("", UserInfoUtil.init(welcome).getUserId());
    }

    @Test
    public void unreachableServerClearsTheUserIdAndOpensHome() throws Exception {
        laterRunWithUser("13800000001", "secret1");
        // Points the app at local port 1, where nothing is expected to listen, so the login cannot
        // connect.
        AppConfig.serverUrl = "http://127.0.0.1:1/";

        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(HomePagerActivity.class.getName(), next(welcome));
        assertEquals("", UserInfoUtil.init(welcome).getUserId());
    }
}
