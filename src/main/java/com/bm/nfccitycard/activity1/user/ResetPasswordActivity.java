/*
 * Runs a two-step password recovery screen: step one takes a mobile number and an SMS code, and
 * step two takes the new password twice. Only the final confirm sends the request that changes the
 * password. The code button checks the number and asks ServerRequester for an SMS; on a success
 * response the shared countdown timer is bound to that button and started. The next-step button
 * only validates locally and swaps the two layouts, so the reset request later reads mobileEdit
 * and verifyCodeEdit again even though step one's layout is hidden. onCreate must run findViews
 * before initRequest and setListeners, since both use the view fields it sets.
 */
package com.bm.nfccitycard.activity1.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.corelibs.util.ValidateUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.util.DownTimer;
import com.bm.nfccitycard.util.EncryptionUtil;
import com.bm.nfccitycard.util.GsonParseUtil;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 找回密码Activity
 */
public class ResetPasswordActivity extends BaseActivity {
	private TextView titleView = null;// 标题
	private ServerRequester request = null;

	private LinearLayout stepOneLayout = null;// 第一步布局
	private EditText mobileEdit = null;// 手机号码
	private EditText verifyCodeEdit = null;// 验证码
	private Button verifyCodeButton = null;// 发送验证码Button
	private Button nextStepButton = null;// 下一步
	private String sentMobile = "";// 验证码发送成功后保存的手机号码

	private LinearLayout stepTwoLayout = null;// 第二步布局
	private EditText passwordEdit = null;// 密码
	private EditText confirmPasswordEdit = null;// 重复输入密码
	private Button confirmButton = null;// 确定Button

	// ==========倒计时===========
	// 倒计时类，实现倒计时的执行
	DownTimer countDownTimer = new DownTimer(120000, 1000);

	/**
	 * 发送验证码
	 */
	private void sendVerifyCode() {
		try {
			loadingDialog.show();
			final HashMap<String, String> map = new HashMap<String, String>();
			map.put("txncode", "GetSmsMessage");
			// Captured as final so the callback can mask the number that was actually sent, even
			// if the field is edited while the request is in flight.
			final String mobileNumber = mobileEdit.getText().toString();
			map.put("mobileno", mobileEdit.getText().toString());
			map.put("smstype", "LosePassword");
			map.put("attach", "passwordlost");

			request.sendRequest(map, true, new RequestCallback<BaseData>() {

				@Override
				public void onError(VolleyError error) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onSuccess(BaseData data) {
					loadingDialog.dismiss();
					System.out.println("===验证码=======" + data.txninfo);
					BaseEntity result = GsonParseUtil.getInstance().parseToBean(
							data.txninfo, BaseEntity.class);
					// Only the response code 000000 takes the success branch; any other code shows
					// the server's responsedesc and does not start the timer.
					if (result.responsecode.equals("000000")) {
						// Keeps the first three and last four characters: 12345678901 becomes
						// 123****8901. The click handler has already passed the number through
						// ValidateUtil.isMobileNumber before this request is sent.
						String secretMobile = mobileNumber.substring(0, 3) + "****" + mobileNumber.substring(mobileNumber.length() - 4, mobileNumber.length());
						showToast("验证码已发送至手机" + secretMobile);
						countDownTimer.setButton(verifyCodeButton);
						countDownTimer.start(); // 开始计时
						//保存手机信息
						sentMobile = mobileEdit.getText().toString();
					} else {
						showToast(result.responsedesc);
					}

				}
			});
		} catch (JSONException e) {
			System.out.println("error");
			e.printStackTrace();
		}
	}

	/**
	 * 重置密码
	 */
	private void resetPassword() {
		try {
			loadingDialog.show();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("txncode", "LosePassword");
			map.put("mobileno", mobileEdit.getText().toString());
			map.put("messagecheck", verifyCodeEdit.getText().toString());
			// The password text is never sent as typed; EncryptionUtil.password combines it with
			// the mobile number from the hidden step-one field.
			map.put("loginPasswd", EncryptionUtil.password(mobileEdit.getText().toString(), passwordEdit.getText().toString()));

			request.sendRequest(map, true, new RequestCallback<BaseData>() {

				@Override
				public void onError(VolleyError error) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onSuccess(BaseData data) {
					loadingDialog.dismiss();
					System.out.println("===重置密码=======" + data.txninfo);
					BaseEntity result = GsonParseUtil.getInstance().parseToBean(
							data.txninfo, BaseEntity.class);
					if (result.responsecode.equals("000000")) {
						showToast(result.responsedesc);
						// On success the activity closes, returning to the screen below it on the
						// back stack.
						finish();
					} else {
						showToast(result.responsedesc);
					}

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 验证第一步
	 */
	private boolean validateStepOne() {
		// Checks run in order and stop at the first failure, so only one toast appears; emptiness
		// comes before format, so an empty number gets the "enter number" prompt.
		if (TextUtils.isEmpty(mobileEdit.getText().toString())) {
			showToast("请输入手机号码");
			return false;
		} else if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {
			showToast("请输入验证码");
			return false;
		} else if (!ValidateUtil.isMobileNumber(mobileEdit.getText().toString())) {
			showToast("请输入正确的手机号码");
			return false;
		} else if (verifyCodeEdit.getText().toString().length() < 6) {
			showToast("验证码不能少于6位");
			return false;
		}
		return true;
	}

	/**
	 * 验证第二步
	 */
	private boolean validateStepTwo() {
		if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
			showToast("请输入密码");
			return false;
		} else if (TextUtils.isEmpty(confirmPasswordEdit.getText().toString())) {
			showToast("请确认密码");
			return false;
		} else if (passwordEdit.getText().toString().length() < 6) {
			showToast("密码不能少于6位");
			return false;
		} else if (!passwordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
			showToast("两次密码输入不一致");
			return false;
		}
		return true;
	}

	public void findViews() {
		titleView = (TextView) findViewById(R.id.tv_titlebar_title);
		titleView.setText("找回密码");

		stepOneLayout = (LinearLayout) findViewById(R.id.ll_reset_password_step1);
		mobileEdit = (EditText) findViewById(R.id.et_reset_password_mobileno);
		verifyCodeEdit = (EditText) findViewById(R.id.et_reset_password_verifycode);
		verifyCodeButton = (Button) findViewById(R.id.btn_reset_password_verifycode);
		nextStepButton = (Button) findViewById(R.id.btn_reset_password_next_step);

		stepTwoLayout = (LinearLayout) findViewById(R.id.ll_reset_password_step2);
		passwordEdit = (EditText) findViewById(R.id.et_reset_password_loginpasswd);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_reset_password_verify_loginpasswd);
		confirmButton = (Button) findViewById(R.id.btn_reset_password_confirm);
	}

	public void initRequest() {
		request = new ServerRequester(context);
	}

	public void setListeners() {
		verifyCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Repeats the first and third checks of validateStepOne but not the code checks,
				// so an SMS can be requested before any code is typed.
				if(!"".equals(mobileEdit.getText().toString())) {
					if(ValidateUtil.isMobileNumber(mobileEdit.getText().toString())) {
						sendVerifyCode();
					}else {
						showToast("请输入正确的手机号码");
					}
				}else {
					showToast("请输入手机号码");
				}
			}
		});
		nextStepButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateStepOne()) {
					// Only switches layouts; no request is made, so a wrong SMS code is reported
					// only when step two is confirmed.
					stepOneLayout.setVisibility(View.GONE);
					stepTwoLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateStepTwo()) {
					resetPassword();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_user_reset_password);
		findViews();
		initRequest();
		setListeners();
	}
}
