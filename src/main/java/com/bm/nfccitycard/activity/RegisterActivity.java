/*
 * Runs the first step of either sign-up or password recovery, chosen by the type extra: the user
 * enters a mobile number, asks for an SMS code and then moves on. Asking for a code checks the
 * number and calls LoginService with a purpose string for the chosen mode. On success the request
 * button is locked behind a 60-second ResendTimer. The next button validates both fields and, in
 * sign-up mode, requires protocol agreement. It then passes type, number and code to
 * RegisterFinishActivity and closes. Agreement is set by tapping its row or by the result of the
 * protocol screen.
 */
package com.bm.nfccitycard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.corelibs.util.ToastUtil;
import com.bm.corelibs.util.ValidateUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.usercenter.UserCommonActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.ResCommonBean;
import com.bm.nfccitycard.request.LoginService;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.view.NavigationBar;

import org.json.JSONException;

/**
 * 功能：注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private NavigationBar titleBar;
	private EditText mobileInput;
	private EditText codeInput;
	private ImageView mobileLine;
	private ImageView vcodeLine;
	private Button getCodeButton;
	private Button nextButton;
	private ResendTimer resendTimer;
	private LoginService smsSender;
	private TextView registerLink;// 注册协议
	private LinearLayout agreeLayout;// 同意点击
	private ImageView agreeImage;// 同意
	private boolean agreed = false;
	private LinearLayout protocolLayout;
	private String type;

	/**
	 * Serves both as the request code for the protocol screen and as the result code it must
	 * return; onActivityResult accepts only 100 for both.
	 */
	public int requestCode = 100;// 返回结果码

	/**
	 * 验证数据
	 */
	private boolean validateInput() {
		// Checks run in order and stop at the first failure, so with both fields empty only the
		// empty-mobile message appears; the format check is reached only when both fields are
		// filled.
		String str = null;
		boolean validated = false;
		if (TextUtils.isEmpty(mobileInput.getText().toString()))
			str = "手机号码不能为空";
		else if (TextUtils.isEmpty(codeInput.getText().toString())) {
			str = "验证码不能为空";
		} else if (!ValidateUtil.isMobileNo(mobileInput.getText().toString()))
			str = "请输入正确格式的手机号码";
		else
			validated = true;
		if (!validated)
			ToastUtil.show(str);
		return validated;
	}

	public void findViews() {
		titleBar = (NavigationBar) findViewById(R.id.navbar);
		mobileInput = (EditText) findViewById(R.id.et_register_mobile);
		codeInput = (EditText) findViewById(R.id.et_register_vcode);
		getCodeButton = (Button) findViewById(R.id.btn_register_getvcode);
		nextButton = (Button) findViewById(R.id.btn_register_next);
		mobileLine = (ImageView) findViewById(R.id.iv_register_mobile_line);
		vcodeLine = (ImageView) findViewById(R.id.iv_register_vcode_line);
		registerLink = (TextView) findViewById(R.id.tv_register_registration);
		agreeLayout = (LinearLayout) findViewById(R.id.ll_register_agree_main);
		agreeImage = (ImageView) findViewById(R.id.iv_register_agree_image);
		protocolLayout = (LinearLayout) findViewById(R.id.ll_register_protocol);

	}

	/**
	 * 初始化操作放在这
	 */
	public void initData() {

		// The type extra must be present, since equals is called on it directly. Values other than
		// register and forgetpassword keep the layout's default title and protocol visibility.
		type = getIntent().getStringExtra("type");
		if (type.equals("register")) {
			titleBar.setTitle("注册");
			protocolLayout.setVisibility(View.VISIBLE);
		} else if (type.equals("forgetpassword")) {
			titleBar.setTitle("找回密码");
			protocolLayout.setVisibility(View.GONE);
		}
		// Created here, but started only after the server confirms that a code was sent.
		resendTimer = new ResendTimer(60 * 1000, 1 * 1000);
		smsSender = new LoginService();

	}

	@Override
	public void bindListeners() {
		getCodeButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		registerLink.setOnClickListener(this);
		agreeLayout.setOnClickListener(this);

		/**
		 * 手机号码输入框
		 */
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
		/**
		 * 验证码输入框
		 */
		codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					vcodeLine.setBackgroundResource(R.drawable.division_on);
				} else {
					vcodeLine.setBackgroundResource(R.drawable.division_off);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The parameter requestCode hides the field, hence this.requestCode. A matching result
		// must carry a data intent, and its isAgree extra, false by default, sets both the flag
		// and the check image.
		if (requestCode == this.requestCode && resultCode == this.requestCode) {
			if (data.getBooleanExtra("isAgree", false)) {
				agreed = true;
				agreeImage.setImageResource(R.drawable.protocol_on);
			} else {
				agreed = false;
				agreeImage.setImageResource(R.drawable.protocol_off);
			}

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_register_agree_main:
			// 同意协议
			agreed = !agreed;
			if (agreed) {
				agreeImage.setImageResource(R.drawable.protocol_on);
			} else {
				agreeImage.setImageResource(R.drawable.protocol_off);
			}
			break;
		case R.id.tv_register_registration:
			// 注册协议
			Intent protocolIntent = new Intent(RegisterActivity.this,
					UserCommonActivity.class);
			// Type 4 selects the protocol page in UserCommonActivity, which reports agreement back
			// through onActivityResult.
			protocolIntent.putExtra("type", 4);
			startActivityForResult(protocolIntent, requestCode);

			break;
		case R.id.btn_register_getvcode:// 获取验证码
			// 手机号码正确
			if (ValidateUtil.isMobileNo(mobileInput.getText().toString())) {
				// 注册
				if (type.equals("register")) {
					try {
						// Shown only in sign-up mode and dismissed on both success and error.
						loadingDialog.show();
						// The purpose string depends on the mode: UserInfoReg here, LosePassword
						// for recovery.
						smsSender.sendVerifyCode(mobileInput.getText().toString(),
								"UserInfoReg", new RequestCallback<BaseData>() {

									@Override
									public void onError(VolleyError error) {
										loadingDialog.dismiss();

									}

									@Override
									public void onSuccess(BaseData json) {
										loadingDialog.dismiss();
										ResCommonBean rcb = GsonParseUtil
												.getInstance().parseToBean(
														json.txninfo,
														ResCommonBean.class);
										// Only response code 000000 counts as sent. The text is
										// set to 59 at once, so the button shows a count before
										// the timer's first tick, and it stays unclickable until
										// onFinish. Any other code shows the server's
										// responsedesc.
										if (rcb.responsecode.equals("000000")) {
											ToastUtil.show("验证码发送成功");
											getCodeButton.setClickable(false);
											getCodeButton.setText("59 秒");
											resendTimer.start();

										} else {
											ToastUtil.show(rcb.responsedesc);
										}
									}
								});
					} catch (JSONException e) {
						System.out.println("error");
						e.printStackTrace();
					}

				} else if (type.equals("forgetpassword")) {
					// 找回密码
					try {
						// Same request as sign-up but with the LosePassword purpose and no loading
						// dialog; onError does nothing.
						smsSender.sendVerifyCode(mobileInput.getText().toString(),
								"LosePassword", new RequestCallback<BaseData>() {

									@Override
									public void onError(VolleyError error) {

									}

									@Override
									public void onSuccess(
											com.bm.nfccitycard.bean.BaseData json) {
										ResCommonBean rcb = GsonParseUtil
												.getInstance().parseToBean(
														json.txninfo,
														ResCommonBean.class);
										if (rcb.responsecode.equals("000000")) {
											ToastUtil.show("验证码发送成功");
											getCodeButton.setClickable(false);
											getCodeButton.setText("59 秒");
											resendTimer.start();

										} else {
											ToastUtil.show(rcb.responsedesc);
										}

									}
								});
					} catch (JSONException e) {
						System.out.println("error");
						e.printStackTrace();
					}
				}

			} else {
				this.showToast("请输入正确的手机号");
			}
			break;
		case R.id.btn_register_next:

			// validateInput shows its own message when it fails, so nothing more is needed here.
			if (validateInput()) {

				// Only sign-up mode needs agreement; any other type goes straight to the next
				// screen with the same extras.
				if (type.equals("register")) {
					if (!agreed) {
						this.showToast("请同意注册协议");
						return;

					} else {
						Intent nextIntent = new Intent(RegisterActivity.this,
								RegisterFinishActivity.class);
						nextIntent.putExtra("type", type);
						nextIntent.putExtra("mobileno", mobileInput.getText()
								.toString());
						nextIntent.putExtra("messagecheck", codeInput.getText()
								.toString());
						startActivity(nextIntent);
						// This screen is finished, so going back from the next step does not
						// return here.
						finish();

					}
				} else {
					Intent nextIntent = new Intent(RegisterActivity.this,
							RegisterFinishActivity.class);
					nextIntent.putExtra("type", type);
					nextIntent.putExtra("mobileno", mobileInput.getText()
							.toString());
					nextIntent.putExtra("messagecheck", codeInput.getText()
							.toString());
					startActivity(nextIntent);
					finish();
				}

			}

			break;
		default:
			break;
		}

	}

	/**
	 * 获取验证码时间控制
	 */
	private final class ResendTimer extends CountDownTimer {

		public ResendTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		private String formatTimeStr(String timeStr) {
			if (timeStr.length() == 1)
				return "0" + timeStr;
			return timeStr;
		}

		@Override
		public void onFinish() {
			getCodeButton.setClickable(true);
			getCodeButton
					.setBackgroundResource(R.drawable.common_btn_style);
			getCodeButton.setText("重新发送");
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Seconds within the minute, padded to two digits: with 8000 ms left the button shows
			// 08 秒.
			String second = String
					.valueOf(millisUntilFinished / 1000 % 3600 % 60);

			second = formatTimeStr(second);
			getCodeButton.setText(second + " 秒");
			getCodeButton.setClickable(false);
			// Each tick applies the disabled look again; onFinish restores the normal style,
			// clickability and a resend label.
			getCodeButton.setBackgroundResource(R.drawable.enable_style);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// findViews must come first, because initData sets the title bar and protocol layout and
		// bindListeners attaches to the found views.
		findViews();
		initData();
		bindListeners();
	}
}
