/*
 * Unbinds a card from the user's account after SMS verification. The card face number and card
 * number come from the launching Intent. sendSmsCode asks the server for a code, and the verify
 * button runs checkInput and then submitCardBind, which posts a CardBind transaction with optype
 * "1". Both requests go through the ServerRequester created in initData. A responsecode of
 * "000000" counts as success: the SMS path masks the phone and starts the countdown, and the
 * unbind path shows a dialog that returns to the home page.
 */
package com.bm.nfccitycard.activity1.card;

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
import com.bm.nfccitycard.bean.MyCardBean;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.util.DownTimer;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.ShowMessageUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 卡片解绑
 **/
public class CardJieActivity extends BaseActivity {

    private TextView titleText = null;
    private TextView cardText = null;
    private Button verifyButton = null;
    private ServerRequester request = null;

    private EditText verifyCodeEdit = null;
    private Button sendCodeButton = null;
    /**
     * Attached to sendCodeButton and started only when the server accepts the SMS request.
     * onDestroy cancels it.
     */
    DownTimer timer = new DownTimer(120000L, 1000L);

    // 发送验证码
    private void sendSmsCode() {
        try {
            loadingDialog.show();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("txncode", "GetSmsMessage");

            final String phone = UserInfoUtil.init(context).getUserPhone();
            map.put("mobileno", phone);
            // The SMS type differs from the loss screen, and attach carries only the card face
            // number.
            map.put("smstype", "CardBind_1");

            JsonObject object = new JsonObject();
            object.addProperty("cardfaceno", getIntent().getStringExtra("cardfaceno"));
            map.put("attach", object.toString());

            request.sendRequest(map, true, new RequestCallback<BaseData>() {

                @Override
                public void onSuccess(BaseData bean) {
                    loadingDialog.dismiss();
                    System.out.println("===验证码=======" + bean.txninfo);
                    BaseEntity baseEntity = GsonParseUtil.getInstance().parseToBean(bean.txninfo, BaseEntity.class);
                    // Only "000000" counts as sent. Other codes show the server's responsedesc.
                    if (baseEntity.responsecode.equals("000000")) {
                        // Masks the middle of the phone number. For example, "12345678901" is
                        // shown as "123****8901".
                        String str = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4, phone.length());
                        showToast("验证码已发送至手机" + str);

                        timer.setButton(sendCodeButton);
                        timer.start();
                    } else {
                        showToast(baseEntity.responsedesc);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                }
            });

        } catch (JSONException e) {
            System.out.println("error");
            e.printStackTrace();
        }
    }

    // 提交卡片解绑
    private void submitCardBind() {
        loadingDialog.show();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("txncode", "CardBind");
        // optype "1" goes out with the CardBind transaction code, and the success dialog treats
        // the request as an unbind.
        map.put("optype", "1");
        map.put("messagecheck", verifyCodeEdit.getText().toString());
        map.put("cardfaceno", getIntent().getStringExtra("cardfaceno"));
        map.put("cardno", getIntent().getStringExtra("cardno"));
        map.put("voucherno", UserInfoUtil.init(context).getUserPhone());
        // voucherno is the stored phone and customerno is the stored user id, the same pairing the
        // loss request uses.
        map.put("customerno", UserInfoUtil.init(context).getUserId());

        try {
            request.sendRequest(map, true, new RequestCallback<BaseData>() {

                @Override
                public void onSuccess(BaseData bean) {
                    loadingDialog.dismiss();
                    System.out.println("===卡片解绑=======" + bean.txninfo);
                    MyCardBean cardBean = GsonParseUtil.getInstance().parseToBean(bean.txninfo, MyCardBean.class);
                    if (cardBean.responsecode.equals("000000")) {
                        ShowMessageUtil.showDialogBackHomePager(context, "恭喜你解绑成功", "");

                    } else {
                        showToast(cardBean.responsedesc);
                    }

                }

                @Override
                public void onError(VolleyError error) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No photo or agreement is required here. Only the SMS code is checked: it must be non-empty
     * and at least 6 characters, so "12345" fails and "123456" passes.
     */
    private boolean checkInput() {
        if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {
            showToast("请输入验证码");
        } else if (verifyCodeEdit.getText().toString().length() < 6) {
            showToast("验证码不能少于6位");
        } else {
            return true;
        }
        return false;
    }

    public void findViews() {
        titleText = (TextView) findViewById(R.id.tv_titlebar_title);
        titleText.setText("卡片解绑");

        cardText = (TextView) findViewById(R.id.tv_card_jie_card);
        verifyCodeEdit = (EditText) findViewById(R.id.et_card_jie_verifyCode);
        sendCodeButton = (Button) findViewById(R.id.btn_card_jie_verifyCode);
        verifyButton = (Button) findViewById(R.id.btn_card_jie_verify);
    }

    public void initData() {
        cardText.setText("你即将解绑的卡面号为：" + getIntent().getStringExtra("cardfaceno"));
        // Created here, so both click handlers depend on initData having run first.
        request = new ServerRequester(context);
    }

    public void initListeners() {
        sendCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    submitCardBind();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_card_jie);

        // findViews must bind the views before initData and initListeners use them.
        findViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown once the activity is destroyed.
        timer.cancel();
    }
}
