/*
 * Registration screen that collects a nickname, login password, real name, ID number, trade
 * password, mobile number and SMS code, then runs a chain of server transactions. onCreate takes a
 * mode from the intent action and reads the matching extras, then wires the views, fills data and
 * attaches listeners. Pressing confirm runs validateInput, then checkUsername, then
 * submitRegistration, and in modes 2 and 3 then login; each step starts only when the previous
 * response succeeds. Modes 1 and 3 take ID, name and mobile from the intent and lock those fields,
 * while modes 2 and 3 add the third-party ids to the requests. The loading dialog and the
 * countdown timer are shared across these calls.
 */
package com.bm.nfccitycard.activity1.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.HttpRequest.ResponseListener;
import com.bm.corelibs.util.ValidateUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity1.StaticPageActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.entity.User;
import com.bm.nfccitycard.util.DownTimer;
import com.bm.nfccitycard.util.EditextUtil;
import com.bm.nfccitycard.util.EncryptionUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.UnicodeUtil;
import com.bm.nfccitycard.util.UpperCaseLetters;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.LimitEditText;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 用户注册界面
 */
public class RegisterActivity extends BaseActivity {

	/**
	 * Created in initData; every call goes through send with a map whose "txncode" entry names the
	 * server transaction.
	 */
	private ServerRequester requester = null;

	private LimitEditText usernameEdit = null;//用户名
	private EditText loginPasswordEdit = null;//登录密码

	private EditText realNameEdit = null;//真实姓名
	private EditText idNoEdit = null;//身份证号
	private EditText accountPasswordEdit = null;//交易密码

	private EditText mobileEdit = null;//手机号码
	private EditText verifyCodeEdit = null;//验证码
	private Button verifyCodeButton = null;//验证码按钮

	private CheckBox agreementCheckBox = null;//用户协议
	private TextView agreementText = null;//同意协议

	/**
	 * Kept in step with the agreement checkbox by its listener; validateInput refuses to continue
	 * while this is false.
	 */
	private boolean agreed = false;//是否同意

	private Button confirmButton = null;//确定注册

	/**
	 * Set from the mobile field once the server accepts an SMS request.
	 */
	private String sentMobile = "";//已经发送的验证码的手机号
	private boolean pendingFlag = false;

	/**
	 * Taken from the launching intent's action; every branch below chooses between intent values
	 * and typed input by this string.
	 */
	private String registerMode = null; // 1、3:完善信息   2、3:第三方登录注册
	private String openId = null; // 第三方登录标识

	/**
	 * Read from the intent only in modes 2 and 3, and sent with both the registration and the
	 * follow-up login.
	 */
	private String unionId = null;//第三方登录标识

	/**
	 * Filled from intent extras in modes 1 and 3; in those modes these raw values, not the masked
	 * edit fields, are validated and sent.
	 */
	private String idNo = null;
	private String realName = null;
	private String mobileNo = null;

	/**
	 * 120000 ms total at 1000 ms ticks, a 120-second countdown bound to the code button after a
	 * successful send.
	 */
	DownTimer countDownTimer = new DownTimer(120000L, 1000L);

	private TextView titleView;
	private LinearLayout accountPasswordLayout;

	// 发送验证码
	private void sendVerifyCode() {

		try {
			loadingDialog.show();
			HashMap<String, String> param = new HashMap<>();
			param.put("txncode", "GetSmsMessage");
			final String phone;
			// Modes 1 and 3 use the intent number because the mobile field then shows only a
			// masked copy.
			if (registerMode.equals("1") || registerMode.equals("3")) {
				phone = mobileNo;
				param.put("mobileno", mobileNo);
			} else {
				phone = mobileEdit.getText().toString();
				param.put("mobileno", mobileEdit.getText().toString());
			}

			param.put("smstype", "UserInfoReg");// 操作类型

			requester.send(param, true, new ResponseListener<BaseData>() {
				@Override
				public void onError(VolleyError e) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onResponse(BaseData data) {
					loadingDialog.dismiss();
					System.out.println("===验证码=======" + data.txninfo);
					BaseEntity baseEntity = GsonParseUtil.getInstance().parseToBean(data.txninfo, BaseEntity.class);
					// "000000" is the only response code treated as success by every request on
					// this screen.
					if (baseEntity.responsecode.equals("000000")) {
						// Masks the middle digits for the toast; for example "13812345678" becomes
						// "138****5678".
						String mobile = phone.substring(0, 3) + "****"
								+ phone.substring(phone.length() - 4, phone.length());

						showToast("验证码已发送至手机" + mobile);
						countDownTimer.setButton(verifyCodeButton);
						countDownTimer.start();

						sentMobile = mobileEdit.getText().toString();
					} else {
						showToast(baseEntity.responsedesc);
					}

				}
			});
		} catch (JSONException e) {
			System.out.println("error");
			e.printStackTrace();
		}
	}

	/**
	 * 提交注册信息
	 */
	private void submitRegistration() {

		try {
			// Shown only if not already visible, because this method is reached from
			// checkUsername's response rather than directly from a click.
			if (!loadingDialog.isShowing())
				loadingDialog.show();
			HashMap<String, String> param = new HashMap<>();
			param.put("txncode", "UserInfoReg");

			param.put("loginmode", "0");
			param.put("nickname", usernameEdit.getText().toString());// 昵称
			param.put("messagecheck", verifyCodeEdit.getText().toString());// 短信验证码
			param.put("username", realNameEdit.getText().toString());// 姓名
			if (registerMode.equals("1") || registerMode.equals("3")) {
				// Each password goes through EncryptionUtil.password with the mobile number as its
				// first argument, so the same number must be used for the login password and the
				// trade password.
				param.put("loginpasswd", EncryptionUtil.password(mobileNo, loginPasswordEdit.getText().toString()));// 登录密码
				param.put("mobileno", mobileNo);// 手机号码
				// Modes 1 and 3 send no trade password, because its input row is hidden in those
				// modes.
				param.put("idno", idNo.toUpperCase());// 身份证号码
			} else {
				param.put("loginpasswd", EncryptionUtil.password(mobileEdit.getText().toString(), loginPasswordEdit.getText().toString()));// 登录密码
				param.put("mobileno", mobileEdit.getText().toString());// 手机号码
				param.put("idno", idNoEdit.getText().toString().toUpperCase());// 身份证号码
				param.put("accoutpassword", EncryptionUtil.password(mobileEdit.getText().toString(), accountPasswordEdit.getText().toString()));//交易密码
			}

			// Mode 3 sends both the identity data from the intent and the third-party ids.
			if (registerMode.equals("3") || registerMode.equals("2")) {
				param.put("openId", openId);// 第三方ID
				param.put("unionid", unionId);
			}

			requester.send(param, true, new ResponseListener<BaseData>() {

				@Override
				public void onError(VolleyError e) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onResponse(BaseData data) {
					System.out.println("===注册=======" + data.txninfo);
					BaseEntity baseEntity = GsonParseUtil.getInstance().parseToBean(data.txninfo, BaseEntity.class);
					if (baseEntity.responsecode.equals("000000")) {

						// In modes 2 and 3 the dialog stays up and login() takes over; mode 1 and
						// others finish without setting a result.
						if (registerMode.equals("2") || registerMode.equals("3"))
							login();
						else {
							if (loadingDialog.isShowing())
								loadingDialog.dismiss();
							showToast("注册成功");
							finish();
						}
					} else {
						if (loadingDialog.isShowing())
							loadingDialog.dismiss();
						showToast(baseEntity.responsedesc);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	// 检查用户名是否可用
	private void checkUsername() {

		try {
			loadingDialog.show();
			HashMap<String, String> param = new HashMap<>();
			param.put("txncode", "checkLoginname");
			param.put("username", usernameEdit.getText().toString());// 登录名称

			requester.send(param, true, new ResponseListener<BaseData>() {

				@Override
				public void onError(VolleyError e) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onResponse(BaseData data) {
					loadingDialog.dismiss();
					System.out.println("===检查用户名是否可用=======" + data.txninfo);
					BaseEntity baseEntity = GsonParseUtil.getInstance().parseToBean(data.txninfo, BaseEntity.class);
					if (baseEntity.responsecode.equals("000000")) {
						// Registration is submitted only after the server confirms the nickname is
						// free.
						submitRegistration();
					} else {
						showToast(baseEntity.responsedesc);
					}
				}
			});
		} catch (JSONException e) {
			System.out.println("error");
			e.printStackTrace();
		}
	}

	/**
	 * Checks fields in a fixed order, shows a toast for the first failure and returns false; the
	 * mode decides whether the ID and mobile come from intent fields or from the inputs, and in
	 * modes 1 and 3 the trade password is not checked.
	 */
	private boolean validateInput() {
		if (TextUtils.isEmpty(usernameEdit.getText().toString())) {
			showToast("请输入用户名");
			return false;
		} else if (TextUtils.isEmpty(loginPasswordEdit.getText().toString())) {
			showToast("请输入登录密码");
			return false;
		} else if (TextUtils.isEmpty(realNameEdit.getText().toString())) {
			showToast("请输入真实姓名");
			return false;
		} else if (realNameEdit.getText().toString().length() < 2) {
			showToast("真实姓名不能少于2位");
			return false;
		} else {
			if (registerMode.equals("1") || registerMode.equals("3")) {
				if (!ValidateUtil.isIDCardCode(idNo)) {
					showToast("请输入正确的身份证号");
					return false;
				} else if (!ValidateUtil.isMobileNumber(mobileNo)) {
					showToast("请输入正确的手机号码");
					return false;
				}
			} else {
				if (!ValidateUtil.isIDCardCode(idNoEdit.getText().toString().toUpperCase())) {
					showToast("请输入正确的身份证号");
					return false;
				} else if (!ValidateUtil.isMobileNumber(mobileEdit.getText().toString())) {
					showToast("请输入正确的手机号码");
					return false;
				} else if (TextUtils.isEmpty(accountPasswordEdit.getText().toString())) {
					showToast("请输入交易密码");
					return false;
				} else if (accountPasswordEdit.getText().toString().length() < 6) {
					showToast("交易密码不能少于6位");
					return false;
				}
			}
			if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {
				showToast("请输入验证码");
				return false;
			} else {
				/** 昵称长度兼容中文 ****/
				String username = usernameEdit.getText().toString();
				// If the nickname contains Chinese, the length limit of 4 is measured on the
				// string returned by UnicodeUtil.chinese2occupy instead of the raw text.
				if (!username.equals("") && UnicodeUtil.isContainChinese(username)) {
					username = UnicodeUtil.chinese2occupy(username);
				}
				if (username.length() < 4) {
					showToast("用户名不能少于4位");
					return false;
				} else if (loginPasswordEdit.getText().toString().length() < 6) {
					showToast("密码不能少于6位");
					return false;
				} else if (verifyCodeEdit.getText().toString().length() < 6) {
					showToast("验证码不能少于6位");
					return false;
				} else if (!agreed) {
					showToast("是否同意协议");
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Logs in with the third-party ids, copies the user fields from the response into
	 * UserInfoUtil, and returns RESULT_OK to the caller.
	 */
	private void login() {
		try {
			if (!loadingDialog.isShowing())
				loadingDialog.show();
			HashMap<String, String> param = new HashMap<>();
			param.put("txncode", "UserLogin");
			param.put("openId", openId);
			param.put("unionid", unionId);
			param.put("loginmode", "0");
			param.put("logintype", "0");
			requester.send(param, true, new ResponseListener<BaseData>() {

				@Override
				public void onError(VolleyError e) {
					if (loadingDialog.isShowing())
						loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onResponse(BaseData data) {
					if (loadingDialog.isShowing())
						loadingDialog.dismiss();
					System.out.println("===登录=======" + data.txninfo);
					User user = GsonParseUtil.getInstance().parseToBean(data.txninfo, User.class);
					if (user.responsecode.equals("000000")) {
						// Stores the whole raw response as well as the individual fields below.
						UserInfoUtil.init(context).setUserInfo(data.txninfo);
						UserInfoUtil.init(context).setUserId(user.customerno);
						UserInfoUtil.init(context).setUserCert(user.ifcert);
						UserInfoUtil.init(context).setUserAttath(user.attach);
						UserInfoUtil.init(context).setUserIDNo(user.idno);
						UserInfoUtil.init(context).setUserPhone(user.mobileno);
						UserInfoUtil.init(context).setUserNickName(user.nickname);
						UserInfoUtil.init(context).setUserName(user.username);
						UserInfoUtil.init(context).setUserEmail(user.mailbox);
						UserInfoUtil.init(context).setUserPic(user.picurl);
						// The login name saved is the mobile number, from the intent in modes 1
						// and 3 or from the field otherwise.
						if (registerMode.equals("1") || registerMode.equals("3"))
							UserInfoUtil.init(context).setUserLoginName(mobileNo);
						else
							UserInfoUtil.init(context).setUserLoginName(mobileEdit.getText().toString());
						// Saves the password text as typed, not the EncryptionUtil form sent at
						// registration.
						UserInfoUtil.init(context).setUserLoginPasswd(loginPasswordEdit.getText().toString());
						showToast("登录成功");

						Intent intent = new Intent();
						// An empty intent with RESULT_OK tells the launching screen that
						// registration and login have both finished.
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						showToast(user.responsedesc);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void findViews() {

		titleView = (TextView) findViewById(R.id.tv_titlebar_title);
		// registerMode must already be set here, which is why onCreate reads the intent before
		// calling this method.
		if (registerMode.equals("1") || registerMode.equals("3")) {
			titleView.setText("完善信息");
		} else {
			titleView.setText("用户注册");
		}

		usernameEdit = (LimitEditText) findViewById(R.id.et_register_username);
		mobileEdit = (EditText) findViewById(R.id.et_register_mobileno);
		loginPasswordEdit = (EditText) findViewById(R.id.et_register_loginpasswd);

		realNameEdit = (EditText) findViewById(R.id.et_realname_username);
		idNoEdit = (EditText) findViewById(R.id.et_realname_idno);
		// Only the display is upper-cased here; the text is upper-cased again when validated and
		// submitted.
		idNoEdit.setTransformationMethod(new UpperCaseLetters());
		accountPasswordEdit = (EditText) findViewById(R.id.et_realname_accoutpassword);
		accountPasswordLayout = (LinearLayout) findViewById(R.id.ll_realname_accoutpassword);

		verifyCodeEdit = (EditText) findViewById(R.id.et_register_verifycode);
		verifyCodeButton = (Button) findViewById(R.id.btn_register_verifycode);

		agreementCheckBox = (CheckBox) findViewById(R.id.cb_register_agreement);
		agreementText = (TextView) findViewById(R.id.tv_register_agreement);

		confirmButton = (Button) findViewById(R.id.btn_register_confirm);

		// Modes 1 and 3 hide the trade password row, which matches its omission from validation
		// and the request.
		if (registerMode.equals("1") || registerMode.equals("3")) {
			accountPasswordLayout.setVisibility(View.GONE);
		}
	}

	public void initData() {
		requester = new ServerRequester(context);

		if (registerMode.equals("1") || registerMode.equals("3")) {
			// The raw value is set first because setMiddleHide reads the field's current text and
			// returns the masked form, which then replaces it.
			idNoEdit.setText(idNo);
			idNoEdit.setText(EditextUtil.setMiddleHide(idNoEdit));
			realNameEdit.setText(realName);
			mobileEdit.setText(mobileNo);
			mobileEdit.setText(EditextUtil.setMiddleHide(mobileEdit));

			// Locked because these values come from the intent and must not be edited.
			idNoEdit.setEnabled(false);
			realNameEdit.setEnabled(false);
			mobileEdit.setEnabled(false);
		}

	}

	public void setListeners() {
		verifyCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The emptiness check reads the field, which in modes 1 and 3 holds the masked
				// number; the format check then uses mobileNo in those modes.
				if (!"".equals(mobileEdit.getText().toString())) {
					if (ValidateUtil.isMobileNumber(registerMode.equals("1") || registerMode.equals("3") ? mobileNo : mobileEdit.getText().toString())) {
						sendVerifyCode();
					} else {
						showToast("请输入正确的手机号码");
					}
				} else {
					showToast("请输入手机号码");
				}
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The server chain starts only when every local check passes.
				if (validateInput()) {
					checkUsername();
				}
			}
		});

		agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				agreed = isChecked;
			}
		});

		agreementText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the agreement page, passing "register" as the operation extra.
				startActivity(new Intent(context, StaticPageActivity.class).putExtra("operation", "register"));
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 读取Extra数据
		setContentView(R.layout.ac_user_register);

		// The action string doubles as the mode; a null action would fail at the equals calls that
		// follow.
		registerMode = getIntent().getAction();
		if (registerMode.equals("2") || registerMode.equals("3")) {
			openId = getIntent().getStringExtra("openid");
			unionId = getIntent().getStringExtra("unionid");
		}

		if (registerMode.equals("1") || registerMode.equals("3")) {
			idNo = getIntent().getStringExtra("idno");
			realName = getIntent().getStringExtra("username");
			mobileNo = getIntent().getStringExtra("mobileno");
		}
		// Order matters: initData writes into views found by findViews, and the listeners attach
		// to those views.
		findViews();
		initData();
		setListeners();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the countdown so it stops ticking and updating the button after the screen is
		// destroyed.
		countDownTimer.cancel();
	}
}
