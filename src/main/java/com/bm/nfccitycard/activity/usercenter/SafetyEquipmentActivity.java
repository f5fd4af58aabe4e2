/*
 * Lets the user verify a security device by entering a mobile number and a verification code,
 * reusing the registration layout. onCreate runs findViews, initData and bindListeners in that
 * order, so the views and both API objects exist before any click can reach onClick. The get-code
 * button asks the server to send a code and, on success, starts SendCodeTimer, which locks the
 * button and counts down once a second until onFinish unlocks it. The next button checks both
 * fields locally, submits them through SafetyDeviceApi, and closes the screen when the reply
 * carries the success code.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.HttpRequest.ResponseListener;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.ResCommonBean;
import com.bm.nfccitycard.request.LoginService;
import com.bm.nfccitycard.service.SafetyDeviceApi;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.view.NavigationBar;

import org.json.JSONException;

public class SafetyEquipmentActivity extends BaseActivity implements View.OnClickListener {

    private NavigationBar navBar;
    private LinearLayout protocolLayout;
    private Button nextButton;
    private EditText mobileInput;
    private EditText vcodeInput;
    private Button vcodeButton;
    private ImageView mobileLine;
    private ImageView vcodeLine;
    /**
     * vcodeApi sends the code and safetyApi submits the verification; both are created in
     * initData, which always runs before bindListeners attaches the click handler that uses them.
     */
    private LoginService vcodeApi;
    /**
     * A single timer instance is built once and restarted each time a code is sent successfully.
     */
    private SendCodeTimer sendCodeTimer;
    private SafetyDeviceApi safetyApi;

    /**
     * 校验输入数据
     */
    private boolean validateInput() {
        // Checks the mobile field first, so when both are empty only the first message appears.
        // TextUtils.isEmpty only tests length, so a single space passes and is sent as typed.
        if (TextUtils.isEmpty(mobileInput.getText().toString())) {
            ToastUtil.show("\u624b\u673a\u53f7\u4e0d\u80fd\u4e3a\u7a7a");
            return false;
        } else if (TextUtils.isEmpty(vcodeInput.getText().toString())) {
            ToastUtil.show("\u9a8c\u8bc1\u7801\u4e0d\u80fd\u4e3a\u7a7a");
            return false;
        }
        return true;
    }

    public void findViews() {
        navBar = (NavigationBar) findViewById(R.id.navbar);
        protocolLayout = (LinearLayout) findViewById(R.id.ll_register_protocol);
        nextButton = (Button) findViewById(R.id.btn_register_next);
        mobileInput = (EditText) findViewById(R.id.et_register_mobile);
        vcodeInput = (EditText) findViewById(R.id.et_register_vcode);
        vcodeButton = (Button) findViewById(R.id.btn_register_getvcode);
        mobileLine = (ImageView) findViewById(R.id.iv_register_mobile_line);
        vcodeLine = (ImageView) findViewById(R.id.iv_register_vcode_line);
    }

    public void initData() {
        // The shared register layout has a protocol section that this screen hides.
        protocolLayout.setVisibility(View.GONE);
        navBar.setTitle("\u5b89\u5168\u8bbe\u5907\u8ba4\u8bc1");
        safetyApi = new SafetyDeviceApi();
        // Gives 60 000 ms in total with a tick every 1 000 ms, so onTick fires roughly once per
        // second until onFinish.
        sendCodeTimer = new SendCodeTimer(60 * 1000, 1000);
        vcodeApi = new LoginService();
    }

    public void bindListeners() {
        nextButton.setOnClickListener(this);
        vcodeButton.setOnClickListener(this);

        // Each input swaps its underline drawable to division_on while focused and back to
        // division_off when focus leaves.
        mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mobileLine.setBackgroundResource(R.drawable.division_on);
                } else {
                    mobileLine.setBackgroundResource(R.drawable.division_off);
                }
            }
        });
        vcodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vcodeLine.setBackgroundResource(R.drawable.division_on);
                } else {
                    vcodeLine.setBackgroundResource(R.drawable.division_off);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register_next:
                if (validateInput()) {
                    // The loading dialog is shown before the request, and both onError and
                    // onResponse dismiss it.
                    loadingDialog.show();
                    try {
                        safetyApi.verifySafetyDevice("1320", mobileInput.getText().toString(), vcodeInput.getText().toString(), new ResponseListener<BaseData>() {

                            @Override
                            public void onError(VolleyError volleyError) {
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onResponse(BaseData baseData) {
                                loadingDialog.dismiss();
                                // txninfo is parsed into ResCommonBean. Only the exact code
                                // "000000" closes the screen; any other code shows the server's
                                // responsedesc and leaves the form open for another try.
                                ResCommonBean baseRes = GsonParseUtil.getInstance().parseToBean(baseData.txninfo, ResCommonBean.class);
                                if (baseRes.responsecode.equals("000000")) {
                                    ToastUtil.show("\u5b89\u5168\u8bbe\u5907\u9a8c\u8bc1\u6210\u529f");
                                    finish();
                                } else {
                                    ToastUtil.show(baseRes.responsedesc);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.btn_register_getvcode:
                // Unlike the next button, this branch runs no local check, so the mobile text is
                // sent exactly as entered.
                loadingDialog.show();
                try {
                    vcodeApi.sendVerifyCode(mobileInput.getText().toString(),"PersonBizApplySecurityEquipment", new ResponseListener<BaseData>() {
                        @Override
                        public void onError(VolleyError volleyError) {
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onResponse(BaseData baseData) {
                            loadingDialog.dismiss();
                            ResCommonBean baseRes = GsonParseUtil.getInstance().parseToBean(baseData.txninfo, ResCommonBean.class);
                            if (baseRes.responsecode.equals("000000")) {
                                ToastUtil.show("\u9a8c\u8bc1\u7801\u53d1\u9001\u6210\u529f");
                                // Locks the button and sets a first label before starting the
                                // timer; from then on the label is rewritten by each onTick.
                                vcodeButton.setClickable(false);
                                vcodeButton.setText("59 \u79d2");
                                sendCodeTimer.start();
                            } else {
                                ToastUtil.show(baseRes.responsedesc);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        findViews();
        initData();
        bindListeners();
    }

    /**
     * class函数：发送验证码倒计时
     */
    private final class SendCodeTimer extends CountDownTimer {
        public SendCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval); // 参数依次为总时长,和计时的时间间隔
        }

        /**
         * Left-pads a one-digit count so it reads as two digits, for example "7" becomes "07".
         * Longer strings are returned unchanged.
         */
        private String padZero(String sec) {
            return sec.length() == 1 ? ("0" + sec) : sec;
        }

        @Override
        public void onFinish() {
            // Restores clickability and the normal button style, and shows a resend label so the
            // user can request a new code.
            vcodeButton.setClickable(true);
            vcodeButton.setBackgroundResource(R.drawable.common_btn_style);
            vcodeButton.setText("\u91cd\u65b0\u53d1\u9001");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Converts the remaining milliseconds to whole seconds and keeps only the seconds
            // part. For example, 7 900 ms gives 7, which padZero turns into "07".
            String secSpanRaw = String.valueOf((millisUntilFinished / 1000) % 3600 % 60);
            String secStr = padZero(secSpanRaw);
            vcodeButton.setText(secStr + " \u79d2");
            // Clickability and the disabled background are reapplied on every tick, so the button
            // stays locked for the whole countdown.
            vcodeButton.setClickable(false);
            vcodeButton.setBackgroundResource(R.drawable.enable_style);
        }
    }
}
