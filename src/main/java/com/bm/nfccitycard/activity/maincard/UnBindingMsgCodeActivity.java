/*
 * Confirms either unbinding a card (from = 0) or reporting it lost (from = 1) with an SMS
 * verification code. initData reads the card details and the mode from the Intent. The mode
 * chooses the SMS template, the confirm button label and the transaction that is sent. The
 * get-code button asks LoginService for a code and, on success, starts a 60-second ResendTimer
 * that keeps the button disabled until it runs out. The confirm button builds a request map for
 * ServerRequester. Both modes share createBindCallback: a reported loss opens
 * CardBindingResultActivity, while an unbind shows a toast and closes the screen.
 */
package com.bm.nfccitycard.activity.maincard;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.GeneralBean;
import com.bm.nfccitycard.bean.ResCommonBean;
import com.bm.nfccitycard.request.LoginService;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.NavigationBar;

import java.util.HashMap;

import org.json.JSONException;

public class UnBindingMsgCodeActivity extends BaseActivity {
    private ServerRequester txnApi;
    private EditText codeEdit;
    private Button getCodeButton, sureButton;
    private NavigationBar navBar;
    /**
     * Drives the resend countdown on getCodeButton; created once in initData and restarted after
     * each successful send.
     */
    private ResendTimer countDownTimer;
    private String cardNo, idCard, cardType, iccardUrl, cardFaceNo;
    private LoginService smsCodeApi;
    /**
     * Fixed once in initData and read by the SMS request, the confirm handler and the shared
     * callback.
     */
    private int fromType = 0;//0---解绑 1---挂失

    @Override
    public void findViews() {
        navBar = (NavigationBar) findViewById(R.id.navi);
        codeEdit = (EditText) findViewById(R.id.et_unbindingcard_msg);
        getCodeButton = (Button) findViewById(R.id.btn_unbindingcard_getmsg);
        sureButton = (Button) findViewById(R.id.btn_unbindingcard_sure);
    }

    @Override
    public void initData() {
        navBar.setTitle("获取验证码");
        txnApi = new ServerRequester(context);
        // Runs for 60000 ms and ticks every 1000 ms, so the label counts down about once a second.
        countDownTimer = new ResendTimer(60000, 1000);
        smsCodeApi = new LoginService();
        // Defaults to 0 (unbind) when the "from" extra is absent.
        fromType = getIntent().getIntExtra("from", 0);
        if (fromType == 1) {
            sureButton.setText("确定挂失");
        }
        cardFaceNo = getIntent().getStringExtra("cardfaceno");
        cardNo = getIntent().getStringExtra("cardno");
        cardType = getIntent().getStringExtra("cardtype");
        idCard = getIntent().getStringExtra("idcard");
        iccardUrl = getIntent().getStringExtra("url");
    }

    @Override
    public void bindListeners() {
        getCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    loadingDialog.show();
                    // The code goes to the stored user's mobile number, using the "CardLosser"
                    // template for a loss report and "CardBind_1" otherwise.
                    smsCodeApi.sendSmsCode(PersonalHelper.getInstance(context).getUserInfoBean().mobileno,
                            fromType == 1 ? "CardLosser" : "CardBind_1", new RequestCallback<BaseData>() {

                                @Override
                                public void onError(VolleyError volleyError) {
                                    // A network error only closes the dialog; the button stays
                                    // usable and no message is shown.
                                    loadingDialog.dismiss();
                                }

                                @Override
                                public void onSuccess(BaseData bean) {
                                    loadingDialog.dismiss();
                                    ResCommonBean data = GsonParseUtil.getInstance().parseToBean(bean.txninfo,
                                            ResCommonBean.class);
                                    // "000000" is the success code. The label is set to "59 秒"
                                    // right away so the button shows a count before the timer's
                                    // first tick.
                                    if (data.responsecode.equals("000000")) {
                                        ToastUtil.show("验证码发送成功");
                                        getCodeButton.setClickable(false);
                                        getCodeButton.setText("59 秒");
                                        countDownTimer.start();
                                    } else {
                                        // Any other response code shows the server's description
                                        // and does not start the countdown.
                                        ToastUtil.show(data.responsedesc);
                                    }
                                }

                            });
                } catch (JSONException e) {
                    System.out.println("error");
                    e.printStackTrace();
                }

            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty or whitespace-only input stops here, so no request is sent.
                if (TextUtils.isEmpty(getTrimmedText(codeEdit))) {
                    showToast("请输入验证码");
                } else {
                    if (fromType == 1) {
                        loadingDialog.show();
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("txncode", "CardLosser");
                        map.put("cardfaceno", cardFaceNo);
                        map.put("cardno", cardNo);
                        map.put("voucherno", PersonalHelper.getInstance(context).getUserPhone());
                        map.put("customerno", PersonalHelper.getInstance(context).getUserInfoBean().customerno);
                        map.put("messagecheck", getTrimmedText(codeEdit));
                        // The IC card URL is added only when the Intent supplied a non-empty one.
                        if (!TextUtils.isEmpty(iccardUrl)) {
                            map.put("iccardurl", iccardUrl);
                        }
                        try {
                            txnApi.request(map, true, createBindCallback());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        loadingDialog.show();
                        HashMap<String, String> map = new HashMap<String, String>();
                        // Unbinding reuses the CardBind transaction with optype "1". Card numbers
                        // are read again from the Intent and carry the same values initData
                        // stored.
                        map.put("txncode", "CardBind");
                        map.put("optype", "1");
                        map.put("messagecheck", getTrimmedText(codeEdit));
                        map.put("cardno", getIntent().getStringExtra("cardno"));
                        map.put("voucherno", PersonalHelper.getInstance(context).getUserPhone());
                        map.put("cardfaceno", getIntent().getStringExtra("cardfaceno"));
                        map.put("customerno", PersonalHelper.getInstance(context).getUserInfoBean().customerno);
                        try {
                            txnApi.request(map, true, createBindCallback());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Shared by both modes. It parses txninfo into GeneralBean and branches on fromType only after
     * a "000000" response.
     */
    private RequestCallback<BaseData> createBindCallback() {
        return new RequestCallback<BaseData>() {

            @Override
            public void onError(VolleyError volleyError) {
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(BaseData bean) {
                loadingDialog.dismiss();
                GeneralBean data = GsonParseUtil.getInstance().parseToBean(bean.txninfo, GeneralBean.class);
                if (data.responsecode.equals("000000")) {
                    if (fromType == 1) {
                        Intent intent = new Intent(context, CardBindingResultActivity.class);
                        // The card face number is passed under the "cardno" key.
                        intent.putExtra("cardno", UnBindingMsgCodeActivity.this.cardFaceNo);
                        intent.putExtra("cardtype", cardType);
                        intent.putExtra("refnum", data.refnum);
                        // Date and time are joined with no separator.
                        intent.putExtra("time", data.txndate + data.txntime);
                        startActivity(intent);
                        finish();
                    } else {
                        showToast("解绑成功");
                        finish();
                    }
                } else {
                    // On failure the screen stays open so the user can retry with another code.
                    showToast(data.responsedesc);
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbindingcardmsg);
        findViews();
        initData();
        bindListeners();
    }

    /**
     * Locks getCodeButton while the countdown runs and unlocks it, relabelled for resending, when
     * the countdown ends.
     */
    private final class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Callback fired when the time is up.
         */
        @Override
        public void onFinish() {
            getCodeButton.setClickable(true);
            // Restores the normal background that onTick replaced with enable_style.
            getCodeButton.setBackgroundResource(R.drawable.common_btn_style);
            getCodeButton.setText("重新发送");
        }

        /**
         * Callback fired on regular interval.
         *
         * @param millisUntilFinished
         *            The amount of time until finished.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, reduced modulo 60; for example, 8500 ms left gives 8 and is
            // shown as "08".
            String time = padTwoDigits(millisUntilFinished / 1000 % (3600) % 60 + "");
            getCodeButton.setText(time + " 秒");
            getCodeButton.setClickable(false);
            getCodeButton.setBackgroundResource(R.drawable.enable_style);

        }

        /**
         * Pads a single digit with a leading zero: "7" becomes "07", while "12" is unchanged.
         */
        private String padTwoDigits(String time) {
            return time.length() == 1 ? "0" + time : time;
        }

    }
}
