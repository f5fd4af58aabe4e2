/*
 * Shows one message's title, date and content, taken from a MyNewsBean passed as the serializable
 * extra "data".
 */
package com.bm.nfccitycard.activity.usercenter;

import android.os.Bundle;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.MyNewsBean;
import com.bm.nfccitycard.view.NavigationBar;

public class NewsDetailActivity extends BaseActivity {

	private NavigationBar navBar;
	private TextView titleView, dateView, summaryView;
	private MyNewsBean news;
	
	@Override
	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		titleView = (TextView) findViewById(R.id.tv_newsdetail_title);
		dateView = (TextView) findViewById(R.id.tv_newsdetail_date);
		summaryView = (TextView) findViewById(R.id.tv_newsdetail_summary);
	}

	@Override
	public void initData() {
		navBar.setTitle("消息详情");
		// The launching intent must carry "data", because its fields are read without a null
		// check.
		news = (MyNewsBean) getIntent().getSerializableExtra("data");
		titleView.setText(news.meassgetitle);
		dateView.setText(news.meassgedate);
		summaryView.setText(news.meassgecontent);
	}

	@Override
	public void initListeners() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsdetail);
		// findViews runs before initData, which fills those views.
		findViews();
		initData();
		initListeners();
	}

}
