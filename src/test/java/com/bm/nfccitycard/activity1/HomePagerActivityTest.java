/*
 * Checks the newer home screen (activity1) under Robolectric against a local backend. It covers
 * the grid cells, the version check made on start, the gesture-lock redirect and the double-back
 * exit. home() builds the activity and waits for the version reply, so any dialog raised by that
 * reply exists when a test looks for it. Tests that need a signed-in user store the user id or
 * phone before calling home().
 */
package com.bm.nfccitycard.activity1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.activity.CheckoutGestureLockActivity;
import com.bm.nfccitycard.activity1.user.LoginActivity;
import com.bm.nfccitycard.config.AppConfig;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.util.LockPatternUtils;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.util.UserInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home: its cells, the version check, the gesture-lock check and leaving with double back. */
@RunWith(RobolectricTestRunner.class)
public class HomePagerActivityTest {

    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Servers.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static HomePagerActivity home() throws InterruptedException {
        // setupActivity runs create, start and resume; the version request sent there is answered
        // before home() returns.
        HomePagerActivity home = Robolectric.setupActivity(HomePagerActivity.class);
        Servers.awaitReplies();
        return home;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTitleAndNineCellsWithIcons() throws Exception {
        HomePagerActivity home = home();
        assertEquals("哈尔滨城市通", ((TextView) home.findViewById(R.id.tv_homepage_title)).getText().toString());
        GridView grid = (GridView) home.findViewById(R.id.gv_homepage_list);
        // The loop stops at 8 because the ninth cell is the one theEmptyCellOpensNothing expects
        // to open nothing.
        assertEquals(9, grid.getAdapter().getCount());
        for (int cell = 0; cell < 8; cell++) {
            assertNotNull(((ImageView) grid.getChildAt(cell).findViewById(R.id.iv_home_grid_icon)).getDrawable());
        }
        // A dialog was created while starting, but when the server version matches, none is left
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCellThatNeedsAUserAsksToLogIn() throws Exception {
        HomePagerActivity home = home();
        GridView grid = (GridView) home.findViewById(R.id.gv_homepage_list);
        // With no stored user id, cell 0 asks to log in instead of opening its page.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否登录？", text(dialog, R.id.tv_confirm_title));
        dialog.findViewById(R.id.btn_confirm_ok).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEmptyCellOpensNothing() throws Exception {
        // A stored user id lets cells open their pages directly.
        UserInfoUtil.init(RuntimeEnvironment.getApplication()).setUserId("10000001");
        HomePagerActivity home = home();
        GridView grid = (GridView) home.findViewById(R.id.gv_homepage_list);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        assertEquals(AccountManageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(grid.getChildAt(8), 8, 8);
        // Cell 8 starts nothing, so no intent is queued.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void anotherServerVersionOffersTheUpdate() throws Exception {
        // Only a differing version with the flag "0" shows the update alert; with a null flag the
        // next test expects no alert at all.
        backend.publishVersion("2.0.0", "0");
        home();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anotherVersionWithoutItsFlagOffersNoUpdate() throws Exception {
        backend.publishVersion("2.0.0", null);
        home();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUnreachableServerOffersRetryOrExit() throws Exception {
        // The backend is stopped and the URL points at port 1, so the version request fails. The
        // resulting dialog's cancel button finishes the activity.
        backend.stop();
        AppConfig.serverUrl = "http://127.0.0.1:1/";
        HomePagerActivity home = home();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请重新检查版本更新？", text(dialog, R.id.tv_confirm_title));
        dialog.findViewById(R.id.btn_confirm_cancel).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aStoredPatternOpensTheGestureCheck() throws Exception {
        // A pattern is checked only when the stored flag is "true" and a pattern is saved under
        // the stored phone.
        PersonalHelper user = PersonalHelper.getInstance(RuntimeEnvironment.getApplication());
        user.setUserPhone("13800000001");
        user.setUserGestureLock("true");
        LockPatternUtils.saveLockPattern(RuntimeEnvironment.getApplication(), "13800000001", "0124");
        HomePagerActivity home = home();
        assertEquals(CheckoutGestureLockActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceLeavesTheApp() throws Exception {
        HomePagerActivity home = home();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the toast. A second press right after finishes the
        // activity.
        home.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertFalse(home.isFinishing());
        assertEquals("再次点击返回退出程序", ShadowToast.getTextOfLatestToast());
        home.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
    }
}
