/*
 * Drives the login, WeChat login, registration, password reset, password change and real-name
 * screens under Robolectric. Each test runs against a Backend that Servers.start() creates in
 * setUp and tearDown stops. The tests type into fields and tap buttons through Screens.type and
 * Screens.tap. They then check the toast text, whether the screen finishes, and the state on both
 * sides: the backend's User records and the profile that UserInfoUtil stores on the device.
 * Several tests log in first with logIn so that later screens find a stored user.
 */
package com.bm.nfccitycard.activity1.user;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.Screens;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.activity1.personalcentre.PersonalInfoActivity;
import com.bm.nfccitycard.config.Constants;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bm.nfccitycard.Screens.tap;
import static com.bm.nfccitycard.Screens.type;
import static org.robolectric.Shadows.shadowOf;

/** The account screens of activity1.user, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
	/**
	 * The mobile number used for every seeded account; its first three and last four digits
	 * reappear in the masked SMS toast.
	 */
	private static final String PHONE = "13912345678";
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// A fresh backend per test, so users and SMS codes from one test never reach the next.
		backend = Servers.start();
	}

	@After
	public void tearDown() {
		backend.stop();
		// Clears the static WeChat code, so a code left by weChatLogIn is not picked up by a
		// LoginActivity in a later test.
		Constants.weixinCode = "";
	}

	private Backend.User seed(String mobileno, String nickname, String password) {
		return Screens.seed(backend, mobileno, nickname, password);
	}

	private static UserInfoUtil stored() {
		// Read again on every call, so each assertion sees what the screens last saved rather than
		// a value taken earlier.
		return UserInfoUtil.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a fresh LoginActivity and submits the form; the caller decides what success means,
	 * usually by checking isFinishing, since a refused login leaves the screen open with a toast.
	 */
	private LoginActivity logIn(String account, String password) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_login_account, account);
		type(login, R.id.et_login_password, password);
		tap(login, R.id.btn_login_login);
		return login;
	}

	@Test
	public void logInByNicknameStoresTheProfile() throws Exception {
		// The nickname, not the mobile number, is typed below, so the login must find the account
		// by nickname yet still store the mobile number from the profile.
		Backend.User user = seed(PHONE, "lisi2020", "secret1");

		LoginActivity login = logIn("lisi2020", "secret1");

		// A finishing login screen is the sign that the backend accepted the login.
		assertTrue(login.isFinishing());
		assertEquals(user.customerno, stored().getUserId());
		assertEquals(PHONE, stored().getUserPhone());
		assertEquals("lisi2020", stored().getUserLoginName());
		assertEquals("secret1", stored().getUserLoginPasswd());
	}

	/** WeChat returns to its callback screen with the sign-in's code, as the WeChat app does. */
	private static void weChatAnswers(String code) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = code;
		// Building a WXEntryActivity and calling onResp directly replaces the trip through the
		// WeChat app; the LoginActivity created afterwards is the one that acts on the code.
		Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
	}

	@Test
	public void weChatLogIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tap(login, R.id.btn_login_weixin);
		// No WeChat package is installed here, so the button only toasts and nothing is sent.
		assertEquals("未安装微信客户端，请先下载", ShadowToast.getTextOfLatestToast());

		// WeChat hands back a code for a user bound to an account: the account's profile is stored,
		// the name and password of the last password login stay.
		Backend.User user = seed(PHONE, "lisi2020", "secret1");
		user.openId = "openid-wx1";
		// A password login comes first, so the stored login name and password are PHONE and
		// secret1 before the WeChat login runs.
		logIn(PHONE, "secret1");
		weChatAnswers("wx1");
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The WeChat login's request is answered in the background; the screen can only have
		// finished after this wait.
		Servers.awaitReplies();
		assertTrue(login.isFinishing());
		assertEquals(user.customerno, stored().getUserId());
		// The stored login name is still the mobile number of the earlier password login; the
		// WeChat login did not overwrite it.
		assertEquals(PHONE, stored().getUserLoginName());
		assertEquals("secret1", stored().getUserLoginPasswd());

		// A WeChat user with no account yet goes on to register one.
		weChatAnswers("wx2");
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Servers.awaitReplies();
		// Code wx2 has no bound account, so instead of finishing, the screen starts registration.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		// Action "2" together with the openid extra opens RegisterActivity for binding a WeChat
		// user; the plain registration test uses action "0".
		assertEquals("2", next.getAction());
		assertEquals("openid-wx2", next.getStringExtra("openid"));
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		type(register, R.id.et_register_mobileno, "13700001111");
		// Tapping the verify-code button makes the backend record an SMS code, which smsCode reads
		// back further down; without the tap there would be no code to type.
		tap(register, R.id.btn_register_verifycode);
		type(register, R.id.et_register_username, "wang5");
		type(register, R.id.et_register_loginpasswd, "secret2");
		type(register, R.id.et_realname_username, "王五");
		type(register, R.id.et_realname_idno, "440301199001011234");
		type(register, R.id.et_realname_accoutpassword, "654321");
		type(register, R.id.et_register_verifycode, backend.smsCode("13700001111", "UserInfoReg"));
		((CheckBox) register.findViewById(R.id.cb_register_agreement)).setChecked(true);
		tap(register, R.id.btn_register_confirm);
		// In this mode registration returns RESULT_OK to its caller, and the new account carries
		// the WeChat openid and becomes the stored user.
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertEquals("openid-wx2", backend.user("wang5").openId);
		assertEquals(backend.user("wang5").customerno, stored().getUserId());
	}

	@Test
	public void registerThenLogInWithTheNewAccount() throws Exception {
		// Action "0" opens the plain registration, with no openid.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).setAction("0")).setup().get();
		type(register, R.id.et_register_mobileno, PHONE);
		tap(register, R.id.btn_register_verifycode);
		// The toast masks the middle of the number: 13912345678 shows as 139****5678.
		assertEquals("验证码已发送至手机139****5678", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_register_username, "zhang3");
		type(register, R.id.et_register_loginpasswd, "secret1");
		type(register, R.id.et_realname_username, "张三");
		type(register, R.id.et_realname_idno, "11010519491231002x");
		type(register, R.id.et_realname_accoutpassword, "654321");
		type(register, R.id.et_register_verifycode, backend.smsCode(PHONE, "UserInfoReg"));
		((CheckBox) register.findViewById(R.id.cb_register_agreement)).setChecked(true);
		tap(register, R.id.btn_register_confirm);

		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(register.isFinishing());
		Backend.User user = backend.user(PHONE);
		assertEquals("张三", user.username);
		// The ID number was typed with a lowercase x and is stored with an uppercase X.
		assertEquals("11010519491231002X", user.idno);
		assertEquals("654321", user.payPassword);
		// The password was encrypted with the mobile number; the login by nickname reads it.
		assertTrue(logIn("zhang3", "secret1").isFinishing());
		// After the nickname login, the stored user id is the new account's customerno.
		assertEquals(user.customerno, stored().getUserId());
	}

	@Test
	public void resetForgottenPassword() throws Exception {
		Backend.User user = seed(PHONE, "lisi2020", "secret1");
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		type(reset, R.id.et_reset_password_mobileno, PHONE);
		// Each screen's code is recorded under its own kind: "LosePassword" for reset,
		// "UserInfoReg" for registration, "UserInfoCert" for real-name. smsCode must be asked with
		// the matching kind.
		tap(reset, R.id.btn_reset_password_verifycode);
		type(reset, R.id.et_reset_password_verifycode, backend.smsCode(PHONE, "LosePassword"));
		tap(reset, R.id.btn_reset_password_next_step);
		type(reset, R.id.et_reset_password_loginpasswd, "newpass1");
		type(reset, R.id.et_reset_password_verify_loginpasswd, "newpass1");
		tap(reset, R.id.btn_reset_password_confirm);

		// The screen finishes only after the backend accepts the new password; the seeded User
		// object shows the change directly.
		assertTrue(reset.isFinishing());
		assertEquals("newpass1", user.password);
	}

	@Test
	public void changeLoginPasswordFromPersonalInfo() throws Exception {
		Backend.User user = seed(PHONE, "lisi2020", "secret1");
		logIn(PHONE, "secret1");
		PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		// The update-password row starts UpdatePasswordActivity; that intent is taken from the
		// shadow and built, as Android would.
		info.findViewById(R.id.ll_personal_info_update_password).performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		UpdatePasswordActivity update = Robolectric.buildActivity(UpdatePasswordActivity.class, next).setup().get();
		type(update, R.id.et_update_password_oldpassword, "secret1");
		type(update, R.id.et_update_password_loginpasswd, "newpass1");
		type(update, R.id.et_update_password_verify_loginpasswd, "newpass1");
		tap(update, R.id.btn_update_password_confirm);

		assertEquals("修改成功，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals("newpass1", user.password);
		// A successful change logs the user out: the stored user id is emptied, the personal-info
		// screen finishes and the login screen is started.
		assertEquals("", stored().getUserId());
		assertTrue(info.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void realNameRegistration() throws Exception {
		Backend.User user = seed(PHONE, "lisi2020", "secret1");
		// Real-name registration needs a logged-in user, whose mobile number receives the code.
		logIn(PHONE, "secret1");
		RealNameActivity realName = Robolectric.buildActivity(RealNameActivity.class).setup().get();
		// No mobile field is filled on this screen; the code goes to the logged-in user's number,
		// which is why smsCode is asked for PHONE.
		tap(realName, R.id.btn_realname_verifycode);
		type(realName, R.id.et_realname_username, "李四");
		type(realName, R.id.et_realname_idno, "11010519491231002x");
		type(realName, R.id.et_realname_accoutpassword, "654321");
		type(realName, R.id.et_realname_verify_accoutpassword, "654321");
		type(realName, R.id.et_realname_verifycode, backend.smsCode(PHONE, "UserInfoCert"));
		tap(realName, R.id.btn_realname_confirm);

		assertEquals("实名登记成功", ShadowToast.getTextOfLatestToast());
		// The backend marks the user as certified with ifcert "1" and stores the transaction
		// password.
		assertEquals("1", user.ifcert);
		assertEquals("654321", user.payPassword);
		assertEquals("11010519491231002X", stored().getUserIDNo());
		assertEquals("李四", stored().getUserName());
	}

	/** What the screens check before they send, and what the backend refuses. */
	@Test
	public void screensRefuseBadInput() throws Exception {
		seed(PHONE, "lisi2020", "secret1");
		// With a wrong password the backend refuses, and the screen toasts and stays open.
		LoginActivity login = logIn("lisi2020", "wrongpw");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		tap(reset, R.id.btn_reset_password_verifycode);
		// With the mobile field empty, the screen's own check fires before any request.
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.et_reset_password_mobileno, "1391234567");
		tap(reset, R.id.btn_reset_password_verifycode);
		// Ten digits are refused on the screen, and the null below shows that no code was ever
		// sent for that number.
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(backend.smsCode("1391234567", "LosePassword"));
		type(reset, R.id.et_reset_password_mobileno, PHONE);
		tap(reset, R.id.btn_reset_password_verifycode);
		// Types a code that is sure to differ from the one sent: "111111" if the sent code is
		// "000000", otherwise "000000".
		type(reset, R.id.et_reset_password_verifycode, "000000".equals(backend.smsCode(PHONE, "LosePassword")) ? "111111" : "000000");
		// The next-step tap lets the wrong code through; it is refused only on confirm, after the
		// two passwords match.
		tap(reset, R.id.btn_reset_password_next_step);
		type(reset, R.id.et_reset_password_loginpasswd, "newpass1");
		type(reset, R.id.et_reset_password_verify_loginpasswd, "newpass2");
		tap(reset, R.id.btn_reset_password_confirm);
		// The mismatch is caught on the screen before the backend is asked.
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.et_reset_password_verify_loginpasswd, "newpass1");
		tap(reset, R.id.btn_reset_password_confirm);
		assertEquals("短信验证码错误", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt changed the stored password.
		assertEquals("secret1", backend.user(PHONE).password);

		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).setAction("0")).setup().get();
		type(register, R.id.et_register_username, "wang5");
		type(register, R.id.et_register_loginpasswd, "secret1");
		type(register, R.id.et_realname_username, "王五");
		type(register, R.id.et_realname_idno, "110105194912310021");
		// The ID-number toast appears although the mobile number and verify code are empty, so no
		// check on those fields fires before it.
		tap(register, R.id.btn_register_confirm);
		assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());

		logIn(PHONE, "secret1");
		RealNameActivity realName = Robolectric.buildActivity(RealNameActivity.class).setup().get();
		type(realName, R.id.et_realname_username, "李四");
		type(realName, R.id.et_realname_idno, "11010519491231002X");
		type(realName, R.id.et_realname_accoutpassword, "654321");
		type(realName, R.id.et_realname_verify_accoutpassword, "654322");
		type(realName, R.id.et_realname_verifycode, "123456");
		tap(realName, R.id.btn_realname_confirm);
		// Mismatched transaction passwords are refused on the screen, before the made-up verify
		// code could matter.
		assertEquals("两次交易密码输入不一致", ShadowToast.getTextOfLatestToast());

		// Built without an intent; the login above gives it a user whose old password can be
		// checked.
		UpdatePasswordActivity update = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
		type(update, R.id.et_update_password_oldpassword, "secret9");
		type(update, R.id.et_update_password_loginpasswd, "newpass1");
		type(update, R.id.et_update_password_verify_loginpasswd, "newpass1");
		tap(update, R.id.btn_update_password_confirm);
		// The old password is checked against the account's password, secret1, so secret9 is
		// refused.
		assertEquals("原始密码输入不正确", ShadowToast.getTextOfLatestToast());
	}
}
