/*
 * Exercises the older grid home screen, MainActivity, against a Backend. It checks which screen
 * each grid cell and the user-centre link start, the log-in prompt when logged out, and the
 * gesture-lock check on start. It also covers pressing back twice to leave, and the ad banner's
 * picture loading and timed paging. Every test starts with the stored user cleared and builds the
 * screen through home(), which waits for the backend's replies. It then reads the next started
 * intent, the latest dialog or toast, or the views.
 */
package com.bm.nfccitycard.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.activity.maincard.AccountsRechargeActivity;
import com.bm.nfccitycard.activity.maincard.CardBindingActivity;
import com.bm.nfccitycard.activity.maincard.CardRechargeActivity;
import com.bm.nfccitycard.activity.maincard.MyCardActivity;
import com.bm.nfccitycard.activity.maincard.NearShopsActivity;
import com.bm.nfccitycard.activity.maincard.ReadCardInfoActivity;
import com.bm.nfccitycard.activity.usercenter.MyNewsActivity;
import com.bm.nfccitycard.activity.usercenter.MyOrderActivity;
import com.bm.nfccitycard.activity.usercenter.MySettingActivity;
import com.bm.nfccitycard.activity.usercenter.UserCenterActivity;
import com.bm.nfccitycard.bean.RecommendAd;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.util.LockPatternUtils;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.CustomNetworkImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older grid home: its cells, logging in first, the gesture-lock check, double back and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Backend backend;
    private PersonalHelper user;

    @Before
    public void startBackend() throws Exception {
        backend = Servers.start();
        user = PersonalHelper.getInstance(RuntimeEnvironment.getApplication());
        // The shared PersonalHelper is cleared so each test begins logged out; tests that need a
        // user set it before calling home().
        user.clearAll();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static MainActivity home() throws InterruptedException {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // The first idle lets the screen's startup work run. awaitReplies then waits for the
        // backend, and the second idle runs what the replies posted back to the main thread.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Servers.awaitReplies();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return home;
    }

    private static String started(MainActivity home) {
        // Pops the next started intent; if the screen started nothing, this throws and fails the
        // test.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachCellAndTheUserCentreOpenTheirScreens() throws Exception {
        // Any stored user id counts as logged in, so every cell opens its screen instead of the
        // log-in prompt.
        user.setUserId("10000001");
        MainActivity home = home();
        GridView grid = (GridView) home.findViewById(R.id.gv_homepage_fun);
        // Lists the grid's cells in order: the cell at index i must start screens[i]. The adapter
        // must hold exactly these nine.
        Class<?>[] screens = { MyCardActivity.class, ReadCardInfoActivity.class, CardRechargeActivity.class,
                AccountsRechargeActivity.class, MyOrderActivity.class, CardBindingActivity.class,
                NearShopsActivity.class, MyNewsActivity.class, MySettingActivity.class };
        assertEquals(screens.length, grid.getAdapter().getCount());
        assertEquals("我的卡片", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_homepage_category)).getText().toString());
        for (int cell = 0; cell < screens.length; cell++) {
            grid.performItemClick(grid.getChildAt(cell), cell, cell);
            assertEquals(screens[cell].getName(), started(home));
        }
        home.findViewById(R.id.ll_main_usercenter).performClick();
        assertEquals(UserCenterActivity.class.getName(), started(home));
    }

    @Test
    public void loggedOutACellAsksToLogInFirst() throws Exception {
        MainActivity home = home();
        GridView grid = (GridView) home.findViewById(R.id.gv_homepage_fun);
        // Cell 2 is the card recharge cell. When logged out it shows a dialog instead of starting
        // a screen.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先登录", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog opens the login screen and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), started(home));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSwitchedOnPatternOpensTheGestureCheck() throws Exception {
        user.setUserPhone("13800000001");
        // Both the switch and a saved pattern for the same phone are set, and the check screen is
        // the first thing home starts.
        user.setUserGestureLock("true");
        LockPatternUtils.saveLockPattern(RuntimeEnvironment.getApplication(), "13800000001", "0124");
        assertEquals(CheckoutGestureLockActivity.class.getName(), started(home()));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() throws Exception {
        MainActivity home = home();
        // Presses come at 0 s, 2 s and 2 s. The first only shows a toast. The second, exactly two
        // seconds later, falls outside the window and counts as a first press again. Only the
        // third, right after it, finishes the screen.
        home.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        home.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertEquals("再次点击返回退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void theBannerShowsItsPicturesAndAdvancesWithItsDots() throws Exception {
        for (int ad = 1; ad <= 3; ad++) {
            // Each picture is 20 plus its number pixels wide (21, 22 and 23), so the width shown
            // tells which file a page loaded.
            BufferedImage picture = new BufferedImage(20 + ad, 10, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            // Stored as ad1.png to ad3.png among the files the backend serves.
            backend.files.put("ad" + ad + ".png", png.toByteArray());
        }
        MainActivity home = home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.vp_ads);
        LinearLayout dots = (LinearLayout) home.findViewById(R.id.ll_dots);
        assertEquals(3, dots.getChildCount());
        for (int page = 0; page < pager.getChildCount(); page++) {
            CustomNetworkImageView picture = (CustomNetworkImageView) pager.getChildAt(page);
            BitmapDrawable shown = (BitmapDrawable) picture.getDrawable();
            assertNotNull(shown);
            // The page's RecommendAd tag says which ad it shows; for example, ad 2 must show a
            // bitmap 22 pixels wide.
            assertEquals(20 + ((RecommendAd) picture.getTag()).id, shown.getBitmap().getWidth());
        }

        int first = pager.getCurrentItem();
        // The focused dot is the current item modulo 3.
        assertDotFocused(dots, first % 3);
        // After four seconds the banner has moved on by exactly one page.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(first + 1, pager.getCurrentItem());
        assertDotFocused(dots, (first + 1) % 3);
        // Moving the pager by hand restarts the timer. Three seconds later it has not moved; one
        // more second takes it from 2 to 3, whose dot is 3 % 3 = 0.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(2, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, pager.getCurrentItem());
        assertDotFocused(dots, 0);
    }

    private static void assertDotFocused(LinearLayout dots, int focused) {
        for (int dot = 0; dot < dots.getChildCount(); dot++) {
            int expected = dot == focused ? R.drawable.dot_focused : R.drawable.dot_normal;
            // Compares the resource each dot's background was created from: the focused drawable
            // for the given index and the normal one for the rest.
            assertEquals(expected, shadowOf(dots.getChildAt(dot).getBackground()).getCreatedFromResId());
        }
    }
}
