/*
 * Handles sign-in by account and password or by WeChat, then either saves the returned profile or
 * sends the user to RegisterActivity. The login button validates input and calls login(true). The
 * WeChat button sends an authorization request. When this screen resumes with a code in
 * Constants.weixinCode, requestWeixinAccessToken exchanges that code for openId and unionId and
 * calls login(false). Both modes share the loading dialog and the openId/unionId fields. A
 * registration screen started for result with request code 1 closes this screen when it returns
 * RESULT_OK.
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
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.WeiXinAccessToken;
import com.bm.nfccitycard.config.Constants;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.User;
import com.bm.nfccitycard.util.EncryptionUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.UnicodeUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.LimitEditText;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity {

    private TextView titleText = null;//标题
    private ServerRequester requestManager = null;//网络请求
    private LimitEditText accountEdit = null;//账号
    private EditText passwordEdit = null;//密码
    private TextView registerText = null;//注册
    private TextView resetPasswordText = null;//重置密码
    private Button loginButton = null;//登录
    private Button loginWeixinButton;//微信登录
    /**
     * Null until a WeChat token response fills it in requestWeixinAccessToken; login(false) sends
     * it and passes it on to RegisterActivity.
     */
    private String openId = null;//openid
    private String unionId = null;//unionid

    /**
     * 登录
     */
    private void login(final boolean isLoginName) {
        // Sends one UserLogin request: the typed credentials when isLoginName is true, or openId
        // and unionid when it is false. Both modes send loginmode and logintype "0". The callback
        // chooses one of three outcomes from responsecode and attach.
        try {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("txncode", "UserLogin");//交易码 UserLogin用户登录
            if (isLoginName) {
                params.put("loginname", accountEdit.getText().toString());//用户登录名
                // The password is not sent as typed: EncryptionUtil.password receives both the
                // account text and the password text.
                params.put("loginpasswd", EncryptionUtil.password(accountEdit.getText().toString(), passwordEdit.getText().toString()));//用户登录密码
            } else {
                params.put("openId", openId);//微信openid
                params.put("unionid", unionId);
            }
            params.put("loginmode", "0");//用户登录模式
            params.put("logintype", "0");//用户登录类型

            //接口回调
            requestManager.request(params, true, new RequestCallback<BaseData>() {
                @Override
                public void onError(VolleyError error) {
                    // Both callbacks check isShowing before dismissing, because the WeChat path
                    // reaches here with the dialog already shown by requestWeixinAccessToken.
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    showToast("服务器连接超时，请稍后再试");
                }

                @Override
                public void onSuccess(BaseData data) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    User bean = GsonParseUtil.getInstance().parseToBean(data.txninfo, User.class);
                    // Only "000000" counts as success; any other code shows the server's
                    // responsedesc and leaves the user on this screen.
                    if (bean.responsecode.equals("000000")) {
                        // When attach is "0", RegisterActivity receives idno, username and
                        // mobileno from the response. Its action is "1" for password login, or "3"
                        // for WeChat, which also carries openid and unionid.
                        if (bean.attach != null && bean.attach.equals("0")) {
                            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                            if (isLoginName) {
                                intent.setAction("1");
                                intent.putExtra("idno", bean.idno);
                                intent.putExtra("username", bean.username);
                                intent.putExtra("mobileno", bean.mobileno);
                                startActivity(intent);
                            } else {
                                intent.setAction("3");
                                intent.putExtra("openid", openId);
                                intent.putExtra("unionid", unionId);
                                intent.putExtra("idno", bean.idno);
                                intent.putExtra("username", bean.username);
                                intent.putExtra("mobileno", bean.mobileno);
                                // Request code 1 lets onActivityResult close this screen when
                                // registration returns RESULT_OK. The password branch uses plain
                                // startActivity, so this screen stays open.
                                startActivityForResult(intent, 1);
                                //微信登录
                            }
                        } else if (bean.attach != null && bean.attach.equals("1")) {
                            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                            if (isLoginName) {
                                intent.setAction("0");
                                startActivity(intent);
                            } else {
                                intent.setAction("2");
                                //微信注册
                                intent.putExtra("openid", openId);
                                intent.putExtra("unionid", unionId);
                                startActivityForResult(intent, 1);
                            }
                        } else {
                            //登陆成功
                            UserInfoUtil.init(context).setUserInfo(data.txninfo);
                            // Any other attach value, including null, is a completed login. The
                            // raw txninfo and each parsed field are saved through UserInfoUtil
                            // before the screen finishes.
                            UserInfoUtil.init(context).setUserId(bean.customerno);//用户id
                            UserInfoUtil.init(context).setUserCert(bean.ifcert);//用户认证状态
                            UserInfoUtil.init(context).setUserAttath(bean.attach);
                            UserInfoUtil.init(context).setUserIDNo(bean.idno);//身份证
                            UserInfoUtil.init(context).setUserPhone(bean.mobileno);//手机
                            UserInfoUtil.init(context).setUserNickName(bean.nickname);//用户昵称
                            UserInfoUtil.init(context).setUserName(bean.username);
                            UserInfoUtil.init(context).setUserEmail(bean.mailbox);//邮箱
                            UserInfoUtil.init(context).setUserPic(bean.picurl);
                            // Only password mode saves the login name and password; initData reads
                            // the saved name to prefill the account field next time.
                            if (isLoginName) {
                                UserInfoUtil.init(context).setUserLoginName(accountEdit.getText().toString());
                                UserInfoUtil.init(context).setUserLoginPasswd(passwordEdit.getText().toString());
                            }
                            showToast("登录成功");
                            finish();
                        }
                    } else {
                        showToast(bean.responsedesc);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录校验
     */
    private boolean validateInput() {
        // Runs the checks in order and stops at the first failure, which shows a toast; true means
        // every check passed.
        boolean isOk = true;

        if (TextUtils.isEmpty(accountEdit.getText().toString())) {
            showToast("请输入账号");
            isOk = false;
        } else if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
            showToast("请输入密码");
            isOk = false;
        } else {
            String string = accountEdit.getText().toString();
            // When the account contains Chinese, only a copy converted by
            // UnicodeUtil.chinese2occupy is measured; the request still sends the text as typed.
            if (!string.equals("") && UnicodeUtil.isContainChinese(string)) {
                string = UnicodeUtil.chinese2occupy(string);
            }
            // Example: "abc" has length 3 and is rejected; "abcd" passes.
            if (string.length() < 4) {
                showToast("账号不能少于4位");
                isOk = false;
            } else if (passwordEdit.getText().toString().length() < 6) {
                showToast("密码不能少于6位");
                isOk = false;
            }
        }

        return isOk;
    }

    /**
     * 根据code获取openid,如果已绑定了用户就登录，没有就直接进入注册流程
     */
    private void requestWeixinAccessToken() {
        // Exchanges the code in Constants.weixinCode for a WeiXinAccessToken through requestBean,
        // then reuses the normal login flow with the token's openid and unionid.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("appid", "YOUR_WEIXIN_APP_ID");
        params.put("secret", "YOUR_WEIXIN_APP_SECRET");
        params.put("code", Constants.weixinCode);
        params.put("grant_type", "authorization_code");
        requestManager.requestBean(params, WeiXinAccessToken.class, new RequestCallback<WeiXinAccessToken>() {
            @Override
            public void onError(VolleyError error) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // The code is cleared on failure as well as success, so a later onResume does not
                // send the same code again.
                Constants.weixinCode = "";

                ToastUtil.show("登录失败，请检查网络");
            }

            @Override
            public void onSuccess(final WeiXinAccessToken token) {
                Constants.weixinCode = "";
                openId = token.openid;
                unionId = token.unionid;
                // login(false) finds the dialog already showing and keeps it up until the
                // UserLogin callback dismisses it.
                login(false);

            }
        });
    }

    @Override
    public void findViews() {
        // 设置标题
        titleText = (TextView) findViewById(R.id.tv_titlebar_title);
        titleText.setText("登录");

        //登录账号
        accountEdit = (LimitEditText) findViewById(R.id.et_login_account);
        //密码
        passwordEdit = (EditText) findViewById(R.id.et_login_password);
        //注册
        registerText = (TextView) findViewById(R.id.tv_login_register);
        //重置密码
        resetPasswordText = (TextView) findViewById(R.id.tv_login_reset_password);
        //登录按钮
        loginButton = (Button) findViewById(R.id.btn_login_login);
        //微信登录
        loginWeixinButton = (Button) findViewById(R.id.btn_login_weixin);
    }

    @Override
    public void initData() {
        // Must run after findViews, because accountEdit is prefilled here; the cursor is placed
        // after the saved login name.
        requestManager = new ServerRequester(context);
        if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserLoginName())) {
            accountEdit.setText(UserInfoUtil.init(context).getUserLoginName());
            accountEdit.setSelection(UserInfoUtil.init(context).getUserLoginName().length());
        }
    }

    @Override
    public void initListeners() {
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reuses the intent field from BaseActivity and retargets it to the register
                // screen with action "0", the same action the attach "1" password branch uses.
                startActivity(intent.setClass(context, RegisterActivity.class).setAction("0"));
            }
        });

        resetPasswordText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivity(intent.setClass(context, ResetPasswordActivity.class));

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (validateInput()) {
                    login(true);
                }
            }
        });

        loginWeixinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without the WeChat app installed, only a toast is shown and no request is sent.
                if (!HRBCSTApplication.getInstance().wxApi.isWXAppInstalled()) {
                    ToastUtil.show("未安装微信客户端，请先下载");
                } else {
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                    // The authorization result does not come back through this method. The dialog
                    // shown above stays up until onResume dismisses it, and onResume then checks
                    // Constants.weixinCode.
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "nfccitycard_wx_login";
                    HRBCSTApplication.getInstance().wxApi.sendReq(req);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK result for request code 1, the WeChat registration paths, closes this
        // screen; other results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: views are bound before initData uses accountEdit, and requestManager
        // exists before any listener can start a request.
        setContentView(R.layout.ac_user_login);
        findViews();
        initData();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any dialog left by the WeChat button is dismissed first; requestWeixinAccessToken shows
        // it again if a code is waiting.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (Constants.weixinCode != null && !Constants.weixinCode.equals("")) {
            requestWeixinAccessToken();
        }
    }

}
