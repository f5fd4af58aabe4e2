/*
 * Shows the signed-in user's stored profile and lets the user change only the email. onCreate
 * binds the views, fills them from UserInfoUtil and then wires the click handlers, while onResume
 * re-reads just the phone. The save handler checks the email locally. modifyEmail then posts it
 * through the requester and, on a success code, writes it back to UserInfoUtil. The three row
 * layouts open the password, payment-password and change-phone screens.
 */
package com.bm.nfccitycard.activity1.personalcentre;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.listener.ResponseListener;
import com.bm.corelibs.util.ValidateUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity1.user.UpdatePasswordActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.UserInfoUtil;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 个人信息
 */
public class PersonalInfoActivity extends BaseActivity {
	/**
	 * Holds the most recently created instance; onCreate sets it and nothing in this class clears
	 * it.
	 */
	public static Activity currentActivity = null;
	private TextView saveTextView = null; // 保存
	private EditText phoneEdit = null; // 手机号码
	private EditText nicknameEdit = null; // 昵称
	private EditText usernameEdit = null; // 姓名
	private EditText idNoEdit = null; // 身份证号
	private EditText emailEdit = null; // 邮箱

	private LinearLayout updatePasswordLayout = null; // 修改密码
	private LinearLayout updatePayPasswordLayout = null; // 重置支付密码
	private LinearLayout changePhoneLayout = null; // 修改手机号
	private ServerRequester requester = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_personal_info);
		currentActivity = this;
		findViews();
		// Must run after findViews, which binds the views it fills. It also creates the
		// requester that the save handler needs.
		loadUserInfo();
		bindListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("==========", "用户刷新");
		// Only the phone is read again here, so a stored number that changed while another screen
		// was in front is shown on return; the other fields are filled once by loadUserInfo.
		if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserPhone())) {
			phoneEdit.setText(UserInfoUtil.init(context).getUserPhone());// 手机号
		}
	}

	/**
	 * 初始化界面组件
	 */
	public void findViews() {
		saveTextView = (TextView) findViewById(R.id.tv_personal_info_save);

		phoneEdit = (EditText) findViewById(R.id.et_personal_info_phone);
		// Phone, nickname, name and ID number are shown read-only; the email field stays enabled
		// because it is the only value this screen saves.
		phoneEdit.setEnabled(false);
		nicknameEdit = (EditText) findViewById(R.id.et_personal_info_nickname);
		nicknameEdit.setEnabled(false);
		usernameEdit = (EditText) findViewById(R.id.et_personal_info_username);
		usernameEdit.setEnabled(false);
		idNoEdit = (EditText) findViewById(R.id.et_personal_info_idno);
		idNoEdit.setEnabled(false);
		emailEdit = (EditText) findViewById(R.id.et_personal_info_email);

		updatePasswordLayout = (LinearLayout) findViewById(R.id.ll_personal_info_update_password);
		updatePayPasswordLayout = (LinearLayout) findViewById(R.id.ll_personal_info_update_paypassword);
		changePhoneLayout = (LinearLayout) findViewById(R.id.ll_personal_info_change_phone);
	}

	/**
	 * 初始化界面值
	 */
	public void loadUserInfo() {
		requester = new ServerRequester(context);
		// Each stored value that is empty leaves its field untouched instead of writing an empty
		// string into it.
		if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserPhone())) {
			phoneEdit.setText(UserInfoUtil.init(context).getUserPhone());// 手机号
		}
		if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserNickName())) {
			nicknameEdit.setText(UserInfoUtil.init(context).getUserNickName());// 昵称
		}
		if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserName())) {
			usernameEdit.setText(UserInfoUtil.init(context).getUserName());// 姓名
		}
		if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserIDNo())) {// 身份证号
			String idNo = UserInfoUtil.init(context).getUserIDNo();
			// The ID number is masked by keeping its first and last four characters with ten
			// asterisks between, so an 18-character number still displays as 18 characters, e.g.
			// ABCD**********WXYZ.
			idNoEdit.setText(idNo.substring(0, 4)
					+ "**********"
					+ idNo.substring(idNo.length() - 4, idNo.length()));
		}
		if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserEmail())) {// 邮箱
			emailEdit.setText(UserInfoUtil.init(context).getUserEmail());
		}

	}

	/**
	 * 设置界面监听事件
	 */
	public void bindListeners() {
		saveTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input and a malformed address each get their own toast; only an address
				// that ValidateUtil.isEmail accepts reaches modifyEmail.
				if (!TextUtils.isEmpty(emailEdit.getText().toString())) {
					if (ValidateUtil.isEmail(emailEdit.getText().toString())) {
						modifyEmail();
					} else {
						showToast("请输入正确的邮箱");
					}
				} else {
					showToast("请输入邮箱");
				}
			}
		});

		updatePasswordLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Each row reuses the inherited intent object and only changes its target class
				// before starting the screen.
				startActivity(intent.setClass(context,
						UpdatePasswordActivity.class));
			}
		});

		updatePayPasswordLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(intent.setClass(context,
						ResetPayPasswordActivity.class));
			}
		});

		changePhoneLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(intent.setClass(context,
						ChangPhoneActivity.class));
			}
		});
	}

	/**
	 * 修改邮箱
	 */
	private void modifyEmail() {
		try {
			loadingDialog.show();
			HashMap<String, String> postParams = new HashMap<String, String>();
			// The request identifies the user by the stored phone and customer number and carries
			// the new mailbox exactly as typed.
			postParams.put("txncode", "UserInfoModify");
			postParams.put("mobileno", UserInfoUtil.init(context)
					.getUserPhone());
			postParams.put("customerno", UserInfoUtil.init(context).getUserId());
			postParams.put("mailbox", emailEdit.getText().toString());

			requester.postRequest(postParams, true, new ResponseListener<BaseData>() {

				@Override
				public void onErrorResponse(VolleyError e) {
					// Both callbacks dismiss the loading dialog shown above before reporting
					// anything to the user.
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onResponse(BaseData data) {
					loadingDialog.dismiss();
					System.out.println("===个人信息======="+data.txninfo);
					BaseEntity baseEntity = GsonParseUtil.getInstance()
							.parseToBean(data.txninfo, BaseEntity.class);

					// Only the response code "000000" counts as success, and only then is the
					// stored email updated, so loadUserInfo shows it on the next visit; any other
					// code shows the server's own description.
					if (baseEntity.responsecode.equals("000000")) {
						UserInfoUtil
								.init(context)
								.setUserEmail(emailEdit.getText().toString());
						showToast("保存成功");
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
