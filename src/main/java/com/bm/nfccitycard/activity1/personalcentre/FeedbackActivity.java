/*
 * Collects free-text feedback and sends it, together with the user's stored phone number, in one
 * request, closing the screen when the server answers with responsecode 000000. The submit
 * button's listener validates the text before submitFeedback runs. That method uses
 * requestManager, so initData has to run before any click can submit.
 */
package com.bm.nfccitycard.activity1.personalcentre;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.ContainsEmojiEditText;

import java.util.HashMap;

import org.json.JSONException;

/** 用户反馈 */
public class FeedbackActivity extends BaseActivity {
	
	/**标题文本 */
	private TextView titleText = null;
	/** 请求管理类 */
	private ServerRequester requestManager = null;
	/** 反馈内容编辑框 */
	private ContainsEmojiEditText feedbackContentEdit = null;
	/** 提交按钮 */
	private Button submitButton = null;
	
	
	/**
	 * Shows loadingDialog before sending, and both callbacks dismiss it; a failed response keeps
	 * the screen open and shows the server's responsedesc.
	 */
	private void submitFeedback() {
		loadingDialog.show();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("txncode", "PersonBizUserSuggestion");
		data.put("mobileno", UserInfoUtil.init(context).getUserPhone());
		data.put("suggestion", feedbackContentEdit.getText().toString());
		try {
			requestManager.sendRequest(data, true, new RequestCallback<BaseData>() {

				@Override
				public void onError(VolleyError error) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onSuccess(BaseData data) {
					loadingDialog.dismiss();
					System.out.println("===用户反馈======="+data.txninfo);
					BaseEntity b = GsonParseUtil.getInstance().parseToBean(data.txninfo,BaseEntity.class);
					if (b.responsecode.equals("000000")) {
						showToast("反馈成功");
						finish();
					}else{
						showToast(b.responsedesc);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void findViews() {
		titleText = (TextView) findViewById(R.id.tv_titlebar_title);
		titleText.setText("用户反馈");
		feedbackContentEdit = (ContainsEmojiEditText) findViewById(R.id.cet_feedback_content);
		submitButton = (Button) findViewById(R.id.btn_feedback_submit);
	}
	
	public void initData() {
		requestManager = new ServerRequester(context);
	}

	public void bindListeners() {
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty field and text shorter than ten characters get different toasts. Length
				// counts UTF-16 chars, so abcdefghij (10) passes while nine characters do not.
				if (!TextUtils.isEmpty(feedbackContentEdit.getText().toString())) {
					if (feedbackContentEdit.getText().toString().length() >= 10) {
						submitFeedback();
					} else {
						showToast("反馈内容不能少于10个字符");
					}	
				}else{
					showToast("请输入反馈内容");
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_feedback);
		findViews();
        initData();
        bindListeners();
	}

}
