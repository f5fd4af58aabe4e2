/*
 * Logs the user in with a mobile number or user name and a password, and links to the registration
 * and password-recovery screens. validateInput gates the request. LoginService.login sends it, and
 * a "000000" reply caches the profile through PersonalHelper. The same reply sets the login flags
 * and replaces this screen with HomePagerActivity. Both links open a registration screen and pass
 * a "type" extra that tells it which flow to run.
 */
package com.bm.nfccitycard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.util.SharedPreferencesUtil;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity1.HomePagerActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.LoginRegisterBean;
import com.bm.nfccitycard.request.LoginService;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.NavigationBar;

import org.json.JSONException;

/**
 * @类描述 登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private NavigationBar navBar;
	private ImageView mobileLine;
	private ImageView passwordLine;
	private EditText mobileInput;
	private EditText passwordInput;
	private Button loginButton;
	private TextView registerLink;
	private TextView forgetPasswordLink;


	/**
	 * Preferences file "NfCCitycard", opened in initData; a successful login writes "logined" =
	 * "1" here.
	 */
	private SharedPreferencesUtil prefs;

	private LoginService loginService;

	@Override
	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		mobileLine = (ImageView) findViewById(R.id.iv_login_mobile_line);
		passwordLine = (ImageView) findViewById(R.id.iv_login_password_line);
		mobileInput = (EditText) findViewById(R.id.et_login_mobile);
		passwordInput = (EditText) findViewById(R.id.et_login_password);
		registerLink = (TextView) findViewById(R.id.tv_login_registr);
		forgetPasswordLink = (TextView) findViewById(R.id.tv_login_forgetpassword);
		loginButton = (Button) findViewById(R.id.btn_login_enter);
	}

	@Override
	public void initData() {
		prefs=new SharedPreferencesUtil(context,"NfCCitycard");
		navBar.setTitle("登录");
		loginService=new LoginService();
	}

	@Override
	public void initListeners() {
		loginButton.setOnClickListener(this);
		registerLink.setOnClickListener(this);
		forgetPasswordLink.setOnClickListener(this);

		mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mobileLine.setBackgroundResource(R.drawable.division_on);
				} else {
					mobileLine.setBackgroundResource(R.drawable.division_off);
				}
			}
		});

		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					passwordLine.setBackgroundResource(R.drawable.division_on);
				} else {
					passwordLine.setBackgroundResource(R.drawable.division_off);
				}
			}
		});
	}

	/**
	 * Checks run in order and only the first failure is shown. A 5-character password such as
	 * "abc12" passes the empty checks and gets the 6-to-16 message. The text is not trimmed, so
	 * spaces count toward the length.
	 */
	private boolean validateInput() {
		boolean isRight = false;
		if (TextUtils.isEmpty(mobileInput.getText().toString())) {
			ToastUtil.show("手机号码/用户名不能为空");
		} else if (TextUtils.isEmpty(passwordInput.getText().toString())) {
			ToastUtil.show("密码不能为空");
		}else if (passwordInput.getText().toString().length()<6||passwordInput.getText().toString().length()>16){
			ToastUtil.show("请输入6到16位的密码");
		} else {
			isRight = true;
		}
		return isRight;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_login_enter:
				if (validateInput()) {
					loadingDialog.show();
					try {
						// The fields are read untrimmed at click time and passed as typed, with
						// "0" as the first argument.
						loginService.login("0",
								mobileInput.getText().toString(),
								passwordInput.getText().toString(),
								new com.bm.corelibs.http.callback.RequestCallback<BaseData>() {
									@Override
									public void onError(VolleyError error) {
										loadingDialog.dismiss();
									}

									@Override
									public void onSuccess(BaseData response) {
										loadingDialog.dismiss();
										LoginRegisterBean bean = GsonParseUtil.getInstance().parseToBean(response.txninfo, LoginRegisterBean.class);
										// On success each profile field is stored separately, then
										// the whole bean, then the login flags. Code elsewhere may
										// read any of these.
										if (bean.responsecode.equals("000000")) {
											PersonalHelper.getInstance(LoginActivity.this).setUserId(bean.customerno);
											PersonalHelper.getInstance(LoginActivity.this).setUserNickName(bean.nickname);
											PersonalHelper.getInstance(LoginActivity.this).setUserPhone(bean.mobileno);
											PersonalHelper.getInstance(LoginActivity.this).setUserTrueName(bean.username);
											PersonalHelper.getInstance(LoginActivity.this).setUserIDNumber(bean.idno);
											PersonalHelper.getInstance(LoginActivity.this).setUserMailBox(bean.mailbox);
											PersonalHelper.getInstance(context).setUserIcon(bean.picurl);
											// Reads the password box when the reply arrives, so it
											// stores whatever the box holds at that moment.
											PersonalHelper.getInstance(LoginActivity.this).setUserPassword(passwordInput.getText().toString());
											PersonalHelper.getInstance(context).setUserInfo(bean);
											PersonalHelper.getInstance(context).setIsLogin("1");
											prefs.put("logined","1");
											// Home opens first and this screen finishes, so Back
											// from home does not return to login.
											Intent intent = new Intent(LoginActivity.this, HomePagerActivity.class);
											startActivity(intent);
											finish();
											ToastUtil.show("登录成功");
										} else {
											// Failure codes show the server's description and
											// leave the fields as they are for another try.
											ToastUtil.show(bean.responsedesc);
										}
									}
								});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			case R.id.tv_login_registr:
				// Registration uses the RegisterActivity in activity1.user and sets action "0".
				Intent registerIntent = new Intent(this, com.bm.nfccitycard.activity1.user.RegisterActivity.class);
				registerIntent.putExtra("type", "register");
				registerIntent.setAction("0");
				startActivity(registerIntent);
				break;
			case R.id.tv_login_forgetpassword:
				// This unqualified RegisterActivity is the one in this package, not the one used
				// for registration above.
				Intent forgetPasswordIntent = new Intent(this, RegisterActivity.class);
				forgetPasswordIntent.putExtra("type", "forgetpassword");
				startActivity(forgetPasswordIntent);
				break;

			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// findViews must come first because initData and initListeners use the views it assigns.
		findViews();
		initData();
		initListeners();
	}
}
