/*
 * Collects the current password and a new password typed twice, checks them locally, and hands the
 * two values back to the calling activity as a result rather than sending them anywhere itself.
 * onCreate inflates the layout, then runs findViews, initData and initListeners in that order,
 * because each later step uses views the earlier one looked up. Pressing confirm runs
 * validateInput, and only when it returns true are the trimmed old and new passwords put under
 * "oldPassword" and "newPassword" before the activity finishes with RESULT_OK.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.request.ApiService;
import com.bm.nfccitycard.view.NavigationBar;

public class AlterPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	private NavigationBar navBar;
	private EditText originPwdEdit;
	private EditText newPwdEdit;
	private EditText rePwdEdit;
	private Button confirmButton;
	private ApiService service;

	/**
	 * 校验输入的密码
	 * 
	 * @return 输入是否有效
	 */
	private boolean validateInput() {
		// Checks run in a fixed order and stop at the first failure, so only one toast appears;
		// for example, an empty original password with a too-short new one shows only the
		// empty-password message.
		if (TextUtils.isEmpty(originPwdEdit.getText().toString())) {
			ToastUtil.show("密码不能为空");
		} else if (TextUtils.isEmpty(newPwdEdit.getText().toString())) {
			ToastUtil.show("新密码不能为空");
		} else if (TextUtils.isEmpty(rePwdEdit.getText().toString())) {
			ToastUtil.show("确认密码不能为空");
		} else if (originPwdEdit.getText().toString().length() < 6
				|| originPwdEdit.getText().toString().length() > 16) {
			// Lengths are counted on the raw text, including any spaces that onClick trims off
			// later, and both 6 and 16 are accepted.
			ToastUtil.show("请输入6到16位的原始密码");
		} else if (newPwdEdit.getText().toString().length() < 6
				|| newPwdEdit.getText().toString().length() > 16) {
			ToastUtil.show("请输入6到16位的新密码");
		} else if (rePwdEdit.getText().toString().length() < 6
				|| rePwdEdit.getText().toString().length() > 16) {
			ToastUtil.show("请输入6到16位的确认密码");
		} else if (!newPwdEdit
				.getText()
				.toString()
				.equals(rePwdEdit.getText()
						.toString())) {
			// The match check runs only after all three fields have passed the empty and length
			// checks.
			ToastUtil.show("两次密码输入不一致");
		} else {
			// Reached only when none of the seven checks above failed; every other path falls
			// through to return false.
			return true;
		}
		return false;
	}

	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		confirmButton = (Button) findViewById(R.id.btn_ap_confirm);
		originPwdEdit = (EditText) findViewById(R.id.et_ap_originpwd);
		newPwdEdit = (EditText) findViewById(R.id.et_ap_newpwd);
		rePwdEdit = (EditText) findViewById(R.id.et_ap_repwd);
	}

	public void initData() {
		navBar.setTitle("修改密码");
		service = new ApiService();
	}

	public void initListeners() {
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the confirm button's id is handled, and any other id does nothing.
		switch (v.getId()) {
		case R.id.btn_ap_confirm:
			if (validateInput()) {
				Intent intent = new Intent();
				intent.putExtra("oldPassword", originPwdEdit
						.getText().toString().trim());
				intent.putExtra("newPassword", newPwdEdit
				.getText().toString().trim());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alterpassword);
		findViews();
		initData();
		initListeners();
	}

}
