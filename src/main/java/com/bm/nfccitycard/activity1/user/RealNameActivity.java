/*
 * Submits a real-name registration for the signed-in user and updates the stored profile when it
 * succeeds. The SMS code is sent to the phone number already saved through UserInfoUtil. The form
 * has no phone field, so both requests depend on that stored number. The confirm button runs
 * validateInput, which must pass before submitRealName sends the UserInfoCert request.
 * countDownTimer is attached to the code button only after the server accepts the SMS request.
 */
package com.bm.nfccitycard.activity1.user;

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
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.RealNameBean;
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
 * 实名登记页面
 */
public class RealNameActivity extends BaseActivity {

    private TextView titleText = null;
    private ServerRequester requestManager = null;
    private EditText usernameEdit = null;
    private EditText idNoEdit = null;
    private EditText accountPasswordEdit = null;
    private EditText verifyAccountPasswordEdit = null;
    private EditText verifyCodeEdit = null;
    private Button verifyCodeButton = null;
    private Button confirmButton = null;


    /**
     * 发送验证码
     */
    private void sendVerifyCode() {
        // The smstype "UserInfoCert" matches the txncode that submitRealName later sends along
        // with the code.
        try {
            loadingDialog.show();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("txncode", "GetSmsMessage");//交易码	GetSmsMessage发送短信验证码
            params.put("mobileno", UserInfoUtil.init(context).getUserPhone());//登录的手机号码
            params.put("smstype", "UserInfoCert");//短信验证码类型
            requestManager.request(params, true, new RequestCallback<BaseData>() {

                @Override
                public void onError(VolleyError error) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                }

                @Override
                public void onSuccess(final BaseData data) {
                    loadingDialog.dismiss();
                    System.out.println("===验证码=======" + data.txninfo);
                    BaseEntity bean = GsonParseUtil.getInstance().parseToBean(data.txninfo, BaseEntity.class);
                    // The countdown starts only when the server accepts the request; a failure
                    // shows responsedesc and the button stays as it was.
                    if (bean.responsecode.equals("000000")) {
                        showToast("验证码发送成功");
                        countDownTimer.setButton(verifyCodeButton);
                        countDownTimer.start();
                    } else {
                        showToast(bean.responsedesc);
                    }
                }
            });
        } catch (JSONException e) {
            System.out.println("error");
            e.printStackTrace();
        }

    }


    /**
     * 120秒计时器
     */
    DownTimer countDownTimer = new DownTimer(120000, 1000);

    /**
     * 提交实名登记
     */
    private void submitRealName() {
        // The params are built outside the try, because only the request call can throw
        // JSONException.
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("txncode", "UserInfoCert");//交易码	UserInfoCert用户信息认证
        params.put("mobileno", UserInfoUtil.init(context).getUserPhone());//接收短信手机号码
        params.put("customerno", UserInfoUtil.init(context).getUserId());//用户id
        params.put("username", usernameEdit.getText().toString());//真实姓名
        // UpperCaseLetters only changes how the text is displayed, so the stored text can still
        // hold a lowercase x. It is uppercased here, in validation and when saving, so all three
        // use the same value.
        params.put("idno", idNoEdit.getText().toString().toUpperCase());//身份证号，X大写
        // The transaction password is combined with the stored phone number, not with a login
        // name, before it is sent.
        params.put("accoutpassword", EncryptionUtil.password(UserInfoUtil.init(context).getUserPhone(),
                accountPasswordEdit.getText().toString()));//交易密码
        params.put("messagecheck", verifyCodeEdit.getText().toString());//短信验证码

        try {
            requestManager.request(params, true, new RequestCallback<BaseData>() {

                @Override
                public void onError(VolleyError error) {
                    // On a network error the dialog is dismissed and no message is shown.
                    loadingDialog.dismiss();
                }

                @Override
                public void onSuccess(final BaseData data) {
                    loadingDialog.dismiss();
                    System.out.println("===实名登记=======" + data.txninfo);
                    RealNameBean bean = GsonParseUtil.getInstance().parseToBean(data.txninfo,
                            RealNameBean.class);
                    if (bean.responsecode.equals("000000")) {
                        // The ID number and name are saved from the form fields, not from the
                        // response; only attach comes from the server.
                        UserInfoUtil.init(context).setUserIDNo(idNoEdit.getText().toString().toUpperCase());//单独修改身份证号
                        UserInfoUtil.init(context).setUserName(usernameEdit.getText().toString());//单独修改用户名
                        UserInfoUtil.init(context).setUserAttath(bean.attach);
                        showToast("实名登记成功");
                        finish();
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
     * 校验字段合法性
     */
    private boolean validateInput() {
        // Stays false unless every check passes; the first failing check shows its toast. Example:
        // the name "张" is non-empty but has length 1, so it fails the 2-character check.
        boolean isOk = false;

        if (TextUtils.isEmpty(usernameEdit.getText().toString())) {
            showToast("请输入真实姓名");
        } else if (TextUtils.isEmpty(idNoEdit.getText().toString())) {
            showToast("请输入身份证号");
        } else if (TextUtils.isEmpty(accountPasswordEdit.getText().toString())) {
            showToast("请输入交易密码");
        } else if (TextUtils.isEmpty(verifyAccountPasswordEdit.getText().toString())) {
            showToast("请确认交易密码");
        } else if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {
            showToast("请输入验证码");
        } else if (usernameEdit.getText().toString().length() < 2) {
            showToast("真实姓名不能少于2位");
        } else if (!com.bm.corelibs.util.ValidateUtil.isIdCard(idNoEdit.getText().toString().toUpperCase())) {
            showToast("请输入正确的身份证号");
        } else if (accountPasswordEdit.getText().toString().length() < 6) {
            showToast("交易密码不能少于6位");
        } else if (!accountPasswordEdit.getText().toString().equals(verifyAccountPasswordEdit.getText().toString())) {
            showToast("两次交易密码输入不一致");
        } else if (verifyCodeEdit.getText().toString().length() < 6) {
            showToast("验证码不能少于6位");
        } else {
            isOk = true;
        }

        return isOk;
    }

    @Override
    public void findViews() {
        // 设置标题
        titleText = (TextView) findViewById(R.id.tv_titlebar_title);
        titleText.setText("实名登记");
        usernameEdit = (EditText) findViewById(R.id.et_realname_username);//真实姓名
        idNoEdit = (EditText) findViewById(R.id.et_realname_idno);//身份证号
        // Uppercases the ID number on screen only; the code still uppercases the text itself
        // wherever the value is used.
        idNoEdit.setTransformationMethod(new UpperCaseLetters());
        accountPasswordEdit = (EditText) findViewById(R.id.et_realname_accoutpassword);//交易密码
        verifyAccountPasswordEdit = (EditText) findViewById(R.id.et_realname_verify_accoutpassword);//确认交易密码
        verifyCodeEdit = (EditText) findViewById(R.id.et_realname_verifycode);//验证码
        verifyCodeButton = (Button) findViewById(R.id.btn_realname_verifycode);//获取验证码
        confirmButton = (Button) findViewById(R.id.btn_realname_confirm);
    }

    @Override
    public void initData() {
        requestManager = new ServerRequester(context);
    }

    @Override
    public void initListeners() {

        verifyCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is sent unless validation passes, so submitRealName can assume every
                // field is filled in and well formed.
                if (validateInput()) {
                    submitRealName();

                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViews must run before initListeners, which attaches listeners to the buttons it
        // binds.
        setContentView(R.layout.ac_user_realname);
        findViews();
        initData();
        initListeners();
    }

}
