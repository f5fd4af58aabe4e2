/*
 * Collects a user's feedback text and submits it to the server. onCreate wires a single commit
 * button to onClick. onClick checks that the text is non-empty, shows the loading dialog, and
 * sends the text with the user's phone number from PersonalHelper through ApiService. The reply's
 * txninfo decides whether the screen closes, and in both cases the server's description is shown.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.HttpRequest.ResponseListener;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.ResCommonBean;
import com.bm.nfccitycard.request.ApiService;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.NavigationBar;

import org.json.JSONException;

/**
 * 用户反馈界面
 *
 */
public class UserFeedBackActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 导航栏
     */
    private NavigationBar navBar;
    /**
     * 提交按钮
     */
    private Button commitButton;
    /**
     * 反馈意见输入框
     */
    private EditText feedbackInput;
    /**
     * 提交用户反馈的API
     */
    private ApiService feedbackApi;

    /**
     * 校验输入数据
     */
    private boolean validateInput() {
        // Only zero-length input is rejected; text made only of spaces passes and is submitted.
        if (TextUtils.isEmpty(feedbackInput.getText().toString())) {
            ToastUtil.show("\u53cd\u9988\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
            return false;
        }
        return true;
    }

    public void findViews() {
        navBar = (NavigationBar) findViewById(R.id.navbar);
        commitButton = (Button) findViewById(R.id.btn_feedback_commit);
        feedbackInput = (EditText) findViewById(R.id.et_feedback);
    }

    public void initData() {
        navBar.setTitle("\u7528\u6237\u53cd\u9988");
        // The API object is created here, before bindListeners attaches the handler that uses it.
        feedbackApi = new ApiService();
    }

    public void bindListeners() {
        commitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_feedback_commit:
                if (validateInput()) {
                    try {
                        // The dialog is shown inside the try, right before the request, and both
                        // callbacks dismiss it.
                        loadingDialog.show();
                        // Sends the stored phone number of the current user together with the
                        // feedback text.
                        feedbackApi.submitFeedback(PersonalHelper.getInstance(this).getUserPhone(), feedbackInput.getText().toString(), new ResponseListener<BaseData>() {

                            @Override
                            public void onError(VolleyError volleyError) {
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onResponse(BaseData baseData) {
                                loadingDialog.dismiss();
                                ResCommonBean baseBean = GsonParseUtil.getInstance().parseToBean(baseData.txninfo, ResCommonBean.class);
                                // Both branches show the server's responsedesc; only the code
                                // "000000" also closes the screen, and otherwise the typed text
                                // stays for another try.
                                if (baseBean.responsecode.equals("000000")) {
                                    ToastUtil.show(baseBean.responsedesc);
                                    finish();
                                } else {
                                    ToastUtil.show(baseBean.responsedesc);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * findViews, initData and bindListeners must run in this order, because each one uses the
     * views or the API object set by the previous step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViews();
        initData();
        bindListeners();
    }
}
