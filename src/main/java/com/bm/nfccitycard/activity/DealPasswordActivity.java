/*
 * Sets the trading password that completes a real-name certification. The name, ID number and SMS
 * code arrive as extras from the screen that starts this one. Submit checks that the trimmed
 * password has at least 6 characters and that both entries match. It then sends a "UserInfoCert"
 * request through certService. A "000000" reply marks the cached user as certified and closes the
 * screen.
 */
package com.bm.nfccitycard.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.GeneralBean;
import com.bm.nfccitycard.bean.LoginRegisterBean;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.util.EncryptionUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.NavigationBar;

import java.util.HashMap;

import org.json.JSONException;

/**
 * @类描述 设置交易密码界面
 */
public class DealPasswordActivity extends BaseActivity {
	// 导航栏
	private NavigationBar navBar;
	// 密码
	private EditText passwordInput;
	/**
	 * Underline image under the first password box; its background follows that box's focus.
	 */
	private ImageView passwordLine;
	// 重置密码
	private EditText resetPasswordInput;
	private ImageView resetPasswordLine;
	// 提交
	private Button submitButton;
	// 姓名
	private String userName;
	// 身份证号
	private String idCard;
	//短信code
	private String msgCode;


	/**
	 * Created in initData and used only by the submit handler, so initData must run before any
	 * click can arrive.
	 */
	private ServerRequester certService;

	@Override
	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navi);
		passwordLine = (ImageView) findViewById(R.id.iv_dealpassword_password);
		passwordInput = (EditText) findViewById(R.id.et_dealpassword_password);
		resetPasswordLine = (ImageView) findViewById(R.id.iv_dealpassword_resetpassword);
		resetPasswordInput = (EditText) findViewById(R.id.et_dealpassword_resetpassword);
		submitButton = (Button) findViewById(R.id.btn_dealpassword_submit);
	}
	

	@Override
	public void initData() {
		// All three extras are copied as given; a missing extra stays null and is put into the
		// request map unchanged.
		userName=getIntent().getStringExtra("name");
		idCard=getIntent().getStringExtra("idcard");
		msgCode=getIntent().getStringExtra("msgcode");
		navBar.setTitle("交易密码");
		certService=new ServerRequester(context);
	}

	@Override
	public void initListeners() {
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

		resetPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					resetPasswordLine.setBackgroundResource(R.drawable.division_on);
				} else {
					resetPasswordLine.setBackgroundResource(R.drawable.division_off);
				}
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks only a minimum length, on trimmed text: "  12345 " trims to 5 characters
				// and shows the toast.
				if (getTrimmedText(passwordInput).length()<6) {
					showToast("输入的交易密码不能小于6位");
				}else if (!getTrimmedText(passwordInput).equals(getTrimmedText(resetPasswordInput))) {
					showToast("两次输入的密码不一致");
				}else {
					loadingDialog.show();
					HashMap<String,String> map=new HashMap<>();
					map.put("txncode","UserInfoCert");
					map.put("mobileno", PersonalHelper.getInstance(context).getUserInfoBean().mobileno);
					map.put("customerno",PersonalHelper.getInstance(context).getUserInfoBean().customerno);
					map.put("idno",idCard);
					map.put("username",userName);
					map.put("messagecheck",msgCode);
					// The password is not sent as typed; EncryptionUtil.password receives it with
					// the mobile number. map.get("mobileno") reads the value put above, so this
					// line must stay after that put.
					map.put("accoutpassword", EncryptionUtil.password(map.get("mobileno"), getTrimmedText(passwordInput)));
					try {
						loadingDialog.show();
						certService.request(map, true, new com.bm.corelibs.http.callback.RequestCallback<BaseData>() {
							@Override
							public void onError(VolleyError error) {
								// A network failure only closes the dialog and shows no message.
								loadingDialog.dismiss();
							}
							@Override
							public void onSuccess(BaseData response) {
								loadingDialog.dismiss();
								GeneralBean bean= GsonParseUtil.getInstance().parseToBean(response.txninfo, GeneralBean.class);
								// Only "000000" counts as success; any other code shows the
								// server's responsedesc and keeps the screen open.
								if (bean.responsecode.equals("000000")){
									// Updates the cached user bean with the submitted name and ID
									// and sets ifcert to 1. It saves the bean back so later reads
									// of the user info see the certified state.
									LoginRegisterBean user = PersonalHelper.getInstance(context).getUserInfoBean();
									user.idno = idCard;
									user.username = userName;
									user.ifcert = 1;
									PersonalHelper.getInstance(context).setUserInfo(user);
									showToast("实名认证成功");
									finish();
								}else{
									showToast(bean.responsedesc);
								}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dealpassword);

		// Order matters: initData uses navBar from findViews, and the listeners use fields set by
		// both.
		findViews();
		initData();
		initListeners();
	}
}
