/*
 * Finishes either a new registration or a password reset, using the phone number and message-check
 * value passed in as intent extras. The "type" extra picks the mode. initData uses it to set the
 * title and button text and to show or hide the username and email rows. onClick runs
 * validateInput for that mode and then calls LoginService.register or resetPassword. Both
 * callbacks parse the nested txninfo JSON into a LoginRegisterBean. On the success code they open
 * LoginActivity and close this screen; otherwise they show the server's description. onCreate must
 * call findViews before initData and initListeners, because both read the view fields.
 */
package com.bm.nfccitycard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.RequestHelper;
import com.bm.corelibs.utils.DensityUtils;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.LoginRegisterBean;
import com.bm.nfccitycard.request.LoginService;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.view.NavigationBar;

import org.json.JSONException;

/**
 * 注册与找回密码
 */
public class RegisterFinishActivity extends BaseActivity implements
		View.OnClickListener {

	private NavigationBar navBar;        //导航栏
	private EditText usernameEdit;       //用戶名
	private EditText newPwdEdit;         //新密码
	private EditText repeatPwdEdit;      //重复密码
	private ImageView usernameLine;      //用户名下划线
	private ImageView newPwdLine;        //新密码下划线
	private ImageView repeatPwdLine;     //重复密码下划线
	private LinearLayout usernameLayout; //用户名布局
	private LinearLayout newPwdLayout;   //新密码布局
	private Button commitButton;         //提交按钮

	/**
	 * Holds the "type" extra. "register" and "forgetpassword" each get their own layout and submit
	 * path. Any other value keeps the XML layout, and the commit button then does nothing.
	 */
	private String type;                 //注册的类型
	/**
	 * Both mobileNo and messageCheck come unchanged from the "mobileno" and "messagecheck" extras
	 * and are sent as they are with either request.
	 */
	private String mobileNo;
	private String messageCheck;

	private LoginService api;  //登录接口

	private LinearLayout userEmailLayout; //用户邮箱
	private ImageView emailLine; //用户邮箱下划线
	private EditText emailNameEdit; //邮箱账号

	/**
	 * Checks the fields in a fixed order and returns false at the first rule that fails, so the
	 * user sees one toast at a time. The username rules run only in register mode, so a reset
	 * never looks at that hidden field. The email field is never checked here.
	 */
	private boolean validateInput(String type) {
		boolean valid=false;
			if(type.equals("register")){

			if (TextUtils.isEmpty(usernameEdit.getText().toString())) {
				ToastUtil.show("用户名不能为空");
				return valid;
			}
			// Length is counted in characters: "abc" (3) is rejected and "abcdefg" (7) is
			// accepted.
			if(usernameEdit.getText().toString().length()<4||usernameEdit.getText().toString().length()>7){
				ToastUtil.show("请输入4到7位的用户名");
				return  valid;
			}

			}

			if (TextUtils.isEmpty(newPwdEdit.getText().toString())) {
				ToastUtil.show("密码不能为空");
				return valid;
			}
			if (TextUtils.isEmpty(repeatPwdEdit.getText().toString())) {
				ToastUtil.show("确认密码不能为空");
				return valid;
			}
			// Both password fields are range-checked on their own, so "12345" (length 5) in either
			// field stops here before any mismatch is reported.
			if(newPwdEdit.getText().toString().length()<6||newPwdEdit.getText().toString().length()>16){
				ToastUtil.show("请输入6到16位的密码");
				return  valid;
			}
			if(repeatPwdEdit.getText().toString().length()<6||repeatPwdEdit.getText().toString().length()>16){
				ToastUtil.show("请输入6到16位的确认密码");
				return  valid;
			}
		// The match check comes last, so by this point both entries are known to be 6 to 16
		// characters.
		if (!newPwdEdit.getText().toString().equals(repeatPwdEdit.getText().toString())) {
			ToastUtil.show("两次密码输入不一致");
			return valid;
		}

		return true;
	}

	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		usernameEdit = (EditText) findViewById(R.id.et_rf_username);
		newPwdEdit = (EditText) findViewById(R.id.et_rf_newpwd);
		repeatPwdEdit = (EditText) findViewById(R.id.et_rf_repwd);
		usernameLine = (ImageView) findViewById(R.id.iv_rf_usernameline);
		newPwdLine = (ImageView) findViewById(R.id.iv_rf_newpwdline);
		repeatPwdLine = (ImageView) findViewById(R.id.iv_rf_repwdline);
		usernameLayout = (LinearLayout) findViewById(R.id.ll_rf_username);
		newPwdLayout = (LinearLayout) findViewById(R.id.ll_rf_newpwd);
		commitButton = (Button) findViewById(R.id.btn_rf_commit);

		userEmailLayout = (LinearLayout) findViewById(R.id.ll_rf_useremail);
		emailLine = (ImageView) findViewById(R.id.iv_rf_useremailline);
		emailNameEdit = (EditText) findViewById(R.id.et_rf_useremailname);
	}

	/**
	 * Must run after findViews. In reset mode it hides the username and email rows and moves the
	 * password row down by 30dp, converted to pixels for the screen density. Register mode shows
	 * the username row and leaves the email row as the layout defines it.
	 */
	public void initData() {
		type = getIntent().getStringExtra("type");
		mobileNo = getIntent().getStringExtra("mobileno");
		messageCheck = getIntent().getStringExtra("messagecheck");
		api = new LoginService();
		if (type.equals("register")) {
			navBar.setTitle("注册");
			usernameLayout.setVisibility(View.VISIBLE);
			commitButton.setText("注册");
		} else if (type.equals("forgetpassword")) {
			navBar.setTitle("找回密码");
			usernameLayout.setVisibility(View.GONE);
			userEmailLayout.setVisibility(View.GONE);
			commitButton.setText("确认");
			// The cast requires the password row's parent to be a LinearLayout. Setting the edited
			// params back is what makes the new margin take effect.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) newPwdLayout
					.getLayoutParams();
			layoutParams.setMargins(0, DensityUtils.dp2px(this,30.0F), 0, 0);
			newPwdLayout.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Each input's focus listener swaps its own underline between the division_on and division_off
	 * drawables. Only the commit button is routed to onClick.
	 */
	public void initListeners() {
		commitButton.setOnClickListener(this);

		emailNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emailLine.setBackgroundResource(R.drawable.division_on);
				} else {
					emailLine.setBackgroundResource(R.drawable.division_off);
				}
			}
		});
		usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					usernameLine.setBackgroundResource(R.drawable.division_on);
				} else {
					usernameLine.setBackgroundResource(R.drawable.division_off);
				}
			}
		});
		newPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					newPwdLine.setBackgroundResource(R.drawable.division_on);
				} else {
					newPwdLine.setBackgroundResource(R.drawable.division_off);
				}
			}
		});
		repeatPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					repeatPwdLine.setBackgroundResource(R.drawable.division_on);
				} else {
					repeatPwdLine.setBackgroundResource(R.drawable.division_off);
				}
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_rf_commit:
			// The two modes are tested with separate ifs rather than else-if. Because type holds a
			// single value, at most one branch runs.
			if (type.equals("register")) {
								if(validateInput("register")){
									try {
										loadingDialog.show();
										// Sends the trimmed email, the phone number, the check
										// value, the username exactly as typed, and the repeat
										// password. Validation has already made the repeat
										// password equal to the new one.
										api.register(getTrimmedText(emailNameEdit), mobileNo, messageCheck,
												   usernameEdit.getText().toString(),
												   repeatPwdEdit.getText().toString(),new RequestHelper.ResponseCallback<BaseData>() {

											@Override
											public void onSuccess(BaseData t) {
												loadingDialog.dismiss();
												// txninfo is itself a JSON string inside the outer
												// response, so it is parsed a second time to read
												// the response code and description.
												LoginRegisterBean loginRegisterBean = GsonParseUtil.getInstance().parseToBean(t.txninfo, LoginRegisterBean.class);
												//返回码为“000000”时注册成功，提示并返回登录界面，否则提示返回的信息
												if(loginRegisterBean.responsecode.equals("000000")){
													// 注册成功则退出
													Intent intent=new Intent(RegisterFinishActivity.this,LoginActivity.class);
													startActivity(intent);
													// Finishing after starting the login screen removes
													// this form from the back stack.
													RegisterFinishActivity.this.finish();
													ToastUtil.show("注册成功");
												}else{
													ToastUtil.show(loginRegisterBean.responsedesc);
												}
											}

											@Override
											public void onFailure(VolleyError e) {
												// A network failure only closes the loading dialog;
												// no message is shown.
												loadingDialog.dismiss();
											}
										});
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
		            }
		         }
			if(type.equals("forgetpassword")){
				if(validateInput("forgetpassword")){
					try {loadingDialog.show();
						// A reset sends only the phone number, the new password and the check
						// value; neither a username nor an email is included.
						api.resetPassword(mobileNo, repeatPwdEdit.getText().toString(), messageCheck, new RequestHelper.ResponseCallback<BaseData>() {
							@Override
							public void onSuccess(BaseData t) {
								loadingDialog.dismiss();
								LoginRegisterBean loginRegisterBean = GsonParseUtil.getInstance().parseToBean(t.txninfo, LoginRegisterBean.class);
								if(loginRegisterBean.responsecode.equals("000000")){
									//密码修改成功，需要重新登录
									Intent intent=new Intent(RegisterFinishActivity.this,LoginActivity.class);
									startActivity(intent);
		    						        RegisterFinishActivity.this.finish();
									ToastUtil.show("密码修改成功，请重新登录");
								}else{
									ToastUtil.show(loginRegisterBean.responsedesc);
								}
							}

							@Override
							public void onFailure(VolleyError e) {
								loadingDialog.dismiss();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_registerfinish);
		findViews();
		initData();
		initListeners();

	}

}
