/*
 * Drives the personal-centre screens against a backend started for each test. Covered are the
 * centre's navigation and logout, cancelling bank authorisation, the version check, picking,
 * cropping and uploading an avatar, saving the profile e-mail, the two-step phone change,
 * resetting the trade password, message paging, feedback, static and web pages, and the checks on
 * bad input. setUp seeds a user and writes its id, phone, nickname and ID number into
 * UserInfoUtil, so every screen opens as that user logged in. Tests act through the Screens
 * helpers, then read the backend's user record, its SMS codes and its stores to see what each
 * screen sent.
 */
package com.bm.nfccitycard.activity1.personalcentre;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.nfccitycard.ImageResizer.ClipImageActivity;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.activity.WebActivity;
import com.bm.nfccitycard.activity1.NormalWebActivity;
import com.bm.nfccitycard.activity1.StaticPageActivity;
import com.bm.nfccitycard.activity1.user.LoginActivity;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.util.UserInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static com.bm.nfccitycard.Screens.text;
import static com.bm.nfccitycard.Screens.open;
import static com.bm.nfccitycard.Screens.seed;
import static com.bm.nfccitycard.Screens.tap;
import static com.bm.nfccitycard.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal centre's screens (activity1.personalcentre) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCentreScreensTest {
	/**
	 * The seeded user's phone, which is also the number whose SMS codes the tests read back from
	 * the backend.
	 */
	private static final String PHONE = "13912345678";
	private Backend backend;
	private Backend.User user;

	@Before
	public void setUp() throws Exception {
		backend = Servers.start();
		user = seed(backend, PHONE, "lisi2020", "secret1");
		user.idno = "11010519491231002X";
		UserInfoUtil info = stored();
		info.setUserId(user.customerno);
		info.setUserPhone(PHONE);
		info.setUserNickName("lisi2020");
		info.setUserIDNo(user.idno);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private static UserInfoUtil stored() {
		// Fetched again on each call, so a read after a screen has acted sees what that screen
		// stored, e.g. the cleared id after logout.
		return UserInfoUtil.init(RuntimeEnvironment.getApplication());
	}



	private static String next(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Takes the started intent off the queue, so the next call sees only what its own click
		// started.
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void personalCentreOpensItsPagesAndLogsOut() throws Exception {
		PersonalCentreActivity centre = open(PersonalCentreActivity.class);
		assertEquals("lisi2020", text(centre, R.id.tv_user_nickname));
		assertEquals(PHONE, text(centre, R.id.tv_user_phone));
		assertEquals(MessageListActivity.class.getName(), next(centre, R.id.iv_personal_centre_message));
		assertEquals(PersonalInfoActivity.class.getName(), next(centre, R.id.ll_personal_centre_personal_info));
		assertEquals(OrderListActivity.class.getName(), next(centre, R.id.btn_personal_centre_order));
		assertEquals(FeedbackActivity.class.getName(), next(centre, R.id.ll_personal_centre_feedback));
		centre.findViewById(R.id.ll_personal_centre_about_us).performClick();
		Intent about = shadowOf(centre).getNextStartedActivity();
		assertEquals(StaticPageActivity.class.getName(), about.getComponent().getClassName());
		assertEquals("aboutUs", about.getStringExtra("operation"));

		// Logout asks for confirmation first; after OK the stored id is "", the button reads "登录"
		// and then leads to LoginActivity.
		tap(centre, R.id.btn_personal_centre_logout);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_ok).performClick();
		assertEquals("", stored().getUserId());
		assertEquals("登录", text(centre, R.id.btn_personal_centre_logout));
		assertEquals(LoginActivity.class.getName(), next(centre, R.id.btn_personal_centre_logout));
	}

	@Test
	public void bankAuthorisationIsCancelledAndTheVersionChecked() throws Exception {
		PersonalCentreActivity centre = open(PersonalCentreActivity.class);
		// With no authorisation in the backend, the cancel only shows a toast.
		tap(centre, R.id.btn_accredit_cancel);
		assertEquals("该用户未授权", ShadowToast.getTextOfLatestToast());
		// Authorises id "A" + customer number, which the cancel flow then passes on as authid.
		backend.accounts.authorise("A" + user.customerno, true);
		tap(centre, R.id.btn_accredit_cancel);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_ok).performClick();
		Intent cancel = shadowOf(centre).getNextStartedActivity();
		assertEquals(com.bm.nfccitycard.activity1.PayOrderActivity.class.getName(), cancel.getComponent().getClassName());
		assertEquals("取消授权", cancel.getAction());
		assertEquals("A" + user.customerno, cancel.getStringExtra("authid"));

		// The update check reports the latest version both when nothing is published and when
		// 9.9.9 is published with a null second argument; only with "1" does the alert appear.
		tap(centre, R.id.ll_personal_centre_update);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		backend.publishVersion("9.9.9", null);
		tap(centre, R.id.ll_personal_centre_update);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		backend.publishVersion("9.9.9", "1");
		tap(centre, R.id.ll_personal_centre_update);
		assertEquals("有重大更新，请立即下载", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void avatarIsPickedCroppedUploadedAndSaved() throws Exception {
		// A real 60×40 JPEG in the cache dir for the gallery result to point at.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "storage/me.jpg");
		picture.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		PersonalCentreActivity centre = open(PersonalCentreActivity.class);
		centre.findViewById(R.id.civ_user_icon).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_from_gallery).performClick();
		Intent pick = shadowOf(centre).getNextStartedActivityForResult().intent;
		// Answers the gallery pick with the file's URI; the centre then asks ClipImageActivity for
		// a crop.
		shadowOf(centre).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(centre).getNextStartedActivityForResult().intent;
		assertEquals(ClipImageActivity.class.getName(), crop.getComponent().getClassName());
		ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, crop).setup().get();
		clip.findViewById(R.id.btn_clip_confirm).performClick();
		// Feeds the crop's result back to the centre, which uploads the picture; the wait covers
		// the upload's reply.
		shadowOf(centre).receiveResult(crop, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
		Servers.awaitReplies();

		assertEquals("上传头像成功", ShadowToast.getTextOfLatestToast());
		// The backend stores the upload under its files path and sets it as the user's picture,
		// and the app saves the same URL.
		assertTrue(user.picurl.startsWith(backend.url() + "files/"));
		assertEquals(user.picurl, stored().getUserPic());
	}

	@Test
	public void cameraWritesItsPictureThroughAContentAddress() throws Exception {
		// External storage is reported as mounted before the camera is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PersonalCentreActivity centre = open(PersonalCentreActivity.class);
		centre.findViewById(R.id.civ_user_icon).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_from_camera).performClick();
		Intent camera = shadowOf(centre).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		// Writes three bytes through the content address, as the camera would.
		try (OutputStream out = centre.getContentResolver().openOutputStream(output)) {
			out.write(new byte[] {1, 2, 3});
		}
		shadowOf(centre).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(centre).getNextStartedActivityForResult().intent;
		// The crop's srcPath file holds exactly those three bytes, so the address led to that
		// file.
		assertEquals(3, new File(crop.getStringExtra("srcPath")).length());
	}

	@Test
	public void profileSavesTheEmail() throws Exception {
		PersonalInfoActivity info = open(PersonalInfoActivity.class);
		type(info, R.id.et_personal_info_email, "lisi@mail.example");
		tap(info, R.id.tv_personal_info_save);

		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("lisi@mail.example", user.mailbox);
		assertEquals("lisi@mail.example", stored().getUserEmail());
	}

	@Test
	public void changePhoneInTwoSteps() throws Exception {
		ChangPhoneActivity change = open(ChangPhoneActivity.class);
		assertEquals("139****5678", text(change, R.id.tv_oldphone));
		tap(change, R.id.btn_changphone_oldverifycode);
		// The code is read back from the backend by phone and purpose, "PhoneNumChange" here.
		type(change, R.id.et_changphone_oldverifycode, backend.smsCode(PHONE, "PhoneNumChange"));
		tap(change, R.id.btn_changphone_next);
		// The old phone's code is accepted, which reveals step two for the new number.
		assertEquals(View.VISIBLE, change.findViewById(R.id.ll_changphone_step2).getVisibility());
		type(change, R.id.et_newphone, "13700001111");
		tap(change, R.id.btn_changphone_newverifycode);
		type(change, R.id.et_changphone_newverifycode, backend.smsCode("13700001111", "PhoneNumChange"));
		tap(change, R.id.btn_changphone_confirm);

		// The new number is shown masked as its first three and last four digits.
		assertEquals("手机已更换为137****1111", ShadowToast.getTextOfLatestToast());
		assertEquals("13700001111", user.mobileno);
		assertEquals("13700001111", stored().getUserPhone());
		assertTrue(change.isFinishing());
	}

	@Test
	public void resetTradePassword() throws Exception {
		ResetPayPasswordActivity reset = open(ResetPayPasswordActivity.class);
		// The stored ID number ends in "X", yet the lowercase "x" typed here is accepted.
		type(reset, R.id.et_identity_card, "11010519491231002x");
		tap(reset, R.id.btn_reset_password_verifycode);
		type(reset, R.id.et_reset_password_verifycode, backend.smsCode(PHONE, "ModifyAccPassword"));
		tap(reset, R.id.btn_reset_password_next_step);
		type(reset, R.id.et_reset_password_loginpasswd, "135790");
		type(reset, R.id.et_reset_password_verify_loginpasswd, "135790");
		tap(reset, R.id.btn_reset_password_confirm);

		assertEquals("135790", user.payPassword);
		assertTrue(reset.isFinishing());
	}

	@Test
	public void messagesArePagedAndRefreshed() throws Exception {
		for (int i = 1; i <= 12; i++) {
			// Twelve messages; the list shows them newest first, 10 to a page.
			backend.profile.sendMessage(PHONE, "消息" + i, "内容" + i);
		}
		MessageListActivity messages = open(MessageListActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.lv_message_list);
		assertEquals(10, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("内容12", ((TextView) first.findViewById(R.id.tv_message_content)).getText().toString());

		// The handlers are called with a null view; the view argument is not needed for loading.
		messages.onFooterLoad(null);
		Servers.awaitReplies();
		assertEquals(12, list.getAdapter().getCount());

		backend.profile.sendMessage(PHONE, "消息13", "内容13");
		// A header refresh reloads from page one: the count is 10 again and message 13 is on top.
		messages.onHeaderRefresh(null);
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1); // a layout pass before the reply
		Servers.awaitReplies();
		assertEquals(10, list.getAdapter().getCount());
		first = list.getAdapter().getView(0, null, list);
		assertEquals("内容13", ((TextView) first.findViewById(R.id.tv_message_content)).getText().toString());
	}

	@Test
	public void feedbackIsSent() throws Exception {
		FeedbackActivity feedback = open(FeedbackActivity.class);
		type(feedback, R.id.cet_feedback_content, "充值后余额没有及时更新");
		tap(feedback, R.id.btn_feedback_submit);

		assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
		// The backend records each suggestion as "phone: content".
		assertEquals(PHONE + ": 充值后余额没有及时更新", backend.profile.suggestions.get(0));
	}

	@Test
	public void helpAboutTermsAndWebPages() throws Exception {
		// Each operation extra picks the page, and its title must match.
		String[][] pages = {{"help", "使用帮助"}, {"aboutUs", "关于我们"}, {"service", "服务条款"}, {"register", "协议"}};
		for (String[] page : pages) {
			StaticPageActivity screen = Robolectric.buildActivity(StaticPageActivity.class,
					new Intent().putExtra("operation", page[0])).setup().get();
			assertEquals(page[1], text(screen, R.id.tv_titlebar_title));
		}
		StaticPageActivity about = Robolectric.buildActivity(StaticPageActivity.class, new Intent().putExtra("operation", "aboutUs")).setup().get();
		assertTrue(text(about, R.id.tv_web).endsWith("www.cc.example"));

		NormalWebActivity instructions = open(NormalWebActivity.class);
		// The instructions page loads files/instructions.html from the backend's URL.
		assertEquals(backend.url() + "files/instructions.html", shadowOf((WebView) instructions.findViewById(R.id.webView_payOrder)).getLastLoadedUrl());
		WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent()
				.putExtra("title", "帮助").putExtra("url", backend.url() + "files/faq.html")).setup().get();
		assertEquals(backend.url() + "files/faq.html", shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
	}

	/** What the screens check before they send (e-mail, phone, ID, codes, password, feedback length), and what the backend refuses. */
	@Test
	public void screensRefuseBadInput() throws Exception {
		PersonalInfoActivity info = open(PersonalInfoActivity.class);
		// An address without a domain part is refused on screen, before anything is sent.
		type(info, R.id.et_personal_info_email, "lisi@");
		tap(info, R.id.tv_personal_info_save);
		assertEquals("请输入正确的邮箱", ShadowToast.getTextOfLatestToast());

		ChangPhoneActivity change = open(ChangPhoneActivity.class);
		type(change, R.id.et_changphone_oldverifycode, "123");
		tap(change, R.id.btn_changphone_next);
		// A code shorter than six digits is refused locally.
		assertEquals("旧手机验证码少于6位", ShadowToast.getTextOfLatestToast());
		// Six digits but the wrong code: the backend refuses it, and step two stays hidden.
		type(change, R.id.et_changphone_oldverifycode, "000000");
		tap(change, R.id.btn_changphone_next);
		assertEquals("短信验证码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, change.findViewById(R.id.ll_changphone_step2).getVisibility());
		type(change, R.id.et_newphone, "1390000");
		tap(change, R.id.btn_changphone_newverifycode);
		assertEquals("请输入正确的新手机号", ShadowToast.getTextOfLatestToast());
		type(change, R.id.et_newphone, PHONE);
		tap(change, R.id.btn_changphone_newverifycode);
		assertEquals("新手机与旧手机号码不能相同", ShadowToast.getTextOfLatestToast());
		// A second user now holds this number, so the backend refuses it as already registered.
		seed(backend, "13700001111", "wang5", "secret2");
		type(change, R.id.et_newphone, "13700001111");
		tap(change, R.id.btn_changphone_newverifycode);
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());

		ResetPayPasswordActivity reset = open(ResetPayPasswordActivity.class);
		type(reset, R.id.et_identity_card, "1101051949");
		tap(reset, R.id.btn_reset_password_verifycode);
		assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
		// A well-formed ID number that does not match the user's real one.
		type(reset, R.id.et_identity_card, "110101199003077777");
		// With a password shorter than six digits, the screen refuses the entry before the ID is
		// checked against the user's.
		type(reset, R.id.et_reset_password_verifycode, "000000");
		tap(reset, R.id.btn_reset_password_next_step);
		type(reset, R.id.et_reset_password_loginpasswd, "1357");
		type(reset, R.id.et_reset_password_verify_loginpasswd, "1357");
		tap(reset, R.id.btn_reset_password_confirm);
		assertEquals("支付密码不能少于6位", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.et_reset_password_loginpasswd, "135790");
		type(reset, R.id.et_reset_password_verify_loginpasswd, "135791");
		tap(reset, R.id.btn_reset_password_confirm);
		assertEquals("两次支付密码输入不一致", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.et_reset_password_verify_loginpasswd, "135790");
		// A fresh valid code is sent and typed, so only the ID mismatch is left for the backend to
		// refuse.
		backend.sendSms(PHONE, "ModifyAccPassword");
		type(reset, R.id.et_reset_password_verifycode, backend.smsCode(PHONE, "ModifyAccPassword"));
		tap(reset, R.id.btn_reset_password_confirm);
		assertEquals("身份证号与实名信息不符", ShadowToast.getTextOfLatestToast());
		// Nothing is stored after a refusal: the trade password is still unset.
		assertEquals(null, user.payPassword);

		FeedbackActivity feedback = open(FeedbackActivity.class);
		// Three characters is under the 10-character minimum, so nothing reaches the backend.
		type(feedback, R.id.cet_feedback_content, "太慢了");
		tap(feedback, R.id.btn_feedback_submit);
		assertEquals("反馈内容不能少于10个字符", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.profile.suggestions.isEmpty());
	}
}
