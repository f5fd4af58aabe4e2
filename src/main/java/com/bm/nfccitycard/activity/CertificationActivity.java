/*
 * Real-name registration screen: the user enters a name, an ID number and an SMS code. The code is
 * checked with the server before the screen moves on to DealPasswordActivity with all three
 * values. The send-code button asks LoginService to text the stored user's mobile number, then
 * locks itself behind a 60 second countdown that SendCodeCountDownTimer runs and that finally
 * re-enables it. Each field's underline image switches drawable as the field gains or loses focus.
 * onCreate sets the layout and then calls initViews, initData and bindListeners in that order,
 * because the listeners use the views and services that the earlier steps create.
 */
package com.bm.nfccitycard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.corelibs.util.ToastUtil;
import com.bm.corelibs.util.ValidateUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.GeneralBean;
import com.bm.nfccitycard.bean.ResCommonBean;
import com.bm.nfccitycard.request.LoginService;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.NavigationBar;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 实名认证
 */
public class CertificationActivity extends BaseActivity {

	private ImageView nameLine, cardNumLine, msgCodeLine;

	private EditText nameInput, cardNumInput, msgCodeInput;

	private Button sendCodeButton, nextButton;

	private LoginService smsService;

	private ServerRequester requestApi;

	private NavigationBar navigationBar;

	private SendCodeCountDownTimer countDownTimer;

	public void initViews() {
		nameLine = (ImageView) findViewById(R.id.iv_certafication_name_line);
		nameInput = (EditText) findViewById(R.id.et_certafication_name);

		cardNumLine = (ImageView) findViewById(R.id.iv_certafication_cardnum_line);
		cardNumInput = (EditText) findViewById(R.id.et_certafication_cardnum);

		msgCodeLine = (ImageView) findViewById(R.id.iv_certafication_msgcode_line);
		msgCodeInput = (EditText) findViewById(R.id.et_certafication_msgcode);
		sendCodeButton = (Button) findViewById(R.id.btn_certafication_getmsgcode);
		nextButton = (Button) findViewById(R.id.btn_certafication_next);

		navigationBar = (NavigationBar) findViewById(R.id.navi);

	}

	public void initData() {
		navigationBar.setTitle("实名登记");
		countDownTimer = new SendCodeCountDownTimer(60 * 1000, 1000);
		smsService = new LoginService();
		// Built with context, which BaseActivity.onCreate has already set before initData runs.
		requestApi = new ServerRequester(context);
	}

	public void bindListeners() {
		// The underline switches to division_on while the field has focus and back to division_off
		// when it loses focus.
		nameInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					nameLine.setBackgroundResource(R.drawable.division_on);
				} else {
					nameLine.setBackgroundResource(R.drawable.division_off);
				}
			}
		});
		cardNumInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					cardNumLine.setBackgroundResource(R.drawable.division_on);
				} else {
					cardNumLine.setBackgroundResource(R.drawable.division_off);
				}
			}
		});
		msgCodeInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					msgCodeLine.setBackgroundResource(R.drawable.division_on);
				} else {
					msgCodeLine.setBackgroundResource(R.drawable.division_off);
				}
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The trimmed name must be 2 to 4 characters long: a two-character name passes,
				// while five characters or an empty field shows the toast.
				if (getTrimmedText(nameInput).length() < 2
						|| getTrimmedText(nameInput).length() > 4) {
					showToast("真实姓名为2-4位");
					return;
				}
				if (!ValidateUtil.isValidIdCard(getTrimmedText(cardNumInput))) {
					showToast("请输入正确的身份证号");
					return;
				}
				if (TextUtils.isEmpty(getTrimmedText(msgCodeInput))) {
					showToast("请输入验证码");
					return;
				}
				// The checks run in order, and the first failure stops with a toast before the
				// dialog opens or any request is sent.
				loadingDialog.show();
				HashMap<String, String> params = new HashMap<String, String>();
				// The code is checked by posting it with the same "UserInfoCert" type used when it
				// was sent, together with optype 1 and the user's stored mobile number.
				params.put("txncode", "GetSmsMessage");
				params.put("smstype", "UserInfoCert");
				params.put("mobileno", PersonalHelper.getInstance(context)
						.getUserInfoBean().mobileno);
				params.put("optype", "1");
				params.put("messagecheck", getTrimmedText(msgCodeInput));
				try {
					requestApi.postRequest(params, true,
							new RequestCallback<BaseData>() {

								@Override
								public void onError(VolleyError error) {
									loadingDialog.dismiss();
								}

								@Override
								public void onSuccess(BaseData data) {
									loadingDialog.dismiss();
									GeneralBean info = GsonParseUtil
											.getInstance().parseToBean(
													data.txninfo,
													GeneralBean.class);
									// Only responsecode "000000" moves on; the extras are the
									// trimmed field values read again when the response arrives.
									if (info.responsecode.equals("000000")) {
										Intent intent = new Intent(context,
												DealPasswordActivity.class);
										intent.putExtra("name",
												getTrimmedText(nameInput));
										intent.putExtra("idcard",
												getTrimmedText(cardNumInput));
										intent.putExtra("msgcode",
												getTrimmedText(msgCodeInput));

										startActivity(intent);
									} else {
										showToast(info.responsedesc);
									}
								}
							});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		sendCodeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					loadingDialog.show();
					// The code goes to the mobile number in the stored user info, not to a number
					// typed on this screen.
					smsService
							.getSmsCode(PersonalHelper.getInstance(context)
									.getUserInfoBean().mobileno,
									"UserInfoCert",
									new RequestCallback<BaseData>() {

										@Override
										public void onError(VolleyError error) {
											loadingDialog.dismiss();
										}

										@Override
										public void onSuccess(BaseData data) {
											loadingDialog.dismiss();
											ResCommonBean info = GsonParseUtil
													.getInstance().parseToBean(
															data.txninfo,
															ResCommonBean.class);
											if (info.responsecode
													.equals("000000")) {
												ToastUtil
														.show("验证码发送成功");
												// The button locks only after the server accepts the
												// request, so a failed send leaves it usable for a
												// retry.
												sendCodeButton
														.setClickable(false);
												// Set at once so the label changes before the
												// timer's first tick.
												sendCodeButton.setText("59 秒");
												countDownTimer.start();
											} else {
												ToastUtil
												.show(info.responsedesc);
												
											}
										}
									});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certification);
		initViews();
		initData();
		bindListeners();
	}

	private final class SendCodeCountDownTimer extends CountDownTimer {

		public SendCodeCountDownTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		private String padTime(String time) {
			if (time.length() == 1) {
				time = "0" + time;
			}
			return time;
		}

		@Override
		public void onFinish() {
			// After the countdown the button is clickable again, with its normal style and a retry
			// label.
			sendCodeButton.setClickable(true);
			sendCodeButton.setBackgroundResource(R.drawable.common_btn_style);
			sendCodeButton.setText("重新发送");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// For example, 7400 ms left gives 7, shown as "07 秒"; each tick also keeps the button
			// disabled and greyed out.
			String seconds = String.valueOf(millisUntilFinished / 1000 % 3600
					% 60);
			String secondsStr = padTime(seconds);
			sendCodeButton.setText(secondsStr + " 秒");
			sendCodeButton.setClickable(false);
			sendCodeButton.setBackgroundResource(R.drawable.enable_style);
		}
	}

}
