/*
 * Walks a logged-in user through replacing their phone number in two on-screen steps. First, an
 * SMS code sent to the stored number must pass verification, which swaps step1Layout for
 * step2Layout. Then a code sent to the new number is verified, and only if that succeeds and the
 * fields still pass checkInputs(0) does submitPhoneChange send both numbers and both codes in one
 * request. onClick runs each button through checkInputs with a button-specific type before calling
 * sendSmsCode or verifySmsCode. Every request shows loadingDialog and dismisses it in either
 * callback, and a response counts as success only when responsecode equals 000000.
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
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.ChangPhoneBean;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.util.DownTimer;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.UserInfoUtil;

import java.util.HashMap;

import org.json.JSONException;

/** 更换手机 */
public class ChangPhoneActivity extends BaseActivity implements View.OnClickListener {
	
	/** 标题文本 */
	private TextView titleText = null;
	/** 新手机EditText */
	private EditText newPhoneEdit = null;
	/** 新验证码Edit */
	private EditText newVerifyCodeEdit = null;
	/** 新验证按钮 */
	private Button newVerifyCodeButton = null;
	/** 旧手机验证码 */
	private EditText oldVerifyCodeEdit = null;
	/** 旧手机验证按钮 */
	private Button oldVerifyCodeButton = null;
	/** 确认按钮 */
	private Button confirmButton = null;
	/** 下一步按钮*/
	private Button nextButton = null;
	/**
	 * Shows the stored number masked, keeping only its first three and last four characters.
	 */
	private TextView oldPhoneText;
	/** 请求管理类 */
	private ServerRequester requestManager = null;
	private LinearLayout step1Layout = null;
	private LinearLayout step2Layout = null;
	/**  验证码倒计时类 */
	DownTimer countDownTimer = new DownTimer(120000, 1000);
	
	public void findViews() {
		titleText = (TextView) findViewById(R.id.tv_titlebar_title);
		titleText.setText("更换手机");
		newPhoneEdit = (EditText) findViewById(R.id.et_newphone);
		oldVerifyCodeEdit = (EditText) findViewById(R.id.et_changphone_oldverifycode);
		oldVerifyCodeButton = (Button) findViewById(R.id.btn_changphone_oldverifycode);
		confirmButton = (Button) findViewById(R.id.btn_changphone_confirm);
		nextButton = (Button) findViewById(R.id.btn_changphone_next);
		newVerifyCodeEdit = (EditText) findViewById(R.id.et_changphone_newverifycode);
		newVerifyCodeButton = (Button) findViewById(R.id.btn_changphone_newverifycode);
		oldPhoneText = (TextView) findViewById(R.id.tv_oldphone);
		String phone = UserInfoUtil.init(context).getUserPhone();
		// Masking needs a number of at least four characters, or substring throws; for 13800001234
		// it yields 138****1234. The same expression is repeated in sendSmsCode and
		// submitPhoneChange.
		String maskedPhone = phone.substring(0, 3) + "****" + phone.substring(phone.length()-4,phone.length());
		oldPhoneText.setText(maskedPhone);
		step1Layout = (LinearLayout) findViewById(R.id.ll_changphone_step1);
		step2Layout = (LinearLayout) findViewById(R.id.ll_changphone_step2);
	}
	
	public void initData() {
		requestManager = new ServerRequester(context);
	}

	public void bindListeners() {
		oldVerifyCodeButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		newVerifyCodeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_changphone_oldverifycode:
			// Type 2 matches no branch in checkInputs, so the code for the old number is requested
			// without any input check.
			if (checkInputs(2)) {
				sendSmsCode(UserInfoUtil.init(context).getUserPhone(), oldVerifyCodeButton, false);
			}
			break;
		case R.id.btn_changphone_next:
			if (checkInputs(3)) {
				// which=1 marks the old number, so an accepted code moves the screen to step two
				// instead of submitting the change.
				verifySmsCode(UserInfoUtil.init(context).getUserPhone(), oldVerifyCodeEdit.getText().toString(), 1);
			}
			break;
		case R.id.btn_changphone_newverifycode:
			// Type 1 rejects an empty, malformed or unchanged new number before any code is sent
			// to it.
			if (checkInputs(1)) {
				sendSmsCode(newPhoneEdit.getText().toString(), newVerifyCodeButton, true);
			}
			break;
		case R.id.btn_changphone_confirm:
			// Type 4 only checks that the new code is non-empty and at least six characters long;
			// the new number is checked again through checkInputs(0) after the server accepts the
			// code.
			if (checkInputs(4)) {
				verifySmsCode(newPhoneEdit.getText().toString(), newVerifyCodeEdit.getText().toString(),0);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Requests an SMS code for phone and, on success, starts the shared countdown on button; a
	 * rejected request shows the server's responsedesc and starts no countdown.
	 */
	private void sendSmsCode(final String phone, final Button button, boolean isNewPhone) {
		try {
			loadingDialog.show();
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("txncode", "GetSmsMessage");
			data.put("mobileno", phone);
			data.put("smstype", "PhoneNumChange");
			// Only the new-number request carries attach=checkphone.
			if (isNewPhone) {
				data.put("attach", "checkphone");
			}
			requestManager.sendRequest(data, true, new RequestCallback<BaseData>() {
	
				@Override
				public void onError(VolleyError error) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}
	
				@Override
				public void onSuccess(BaseData data) {
					loadingDialog.dismiss();
					BaseEntity b = GsonParseUtil.getInstance().parseToBean(data.txninfo,BaseEntity.class);
					if (b.responsecode.equals("000000")) {
						String maskedPhone = phone.substring(0, 3) + "****" + phone.substring(phone.length()-4,phone.length());
						showToast("验证码已发送至手机"+maskedPhone);
						countDownTimer.setButton(button);
						countDownTimer.start();
					}else{
						showToast(b.responsedesc);
					}
				}
			});
		} catch (JSONException e) {
			System.out.println("error");
			e.printStackTrace();
		}
	}
	
	/**
	 * 验证验证码
	 * @param which 1 for the old phone, 0 for the new one
	 */
	private void verifySmsCode(final String phone,final String smsCode,final int which) {
		try {
			loadingDialog.show();
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("txncode", "GetSmsMessage");
			data.put("smstype", "PhoneNumChange");
			data.put("optype", "1");
			data.put("mobileno", phone);
			data.put("messagecheck", smsCode);
			requestManager.sendRequest(data, true, new RequestCallback<BaseData>() {
	
				@Override
				public void onError(VolleyError error) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请检测网络");
				}
	
				@Override
				public void onSuccess(BaseData data) {
					loadingDialog.dismiss();
					System.out.println("===校验验证码======="+data.txninfo);
					BaseEntity b = GsonParseUtil.getInstance().parseToBean(data.txninfo,BaseEntity.class);
					if (b.responsecode.equals("000000")) {
						// checkInputs(0) rereads the current fields, checking the new number again
						// and that both codes are non-empty, before the final submission.
						if (which == 0) {
							if (checkInputs(0)) {
								submitPhoneChange();
							}
						}else{
							showToast("旧手机验证码校验成功");
							step1Layout.setVisibility(View.GONE);
							step2Layout.setVisibility(View.VISIBLE);
						}
					}else{
						showToast(b.responsedesc);
					}
				}
			});
		} catch (JSONException e) {
			System.out.println("error");
			e.printStackTrace();
		}
	}

	/**
	 * 验证输入框
	 * @param type 0 确认修改 1 发验证码  2 发验证码  3 校验验证码  4 确认修改
	 */
	private boolean checkInputs(int type) {
		if (type == 0||type == 1) {
			// 验证手机号
			if (TextUtils.isEmpty(newPhoneEdit.getText().toString())) {
				showToast("请输入新手机");
				return false;
			} else if (!com.bm.corelibs.util.ValidateUtil.isMobileNumber(newPhoneEdit.getText().toString())) {
				showToast("请输入正确的新手机号");
				return false;
			}else if (newPhoneEdit.getText().toString().equals(UserInfoUtil.init(context).getUserPhone())) {
				showToast("新手机与旧手机号码不能相同");
				return false;
			}
		}
		if (type == 4) {
			if (TextUtils.isEmpty(newVerifyCodeEdit.getText().toString())) {
				showToast("新手机验证码不能为空");
				return false;
			}else if (newVerifyCodeEdit.getText().length() < 6) {
				showToast("新手机验证码少于6位");
				return false;
			}
		}
		if (type == 3) {
			if (TextUtils.isEmpty(oldVerifyCodeEdit.getText().toString())) {
				showToast("请输入旧手机验证码");
				return false;
			}else if (oldVerifyCodeEdit.getText().length() < 6) {
				showToast("旧手机验证码少于6位");
				return false;
			}
		}
		if (type == 0) {
			if (TextUtils.isEmpty(newVerifyCodeEdit.getText().toString())) {
				showToast("请输入新手机验证码");
				return false;
			}else if (TextUtils.isEmpty(oldVerifyCodeEdit.getText().toString())) {
				showToast("请输入旧手机验证码");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sends the user id, the stored old number, the new number and both codes. On success it saves
	 * the new number as the user's phone in UserInfoUtil and closes the screen.
	 */
	private void submitPhoneChange() {
		try {
			loadingDialog.show();
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("txncode", "PhoneNumChange");
			data.put("customerno", UserInfoUtil.init(context).getUserId());
			data.put("oldnumber", UserInfoUtil.init(context).getUserPhone());
			// Captured as final so the callback masks and stores exactly the number that was
			// submitted, even if the field is edited while the request runs.
			final String newPhone = newPhoneEdit.getText().toString();
			data.put("newnumber", newPhone);
			data.put("messagenewcheck", newVerifyCodeEdit.getText().toString());
			data.put("messagecheck", oldVerifyCodeEdit.getText().toString());
			requestManager.sendRequest(data, true, new RequestCallback<BaseData>() {
	
				@Override
				public void onError(VolleyError error) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}
	
				@Override
				public void onSuccess(BaseData data) {
					loadingDialog.dismiss();
					ChangPhoneBean b = GsonParseUtil.getInstance().parseToBean(data.txninfo,ChangPhoneBean.class);
					if (b.responsecode.equals("000000")) {
						String phone = newPhone.substring(0, 3) + "****" + newPhone.substring(newPhone.length()-4,newPhone.length());
						showToast("手机已更换为"+phone);
						UserInfoUtil.init(context).setUserPhone(newPhone);
						finish();
					}else{
						showToast(b.responsedesc);
					}
				}
			});
		} catch (JSONException e) {
			System.out.println("error");
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chang_phone);
		// findViews must run before bindListeners, which sets listeners on the buttons that
		// findViews looks up.
		findViews();
        initData();
        bindListeners();
	}

}
