/*
 * Walks the older user-centre screens under Robolectric against a local backend. setUp logs in
 * through LoginActivity, so PersonalHelper holds the seeded user as a real login would leave it. A
 * test opens a screen, types and taps, and checks toasts, the next started intent, the backend's
 * profile records, and what PersonalHelper or LockPatternUtils stored. Screens that another screen
 * starts are built with Robolectric.buildActivity from that started intent. draw feeds touch
 * events to GestureLockView to enter patterns.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.Screens;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.activity.CheckoutGestureLockActivity;
import com.bm.nfccitycard.activity.LoginActivity;
import com.bm.nfccitycard.activity.WebActivity;
import com.bm.nfccitycard.config.AppConfig;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.util.LockPatternUtils;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.GestureLockView;
import com.ldd.pullview.AbPullToRefreshView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.bm.nfccitycard.Screens.open;
import static com.bm.nfccitycard.Screens.tap;
import static com.bm.nfccitycard.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older user centre (activity.usercenter): profile, messages, feedback, settings, gesture lock. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterScreensTest {
	/**
	 * This phone is the login name, the SMS target and the key under which gesture patterns are
	 * saved.
	 */
	private static final String PHONE = "13912345678";
	private Backend backend;
	private Backend.User user;

	@Before
	public void setUp() throws Exception {
		backend = Servers.start();
		// Seeds the user with password secret1, which the login below and the password-change test
		// both rely on.
		user = Screens.seed(backend, PHONE, "lisi2020", "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_login_mobile, PHONE);
		type(login, R.id.et_login_password, "secret1");
		// The login tap stores the user id and phone in PersonalHelper. Later asserts that the id
		// is "" show a logout undid this.
		tap(login, R.id.btn_login_enter);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Returns the PersonalHelper singleton, where the screens keep the signed-in user's id, icon
	 * and gesture flag.
	 */
	private static PersonalHelper stored() {
		return PersonalHelper.getInstance(RuntimeEnvironment.getApplication());
	}


	/**
	 * Clicks the view and consumes the next started intent. The result is null if the click
	 * started nothing.
	 */
	private static Intent started(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * Confirms the latest alert dialog and waits, since the action behind it may send a request.
	 */
	private static void confirmDialog() throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Servers.awaitReplies();
	}

	/** Draws the pattern (point indexes 0-8, row by row) on the 3 x 3 pad. */
	static void draw(Activity screen, String pattern) {
		GestureLockView pad = (GestureLockView) screen.findViewById(R.id.gestureLockView);
		// Laying the pad out at 300 x 300 gives it the size that the move coordinates assume. Each
		// point's centre is at 50 + 100 * column, 50 + 100 * row, so index 5 is column 2, row 1,
		// at (250, 150).
		pad.layout(0, 0, 300, 300);
		// DOWN and UP bracket the gesture; only the MOVE events carry point positions.
		pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (char point : pattern.toCharArray()) {
			// Each pattern character must be a digit from '0' to '8'; any other character gives an
			// index off the 3 x 3 grid.
			int index = point - '0';
			pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50 + 100 * (index % 3), 50 + 100 * (index / 3), 0));
		}
		pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void userCenterOpensItsRows() throws Exception {
		UserCenterActivity centre = open(UserCenterActivity.class);
		// The header phone comes from the login done in setUp.
		assertEquals(PHONE, ((TextView) centre.findViewById(R.id.tv_usercenter_phone)).getText().toString());
		assertEquals(UserManagementActivity.class.getName(), started(centre, R.id.ll_usercenter_header).getComponent().getClassName());
		assertEquals(MySettingActivity.class.getName(), started(centre, R.id.ll_usercenter_setting).getComponent().getClassName());
		assertEquals(UserFeedBackActivity.class.getName(), started(centre, R.id.ll_usercenter_feedback).getComponent().getClassName());
		Intent terms = started(centre, R.id.ll_usercenter_serviceterms);
		// type 3 selects the service-terms page. Opened that way, UserCommonActivity hides the
		// registration agreement row.
		assertEquals(3, terms.getIntExtra("type", 0));
		UserCommonActivity page = Robolectric.buildActivity(UserCommonActivity.class, terms).setup().get();
		assertEquals("服务条款", ((TextView) page.findViewById(R.id.tv_nav_title)).getText().toString());
		assertEquals(View.GONE, page.findViewById(R.id.ll_register_agree_main).getVisibility());
	}

	@Test
	public void profileAndPasswordAreSaved() throws Exception {
		UserManagementActivity profile = open(UserManagementActivity.class);
		type(profile, R.id.et_am_nickname, "lisi2021");
		type(profile, R.id.et_am_truename, "李四");
		type(profile, R.id.et_am_idcard, "11010519491231002X");
		type(profile, R.id.et_am_email, "lisi@mail.example");
		tap(profile, R.id.tv_nav_right);
		assertEquals("个人信息修改成功", ShadowToast.getTextOfLatestToast());
		// Saving sends the edited fields to the backend, whose user record is checked directly.
		assertEquals("lisi2021", user.nickname);
		assertEquals("lisi@mail.example", user.mailbox);

		// A fresh profile screen is opened so the password change starts from saved data.
		profile = open(UserManagementActivity.class);
		profile.findViewById(R.id.ll_am_updatepwd).performClick();
		Intent alter = shadowOf(profile).getNextStartedActivityForResult().intent;
		AlterPasswordActivity password = Robolectric.buildActivity(AlterPasswordActivity.class, alter).setup().get();
		type(password, R.id.et_ap_originpwd, "secret1");
		type(password, R.id.et_ap_newpwd, "newpass1");
		type(password, R.id.et_ap_repwd, "newpass1");
		password.findViewById(R.id.btn_ap_confirm).performClick();
		// The password screen's result is handed back by hand, because the profile screen and the
		// activity it started are separate controllers here.
		shadowOf(profile).receiveResult(alter, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
		Servers.awaitReplies();
		// With a changed password, saving the profile updates the backend password and starts
		// LoginActivity, so the user must log in again.
		tap(profile, R.id.tv_nav_right);
		assertEquals("newpass1", user.password);
		assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void avatarIsCroppedUploadedAndSavedWithTheProfile() throws Exception {
		UserManagementActivity profile = open(UserManagementActivity.class);
		profile.findViewById(R.id.civ_am_icon).performClick();
		android.app.Dialog photos = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		photos.findViewById(R.id.btn_takephoto2).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
		// Handling the picked image may send a request, so replies are awaited before the crop
		// request is read.
		Servers.awaitReplies();
		Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(34, 34, android.graphics.Bitmap.Config.ARGB_8888)));
		// After the crop result the screen uploads the bitmap and stores the returned URL under
		// the backend's files/ path as the user icon.
		Servers.awaitReplies();
		assertTrue(stored().getUserIcon().startsWith(backend.url() + "files/"));

		type(profile, R.id.et_am_truename, "李四");
		type(profile, R.id.et_am_idcard, "11010519491231002X");
		type(profile, R.id.et_am_email, "lisi@mail.example");
		tap(profile, R.id.tv_nav_right);
		assertEquals("个人信息修改成功", ShadowToast.getTextOfLatestToast());
		// Saving the profile sends the stored icon URL, so the backend picurl matches it.
		assertEquals(stored().getUserIcon(), user.picurl);
	}

	@Test
	public void messagesOpenTheirDetail() throws Exception {
		// Eleven messages are sent; the first page shows ten, so one is left for the pull-up.
		for (int i = 1; i <= 10; i++) {
			backend.profile.sendMessage(PHONE, "通知" + i, "通知");
		}
		backend.profile.sendMessage(PHONE, "充值到账", "您的账户已到账10元");
		MyNewsActivity news = open(MyNewsActivity.class);
		ListView list = findList((ViewGroup) news.findViewById(R.id.lv_mynews_record));
		assertEquals(10, list.getAdapter().getCount());
		AppConfig.serverUrl = "http://127.0.0.1:1/"; // a pull-up that fails keeps its page
		Screens.pullUp((AbPullToRefreshView) news.findViewById(R.id.lv_mynews_record));
		// Restoring the URL before the second pull-up is required for it to load the eleventh
		// message.
		AppConfig.serverUrl = backend.url();
		Screens.pullUp((AbPullToRefreshView) news.findViewById(R.id.lv_mynews_record));
		assertEquals(11, list.getAdapter().getCount());
		// Position 0 holds the last message sent, so the list is newest first.
		news.onItemClick(list, null, 0, 0);
		Intent detail = shadowOf(news).getNextStartedActivity();
		NewsDetailActivity page = Robolectric.buildActivity(NewsDetailActivity.class, detail).setup().get();
		assertEquals("充值到账", ((TextView) page.findViewById(R.id.tv_newsdetail_title)).getText().toString());
		assertEquals("您的账户已到账10元", ((TextView) page.findViewById(R.id.tv_newsdetail_summary)).getText().toString());
	}

	/**
	 * Looks only at direct children, since AbPullToRefreshView holds the ListView one level down.
	 */
	private static ListView findList(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ListView) {
				return (ListView) child;
			}
		}
		throw new AssertionError("no list");
	}

	@Test
	public void feedbackIsSent() throws Exception {
		UserFeedBackActivity feedback = open(UserFeedBackActivity.class);
		type(feedback, R.id.et_feedback, "希望增加夜间模式");
		tap(feedback, R.id.btn_feedback_commit);
		// The backend records feedback as the phone, ": ", and the text.
		assertEquals(PHONE + ": 希望增加夜间模式", backend.profile.suggestions.get(0));
	}

	@Test
	public void safetyDeviceIsVerifiedBySms() throws Exception {
		MySettingActivity settings = open(MySettingActivity.class);
		Intent next = started(settings, R.id.ll_setting_safequipment);
		SafetyEquipmentActivity device = Robolectric.buildActivity(SafetyEquipmentActivity.class, next).setup().get();
		type(device, R.id.et_register_mobile, PHONE);
		tap(device, R.id.btn_register_getvcode);
		// PersonBizApplySecurityEquipment is the SMS business type this screen sends when it asks
		// for a code.
		type(device, R.id.et_register_vcode, backend.smsCode(PHONE, "PersonBizApplySecurityEquipment"));
		tap(device, R.id.btn_register_next);
		assertEquals("安全设备验证成功", ShadowToast.getTextOfLatestToast());
		assertEquals(PHONE, backend.profile.safetyDevices.get(0));
	}

	@Test
	public void settingsOpenAboutAndLogOut() throws Exception {
		MySettingActivity settings = open(MySettingActivity.class);
		// The row with id ll_setting_clearcache opens the about-us web page.
		Intent about = started(settings, R.id.ll_setting_clearcache);
		assertEquals(WebActivity.class.getName(), about.getComponent().getClassName());
		assertEquals("关于我们", about.getStringExtra("title"));

		settings.findViewById(R.id.btn_setting_loginout).performClick();
		confirmDialog();
		// Logging out leaves the stored user id as an empty string rather than null.
		assertEquals("", stored().getUserId());
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gestureLockIsSetChangedAndUnlocks() throws Exception {
		MySettingActivity settings = open(MySettingActivity.class);
		// The checkbox stores the gesture-lock flag as the string "true".
		settings.findViewById(R.id.cb_setting_gesturepwd).performClick();
		assertEquals("true", stored().getUserGestureLock());
		Intent set = started(settings, R.id.ll_setting_updategesture);
		assertEquals(SetGestureLockActivity.class.getName(), set.getComponent().getClassName());
		SetGestureLockActivity setLock = Robolectric.buildActivity(SetGestureLockActivity.class, set).setup().get();
		// The same pattern is drawn twice, once to enter and once to confirm, before btn_gesright
		// saves it as a digit string keyed by phone.
		draw(setLock, "01258");
		draw(setLock, "01258");
		setLock.findViewById(R.id.btn_gesright).performClick();
		assertEquals("01258", LockPatternUtils.getLockPattern(setLock, PHONE));

		// A pattern exists: changing it asks for the old one first.
		Intent confirm = started(settings, R.id.ll_setting_updategesture);
		ConfirmGestureLockActivity confirmLock = Robolectric.buildActivity(ConfirmGestureLockActivity.class, confirm).setup().get();
		draw(confirmLock, "01258");
		assertEquals(SetGestureLockActivity.class.getName(), shadowOf(confirmLock).getNextStartedActivity().getComponent().getClassName());

		// On start the right pattern closes the unlock screen.
		CheckoutGestureLockActivity unlock = open(CheckoutGestureLockActivity.class);
		draw(unlock, "01258");
		assertTrue(unlock.isFinishing());
	}

	@Test
	public void reLoginOnTheUnlockScreenLogsOut() throws Exception {
		// A saved pattern makes the unlock screen ask for it.
		LockPatternUtils.saveLockPattern(RuntimeEnvironment.getApplication(), PHONE, "01258");
		CheckoutGestureLockActivity unlock = open(CheckoutGestureLockActivity.class);
		unlock.findViewById(R.id.btn_check_relogin).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", stored().getUserId());
		// Re-login clears both the user id and the saved pattern to "".
		assertEquals("", LockPatternUtils.getLockPattern(unlock, PHONE));
	}

	/** The pattern length and match rules, the wrong-try count, and the new password's rules. */
	@Test
	public void gestureAndPasswordRules() throws Exception {
		SetGestureLockActivity setLock = open(SetGestureLockActivity.class);
		// Three points are under the four-point minimum, so the first entry is rejected.
		draw(setLock, "012");
		assertEquals("至少连接4个点，请重试", ((TextView) setLock.findViewById(R.id.tv_ges_hint)).getText().toString());
		// The two patterns differ in their last point. The mismatch resets the flow and keeps the
		// confirm row hidden.
		draw(setLock, "0123");
		draw(setLock, "0124");
		assertEquals("两次图案不一致，请重试", ((TextView) setLock.findViewById(R.id.tv_ges_hint)).getText().toString());
		assertEquals(View.GONE, setLock.findViewById(R.id.ll_ges_confir).getVisibility());

		LockPatternUtils.saveLockPattern(RuntimeEnvironment.getApplication(), PHONE, "01258");
		CheckoutGestureLockActivity unlock = open(CheckoutGestureLockActivity.class);
		// Four wrong patterns only update the count and leave the screen open.
		for (int i = 1; i <= 4; i++) {
			draw(unlock, "36785");
		}
		assertEquals("绘制错误4次", ((TextView) unlock.findViewById(R.id.textview)).getText().toString());
		assertTrue(!unlock.isFinishing());
		// The fifth wrong try logs out: toast, LoginActivity, and an empty user id.
		draw(unlock, "36785");
		assertEquals("错误次数超过5次，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", stored().getUserId());

		AlterPasswordActivity password = open(AlterPasswordActivity.class);
		// Each row holds the old password, the new one, the repeat and the expected toast. The
		// checks run in that order: empty old password, then 6 to 16 character length, then match.
		String[][] tries = {{"", "newpass1", "newpass1", "密码不能为空"}, {"secret1", "new1", "new1", "请输入6到16位的新密码"},
				{"secret1", "newpass1", "newpass2", "两次密码输入不一致"}};
		for (String[] attempt : tries) {
			type(password, R.id.et_ap_originpwd, attempt[0]);
			type(password, R.id.et_ap_newpwd, attempt[1]);
			type(password, R.id.et_ap_repwd, attempt[2]);
			password.findViewById(R.id.btn_ap_confirm).performClick();
			assertEquals(attempt[3], ShadowToast.getTextOfLatestToast());
		}
		// No rule failure finishes the screen.
		assertTrue(!password.isFinishing());
	}
}
