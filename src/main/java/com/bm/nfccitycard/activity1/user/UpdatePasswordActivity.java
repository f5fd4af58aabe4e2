/*
 * Lets a logged-in user change the password. validateInput checks the three fields locally,
 * including against the password UserInfoUtil holds, and only then does submitPasswordUpdate send
 * a modify request built from the stored phone and user id. Both the old and the new password go
 * through EncryptionUtil.password keyed by the stored phone rather than any field on this screen.
 * On success it finishes PersonalInfoActivity, clears the stored user id, opens LoginActivity and
 * closes itself.
 */
package com.bm.nfccitycard.activity1.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity1.personalcentre.PersonalInfoActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.util.EncryptionUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.UserInfoUtil;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 更新密码Activity
 */
public class UpdatePasswordActivity extends BaseActivity {
	private TextView titleView = null;// title
	private ServerRequester request = null;
	private EditText oldPasswordEdit = null;// 原始密码
	private EditText newPasswordEdit = null;// 新密码
	private EditText confirmPasswordEdit = null;// 确认新密码
	private Button confirmButton = null;// 确定Button

	/**
	 * 提交密码修改
	 */
	private void submitPasswordUpdate() {
		try {
			loadingDialog.show();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("txncode", "UserInfoModify");
			map.put("mobileno", UserInfoUtil.init(context).getUserPhone());
			map.put("customerno", UserInfoUtil.init(context).getUserId());
			map.put("srcLoginPasswd", EncryptionUtil.password(UserInfoUtil.init(context).getUserPhone(),oldPasswordEdit.getText().toString()));
			map.put("loginPasswd", EncryptionUtil.password(UserInfoUtil.init(context).getUserPhone(),newPasswordEdit.getText().toString()));

			request.sendRequest(map, true, new RequestCallback<BaseData>() {

				@Override
				public void onError(VolleyError error) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onSuccess(BaseData data) {
					loadingDialog.dismiss();
					System.out.println("===修改密码=======" + data.txninfo);
					BaseEntity result = GsonParseUtil.getInstance().parseToBean(data.txninfo, BaseEntity.class);
					// Only 000000 takes the success branch; otherwise the server's responsedesc is
					// shown and the user stays here to retry.
					if (result.responsecode.equals("000000")) {
						// Reads the static PersonalInfoActivity.currentActivity directly, so that
						// screen must still be set when the response arrives. It is closed before
						// LoginActivity starts, so going back from login does not return to it.
						PersonalInfoActivity.currentActivity.finish();
						UserInfoUtil.init(UpdatePasswordActivity.this.context).setUserId("");
						showToast("修改成功，请重新登录");
						startActivity(new Intent(UpdatePasswordActivity.this,LoginActivity.class));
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
	 * 验证数据
	 */
	private boolean validateInput() {
		if (TextUtils.isEmpty(oldPasswordEdit.getText().toString())) {
			showToast("请输入原始密码");
			return false;
		} else if (TextUtils.isEmpty(newPasswordEdit.getText().toString())) {
			showToast("请输入新密码");
			return false;
		} else if (TextUtils.isEmpty(confirmPasswordEdit.getText()
				.toString())) {
			showToast("请确认新密码");
			return false;
		} else if (oldPasswordEdit.getText().toString().length() < 6
				|| newPasswordEdit.getText().toString().length() < 6) {
			showToast("密码不能少于6位");
			return false;
		} else if (!UserInfoUtil.init(context).getUserLoginPasswd()
				.equals(oldPasswordEdit.getText().toString())) {
			showToast("原始密码输入不正确");
			return false;
		} else if (newPasswordEdit.getText().toString()
				.equals(oldPasswordEdit.getText().toString())) {
			showToast("新密码不能为旧密码");
			return false;
		} else if (!newPasswordEdit.getText().toString()
				.equals(confirmPasswordEdit.getText().toString())) {
			showToast("确认密码输入不正确");
			return false;
		}
		return true;
	}

	public void findViews() {
		titleView = (TextView) findViewById(R.id.tv_titlebar_title);
		titleView.setText("修改密码");
		oldPasswordEdit = (EditText) findViewById(R.id.et_update_password_oldpassword);
		newPasswordEdit = (EditText) findViewById(R.id.et_update_password_loginpasswd);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_update_password_verify_loginpasswd);
		confirmButton = (Button) findViewById(R.id.btn_update_password_confirm);
	}

	public void initRequest() {
		request = new ServerRequester(context);
	}

	public void setListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateInput()) {
					submitPasswordUpdate();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_user_update_password);
		findViews();
		initRequest();
		setListeners();
	}
}
