/*
 * Shows one of five fixed text pages picked by the "operation" extra. onCreate chooses the layout
 * and findViews sets the matching title, so both must check the same keys. Only "aboutUs" also
 * turns the website part of a line into a link that opens a browser.
 */
package com.bm.nfccitycard.activity1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;

/**
 * 静态页面：注册协议、挂失协议、使用帮助、关于我们、服务条款
 */
public class StaticPageActivity extends BaseActivity {

	private TextView titleView = null;

	private TextView webTextView = null;

	public void findViews() {
		titleView = (TextView) findViewById(R.id.tv_titlebar_title);

		if ("register".equals(getIntent().getStringExtra("operation"))) {
			titleView.setText("协议");
		} else if ("guashi".equals(getIntent().getStringExtra("operation"))) {
			titleView.setText("协议");
		} else if ("help".equals(getIntent().getStringExtra("operation"))) {
			titleView.setText("使用帮助");
		} else if ("aboutUs".equals(getIntent().getStringExtra("operation"))) {
			titleView.setText("关于我们");

			// The tv_web view is looked up only for "aboutUs", the only page here that gets the
			// link.
			webTextView = (TextView) findViewById(R.id.tv_web);
			webTextView.setText(buildAboutSpan());
			// LinkMovementMethod is what passes touches on the text to the clickable span; without
			// it, clicks are ignored.
			webTextView.setMovementMethod(LinkMovementMethod.getInstance());
		} else if ("service".equals(getIntent().getStringExtra("operation"))) {
			titleView.setText("服务条款");
		}
	}
	
	private SpannableString buildAboutSpan() {
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override  
			public void onClick(View widget) {
				
				Intent intent = new Intent();
				// Sends a VIEW intent with the http address, which the system passes to a browser.
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("http://www.cc.example");
				intent.setData(content_url);
				startActivity(intent);
			}
		};
		
		// 网址部分可点击，点击后用浏览器打开
		SpannableString spannableString = new SpannableString("（三）官方网站www.cc.example");
		spannableString.setSpan(new ClickableListenerSpan(listener), 7, 21,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		
		return spannableString;
	}
	
	/**
	 * Turns a View.OnClickListener into a ClickableSpan, so span clicks run the given listener.
	 */
	class ClickableListenerSpan extends ClickableSpan implements View.OnClickListener {

		private final View.OnClickListener listener;

		public ClickableListenerSpan(View.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(View widget) {
			listener.onClick(widget);
		}
	}

	public void initData() {

	}

	public void initListeners() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The operation extra is read again for each branch. A value that matches none of them
		// sets no layout before findViews runs.
		if ("register".equals(getIntent().getStringExtra("operation"))) {
			setContentView(R.layout.ac_agreement_register);
		} else if ("guashi".equals(getIntent().getStringExtra("operation"))) {
			setContentView(R.layout.ac_agreement_guashi);
		} else if ("help".equals(getIntent().getStringExtra("operation"))) {
			// 使用帮助与服务条款使用同一布局
			setContentView(R.layout.ac_use_help);
		} else if ("aboutUs".equals(getIntent().getStringExtra("operation"))) {
			setContentView(R.layout.ac_use_aboutus);
		} else if ("service".equals(getIntent().getStringExtra("operation"))) {
			setContentView(R.layout.ac_use_help);
		}

		// findViews depends on the layout chosen above.
		findViews();
		initData();
		initListeners();
	}
}
