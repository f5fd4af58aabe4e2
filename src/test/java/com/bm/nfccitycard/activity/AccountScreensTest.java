/*
 * Walks the account screens of the activity package through taps and typing against a Backend
 * started for each test. It covers logging in, registering, recovering a password, real-name
 * certification followed by a trade password, and the input each screen refuses. Each step fills
 * fields and taps buttons through Screens, reads the SMS code the backend issued for a named
 * purpose, and follows the next started intent into the following screen. Results are checked in
 * three places: the latest toast, the backend's User record and the locally stored profile in
 * PersonalHelper.
 */
package com.bm.nfccitycard.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bm.corelibs.views.CircularBar;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.Screens;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.activity1.HomePagerActivity;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.util.PersonalHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bm.nfccitycard.Screens.tap;
import static com.bm.nfccitycard.Screens.type;
import static org.robolectric.Shadows.shadowOf;

/** The account screens of the older generation (activity), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * The one phone number that every seeded or registered user in these tests uses.
	 */
	private static final String PHONE = "13912345678";
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// Started before every test and stopped in tearDown.
		backend = Servers.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Builds the screen that the given screen started last. */
	private static <T extends Activity> T next(Activity screen, Class<T> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so two calls on one
		// screen return two successive starts.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building the target from the captured intent hands it the extras the first screen put
		// there.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static RegisterActivity register(String type) {
		// The type extra selects the screen's mode; these tests use register and forgetpassword.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("type", type);
		return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
	}

	private Backend.User seed() {
		// Seeds the backend with a user on PHONE whose password is secret1 and returns that
		// record. The backend later updates the same object, so tests read their results straight
		// from it.
		return Screens.seed(backend, PHONE, "lisi2020", "secret1");
	}

	private LoginActivity logIn(String password) throws InterruptedException {
		// Each call builds a new login screen, and the password given decides whether the backend
		// accepts it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_login_mobile, PHONE);
		type(login, R.id.et_login_password, password);
		tap(login, R.id.btn_login_enter);
		return login;
	}

	@Test
	public void logInGoesHomeAndLinksToRegisterAndRecovery() throws Exception {
		Backend.User user = seed();
		LoginActivity login = logIn("secret1");

		assertEquals(HomePagerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A successful login stores the backend's customerno as the local user id and keeps the
		// mobile number in the cached profile.
		assertEquals(user.customerno, PersonalHelper.getInstance(login).getUserId());
		assertEquals(PHONE, PersonalHelper.getInstance(login).getUserInfoBean().mobileno);

		// The register link opens the newer register screen in its register mode.
		login.findViewById(R.id.tv_login_registr).performClick();
		// This is the activity1 register screen, not the activity package's RegisterActivity,
		// which is why the name is fully qualified.
		com.bm.nfccitycard.activity1.user.RegisterActivity newer = next(login, com.bm.nfccitycard.activity1.user.RegisterActivity.class);
		assertEquals("用户注册", ((TextView) newer.findViewById(R.id.tv_titlebar_title)).getText().toString());
		login.findViewById(R.id.tv_login_forgetpassword).performClick();
		// The forgot-password link opens the older register screen in its forgetpassword mode.
		assertEquals("forgetpassword", next(login, RegisterActivity.class).getIntent().getStringExtra("type"));
	}

	@Test
	public void registerInTwoSteps() throws Exception {
		RegisterActivity register = register("register");
		type(register, R.id.et_register_mobile, PHONE);
		tap(register, R.id.btn_register_getvcode);
		// smsCode reads the code the backend issued to PHONE for the named purpose, here
		// UserInfoReg. The tap above is what makes the backend issue that code.
		type(register, R.id.et_register_vcode, backend.smsCode(PHONE, "UserInfoReg"));
		// Ticking the agreement is required; screensRefuseBadInput shows the next step being
		// refused without it.
		tap(register, R.id.ll_register_agree_main);
		tap(register, R.id.btn_register_next);
		RegisterFinishActivity finish = next(register, RegisterFinishActivity.class);
		type(finish, R.id.et_rf_username, "zhang3");
		type(finish, R.id.et_rf_newpwd, "secret1");
		type(finish, R.id.et_rf_repwd, "secret1");
		type(finish, R.id.et_rf_useremailname, "zhang3@mail.example");
		tap(finish, R.id.btn_rf_commit);

		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// After a successful commit the screen sends the user to log in rather than straight home.
		assertEquals(LoginActivity.class.getName(), shadowOf(finish).getNextStartedActivity().getComponent().getClassName());
		// The new account is looked up by the username typed in the second step.
		Backend.User user = backend.user("zhang3");
		assertEquals(PHONE, user.mobileno);
		assertEquals("secret1", user.password);
		assertEquals("zhang3@mail.example", user.mailbox);
	}

	@Test
	public void recoverPasswordInTwoSteps() throws Exception {
		Backend.User user = seed();
		RegisterActivity register = register("forgetpassword");
		type(register, R.id.et_register_mobile, PHONE);
		tap(register, R.id.btn_register_getvcode);
		// Recovery uses the LosePassword purpose, and this mode needs no agreement tap.
		type(register, R.id.et_register_vcode, backend.smsCode(PHONE, "LosePassword"));
		tap(register, R.id.btn_register_next);
		RegisterFinishActivity finish = next(register, RegisterFinishActivity.class);
		type(finish, R.id.et_rf_newpwd, "newpass1");
		type(finish, R.id.et_rf_repwd, "newpass1");
		tap(finish, R.id.btn_rf_commit);

		assertEquals("密码修改成功，请重新登录", ShadowToast.getTextOfLatestToast());
		// The seeded record itself now holds the new password.
		assertEquals("newpass1", user.password);
	}

	@Test
	public void certifyRealNameThenSetTradePassword() throws Exception {
		Backend.User user = seed();
		// Certification is done for a logged-in user, so the login happens first.
		logIn("secret1");
		CertificationActivity certification = Robolectric.buildActivity(CertificationActivity.class).setup().get();
		// The code is requested before the fields are filled, under the UserInfoCert purpose.
		tap(certification, R.id.btn_certafication_getmsgcode);
		type(certification, R.id.et_certafication_name, "李四");
		type(certification, R.id.et_certafication_cardnum, "11010519491231002X");
		type(certification, R.id.et_certafication_msgcode, backend.smsCode(PHONE, "UserInfoCert"));
		tap(certification, R.id.btn_certafication_next);
		DealPasswordActivity dealPassword = next(certification, DealPasswordActivity.class);
		type(dealPassword, R.id.et_dealpassword_password, "654321");
		type(dealPassword, R.id.et_dealpassword_resetpassword, "654321");
		tap(dealPassword, R.id.btn_dealpassword_submit);

		assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
		// The backend keeps ifcert as the string "1", while the local profile keeps it as the int
		// 1.
		assertEquals("1", user.ifcert);
		assertEquals("654321", user.payPassword);
		assertEquals("11010519491231002X", PersonalHelper.getInstance(dealPassword).getUserInfoBean().idno);
		assertEquals(1, PersonalHelper.getInstance(dealPassword).getUserInfoBean().ifcert);
	}

	/** The spinner of a screen's loading dialog turns only while the dialog shows. */
	@Test
	public void loadingSpinnerTurnsOnlyWhileShown() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The spinner is the first child of the loading text's parent.
		CircularBar bar = (CircularBar) ((ViewGroup) login.loadingDialog.findViewById(R.id.tv_loading_text).getParent()).getChildAt(0);
		// A full second passes before the dialog is shown. A start angle still at 0 shows the bar
		// does not turn while hidden.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0f, bar.getStartAngle(), 0f);
		login.loadingDialog.show();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		float angle = bar.getStartAngle();
		assertTrue(angle > 0f);
		login.loadingDialog.dismiss();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Another second after dismissing leaves the angle exactly where it stopped.
		assertEquals(angle, bar.getStartAngle(), 0f);
	}

	/** What the screens check before they send, and what the backend refuses. */
	@Test
	public void screensRefuseBadInput() throws Exception {
		// The user is seeded so that only the password is wrong.
		seed();
		LoginActivity login = logIn("wrongpw");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// A refused login starts no screen.
		assertNull(shadowOf(login).getNextStartedActivity());

		RegisterActivity register = register("register");
		// A ten-digit number starting with 2 is refused as soon as a code is asked for.
		type(register, R.id.et_register_mobile, "2391234567");
		tap(register, R.id.btn_register_getvcode);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_register_vcode, "123456");
		tap(register, R.id.btn_register_next);
		// Going on to the next step with the same number hits a second check, which has a message
		// of its own.
		assertEquals("请输入正确格式的手机号码", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_register_mobile, "13800000000");
		tap(register, R.id.btn_register_next);
		// Once the number is well formed, the unticked agreement is the next refusal.
		assertEquals("请同意注册协议", ShadowToast.getTextOfLatestToast());

		// Builds the second screen directly from its extras, skipping step one, so that only the
		// password comparison is tested.
		Intent second = new Intent(RuntimeEnvironment.getApplication(), RegisterFinishActivity.class)
				.putExtra("type", "forgetpassword").putExtra("mobileno", PHONE).putExtra("messagecheck", "123456");
		RegisterFinishActivity finish = Robolectric.buildActivity(RegisterFinishActivity.class, second).setup().get();
		type(finish, R.id.et_rf_newpwd, "newpass1");
		type(finish, R.id.et_rf_repwd, "newpass2");
		tap(finish, R.id.btn_rf_commit);
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());

		logIn("secret1");
		CertificationActivity certification = Robolectric.buildActivity(CertificationActivity.class).setup().get();
		type(certification, R.id.et_certafication_name, "李四");
		// Differs from the accepted number only in its last character, and is refused.
		type(certification, R.id.et_certafication_cardnum, "110105194912310021");
		type(certification, R.id.et_certafication_msgcode, "123456");
		tap(certification, R.id.btn_certafication_next);
		assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
		tap(certification, R.id.btn_certafication_getmsgcode);
		String code = backend.smsCode(PHONE, "UserInfoCert");
		type(certification, R.id.et_certafication_cardnum, "11010519491231002X");
		// Guarantees a wrong code: if the issued code is 123456 the screen gets 654321, and
		// otherwise it gets 123456.
		type(certification, R.id.et_certafication_msgcode, code.equals("123456") ? "654321" : "123456");
		tap(certification, R.id.btn_certafication_next);
		assertEquals("短信验证码错误", ShadowToast.getTextOfLatestToast());
	}
}
