/*
 * Shows a screen titled "卡片解绑" on layout ac_card_jie and creates a server requester; no request is
 * sent and no listeners are bound.
 */
package com.bm.nfccitycard.activity1;

import android.os.Bundle;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.request.ServerRequester;

public class CopyActivity extends BaseActivity {
	private TextView titleText = null;// 标题
	
	private ServerRequester requester = null;// 服务器请求对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_card_jie);

		findViews();
		// The requester is built in initComponents, but nothing in this activity ever sends a
		// request with it.
		initComponents();
		bindListeners();
	}

	public void findViews() {
		titleText = (TextView) this.findViewById(R.id.tv_titlebar_title);
		titleText.setText("卡片解绑");

	}

	public void initComponents() {
		requester = new ServerRequester(context);

	}

	public void bindListeners() {


	}

}
