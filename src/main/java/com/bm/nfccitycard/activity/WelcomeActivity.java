/*
 * Shows the splash layout for two seconds and then routes the user. On a first launch it saves a
 * flag in shared preferences and opens GuidancePagerActivity. On later launches with a stored user
 * id it logs in again with the saved name and password; without an id it opens HomePagerActivity
 * directly. autoLogin posts the request with FinalHttp. On the success code it copies every user
 * field into UserInfoUtil before opening the home page. On any other code or a network failure it
 * clears the stored user id first. Every path finishes this activity.
 */
package com.bm.nfccitycard.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.bm.corelibs.util.SharedPreferencesUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity1.HomePagerActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.config.AppConfig;
import com.bm.nfccitycard.entity.User;
import com.bm.nfccitycard.http.RequestDataBuilder;
import com.bm.nfccitycard.util.EncryptionUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.UserInfoUtil;

import java.util.HashMap;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;

public class WelcomeActivity extends BaseActivity {

	SharedPreferencesUtil sharedPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_welcome);
		initViews();
		startDelayedJump();
		initListeners();
	}

	/**
	 * 启动延时跳转
	 */
	public void startDelayedJump() {
		// Uses the handler inherited from BaseActivity to call openNextScreen after 2000 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				openNextScreen();
			}
		}, 2000);
	}

	public void initViews() {
	}

	public void openNextScreen() {
		//是否是第一次进入判断
		sharedPrefs = new SharedPreferencesUtil(context,"NfCCitycard");
		// Only a stored "1" counts as a returning launch; any other value is treated as the first
		// launch.
		if(sharedPrefs.getValue("IS_FIRST_KEY").equals("1")){//不是第一次进入

			if(!TextUtils.isEmpty(UserInfoUtil.init(context).getUserId())){//用户登录信息是否为空
				//自动登录
				autoLogin();

			}else{
				// 跳转到首页
				startActivity(intent.setClass(context,HomePagerActivity.class));
				finish();

			}
		}else{//第一次进入

			//存入第一次进入标签
			sharedPrefs.putValue("IS_FIRST_KEY", "1");

			// 跳转到引导页
			intent.setAction("Welcome");
			startActivity(intent.setClass(context,GuidancePagerActivity.class));
			finish();
		}
	}

	// 自动登录
	private void autoLogin(){
		try {
			FinalHttp fh = new FinalHttp();
			// A 3000 ms timeout. A slow server ends in onFailure, which still opens the home page.
			fh.configTimeout(3000);

			AjaxParams params = new AjaxParams();
			HashMap<String, String> loginParams = new HashMap<>();

			loginParams.put("txncode", "UserLogin");
			loginParams.put("loginmode", "0");
			loginParams.put("loginname", UserInfoUtil.init(context).getUserLoginName());
			// The password is not sent as stored. EncryptionUtil.password derives the value from
			// the saved login name and password.
			loginParams.put("loginpasswd", EncryptionUtil.password(UserInfoUtil.init(context).getUserLoginName(), UserInfoUtil.init(context).getUserLoginPasswd()));
			loginParams.put("logintype", "0");



			// The whole parameter map is packed by RequestDataBuilder into one "data" form field.
			params.put("data", new RequestDataBuilder().build(context, loginParams, true));

			fh.post(AppConfig.serverUrl, params, new AjaxCallBack<Object>() {
				@Override
				public void onStart() {
					super.onStart();
				}

				@Override
				public void onSuccess(Object o) {
					super.onSuccess(o);
					// The reply is parsed twice: first into the outer BaseData, then its txninfo
					// string into User.
					BaseData res = GsonParseUtil.getInstance().parseToBean(o.toString(), BaseData.class);

					System.out.println("===afinal自动登录===" + res.txninfo);
					User user = GsonParseUtil.getInstance().parseToBean(res.txninfo, User.class);
					if (user.responsecode.equals("000000")) {
						// The raw txninfo JSON is stored along with each field taken from it.
						UserInfoUtil.init(context).setUserInfo(res.txninfo);
						UserInfoUtil.init(context).setUserId(user.customerno);
						UserInfoUtil.init(context).setUserCert(user.ifcert);
						UserInfoUtil.init(context).setUserIDNo(user.idno);
						UserInfoUtil.init(context).setUserAttath(user.attach);
						UserInfoUtil.init(context).setUserPhone(user.mobileno);
						UserInfoUtil.init(context).setUserNickName(user.nickname);
						UserInfoUtil.init(context).setUserName(user.username);
						UserInfoUtil.init(context).setUserEmail(user.mailbox);
						UserInfoUtil.init(context).setUserPic(user.picurl);
						// The login name and password are written back with the values just read,
						// so they stay stored for the next launch.
						UserInfoUtil.init(context).setUserLoginName(UserInfoUtil.init(context).getUserLoginName());
						UserInfoUtil.init(context).setUserLoginPasswd(UserInfoUtil.init(context).getUserLoginPasswd());


						startActivity(intent.setClass(context,HomePagerActivity.class));
						finish();
					}else {

						// Clearing the id means the next launch skips auto-login and goes straight
						// to the home page.
						UserInfoUtil.init(context).setUserId("");
						// 跳转到首页
						startActivity(intent.setClass(context,HomePagerActivity.class));
						finish();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);

					// Any network error is handled like a rejected login: the id is cleared and
					// the home page opens anyway.
					UserInfoUtil.init(context).setUserId("");
					// 跳转到首页
					startActivity(intent.setClass(context,HomePagerActivity.class));
					finish();

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void initListeners() {

	}
}
