/*
 * Resets the payment password in two steps held in one layout. In step one, sendCodeButton
 * validates the ID and asks the server to text a code to the stored phone, then starts the resend
 * countdown; nextButton checks the ID and code locally and swaps stepOneLayout for stepTwoLayout.
 * In step two, confirmButton validates the new password entered twice and calls resetPassword,
 * which sends the ID, the code and the encrypted password in one request. The code is only judged
 * by the server in that final request, and a success closes the activity.
 */
package com.bm.nfccitycard.activity1.personalcentre;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.listener.ResponseListener;
import com.bm.corelibs.util.ValidateUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.util.DownTimer;
import com.bm.nfccitycard.util.EncryptionUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.UpperCaseLetters;
import com.bm.nfccitycard.util.UserInfoUtil;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 重置支付密码
 */
public class ResetPayPasswordActivity extends BaseActivity {
	private TextView titleView = null; // 标题

	private ServerRequester requester = null;

	private LinearLayout stepOneLayout = null;
	private EditText idCardEdit = null; // 身份证号
	private EditText verifyCodeEdit = null; // 验证码
	private Button sendCodeButton = null; // 发送验证码按钮
	private Button nextButton = null; // 下一步按钮

	private LinearLayout stepTwoLayout = null;
	private EditText passwordEdit = null; // 密码
	private EditText confirmPasswordEdit = null; // 确认密码
	private Button confirmButton = null; // 提交按钮

	/**
	 * One timer per activity; sendVerifyCode hands it sendCodeButton before every start, so each
	 * successful send restarts the same countdown.
	 */
	DownTimer countDownTimer = new DownTimer(120000, 1000);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_personal_paypassword);
		findViews();
		initRequester();
		bindListeners();
	}

	/**
	 * 初始化界面组件
	 */
	public void findViews() {
		titleView = (TextView) findViewById(R.id.tv_titlebar_title);
		titleView.setText("修改交易密码");

		stepOneLayout = (LinearLayout) findViewById(R.id.ll_reset_password_step1);
		idCardEdit = (EditText) findViewById(R.id.et_identity_card);
		// A transformation method only changes how the ID is displayed, not the text itself, which
		// is why every read of this field calls toUpperCase before validating or sending it.
		idCardEdit.setTransformationMethod(new UpperCaseLetters());
		verifyCodeEdit = (EditText) findViewById(R.id.et_reset_password_verifycode);
		sendCodeButton = (Button) findViewById(R.id.btn_reset_password_verifycode);
		nextButton = (Button) findViewById(R.id.btn_reset_password_next_step);

		stepTwoLayout = (LinearLayout) findViewById(R.id.ll_reset_password_step2);
		passwordEdit = (EditText) findViewById(R.id.et_reset_password_loginpasswd);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_reset_password_verify_loginpasswd);
		confirmButton = (Button) findViewById(R.id.btn_reset_password_confirm);

	}

	/**
	 * 初始化请求服务器
	 */
	public void initRequester() {
		requester = new ServerRequester(context);
	}

	/**
	 * 设置界面监听事件
	 */
	public void bindListeners() {
		sendCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Lower-case letters in the ID pass the same as upper-case ones, because the value
				// is uppercased before ValidateUtil.isIdCard sees it.
				if (!"".equals(idCardEdit.getText().toString())) {// 身份证
					if (ValidateUtil
							.isIdCard(idCardEdit.getText().toString()
									.toUpperCase())) {
						sendVerifyCode();
					} else {
						showToast("请输入正确的身份证号");
					}
				} else {
					showToast("请输入身份证号");
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moving to step two sends nothing; the ID and code stay in their fields and are
				// read again by resetPassword.
				if (checkIdentityStep()) {
					stepOneLayout.setVisibility(View.GONE);
					stepTwoLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkPasswordStep()) {
					resetPassword();
				}
			}
		});

	}

	/**
	 * 检查身份验证表单数据
	 */
	private boolean checkIdentityStep() {
		boolean flag = false;
		// Emptiness is tested before format, so a blank field gets the please-enter toast rather
		// than a format error; the first failing check shows its toast and the method returns
		// false.
		if (TextUtils.isEmpty(idCardEdit.getText().toString())) {
			showToast("请输入身份证号");
		} else if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {
			showToast("请输入验证码");
		} else if (!ValidateUtil
				.isIdCard(idCardEdit.getText().toString().toUpperCase())) {
			showToast("请输入正确的身份证号");
		} else if (verifyCodeEdit.getText().toString().length() < 6) {
			showToast("验证码不能少于6位");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 检查设置密码表单数据
	 */
	private boolean checkPasswordStep() {
		boolean flag = false;
		if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
			showToast("请输入支付密码");
		} else if (TextUtils.isEmpty(confirmPasswordEdit.getText().toString())) {
			showToast("请确认支付密码");
		} else if (passwordEdit.getText().toString().length() < 6) {
			showToast("支付密码不能少于6位");
		} else if (!passwordEdit.getText().toString()
				.equals(confirmPasswordEdit.getText().toString())) {
			showToast("两次支付密码输入不一致");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 发送验证码
	 */
	private void sendVerifyCode() {
		try {
			loadingDialog.show();
			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("txncode", "GetSmsMessage");

			// Final so the response callback can use it to build the masked number.
			final String phone = UserInfoUtil.init(context).getUserPhone();
			postParams.put("mobileno", phone);
			postParams.put("smstype", "ModifyAccPassword");
			requester.postRequest(postParams, true, new ResponseListener<BaseData>() {

				@Override
				public void onErrorResponse(VolleyError e) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onResponse(BaseData data) {
					loadingDialog.dismiss();
					System.out.println("===验证码======="+data.txninfo);
					BaseEntity baseEntity = GsonParseUtil.getInstance()
							.parseToBean(data.txninfo, BaseEntity.class);

					if (baseEntity.responsecode.equals("000000")) {
						// Keeps the first three and last four digits, so an 11-digit 12345678901
						// is shown as 123****8901.
						String newPhone = phone.substring(0, 3) + "****"
								+ phone.substring(phone.length() - 4, phone.length());
						showToast("验证码已发送至手机" + newPhone);
						// 开启定时器
						countDownTimer.setButton(sendCodeButton);
						countDownTimer.start();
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
	 * 重置支付密码
	 */
	private void resetPassword() {
		try {
			loadingDialog.show();
			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("txncode", "ModifyAccPassword");

			// Uppercased as in the step-one check, so the server receives the same form that
			// passed isIdCard.
			postParams.put("idno", idCardEdit.getText().toString().toUpperCase());
			postParams.put("mobileno", UserInfoUtil.init(context)
					.getUserPhone());
			postParams.put("customerno", UserInfoUtil.init(context).getUserId());
			postParams.put("messagecheck", verifyCodeEdit.getText().toString());
			// The typed password is never put in the map as entered; only the result of
			// EncryptionUtil.password, computed with the stored phone, is sent.
			postParams.put("accoutpassword", EncryptionUtil.password(UserInfoUtil.init(context).getUserPhone(), passwordEdit.getText().toString()));

			requester.postRequest(postParams, true, new ResponseListener<BaseData>() {

				@Override
				public void onErrorResponse(VolleyError e) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}
				
				@Override
				public void onResponse(BaseData data) {
					loadingDialog.dismiss();
					System.out.println("===重置密码======="+data.txninfo);
					BaseEntity baseEntity = GsonParseUtil.getInstance()
							.parseToBean(data.txninfo, BaseEntity.class);

					// On success the server's description is shown and the activity closes; on any
					// other code the form stays on step two with its values, so the user can
					// retry.
					if (baseEntity.responsecode.equals("000000")) {
						showToast(baseEntity.responsedesc);
						finish();
					} else {
						showToast(baseEntity.responsedesc);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
