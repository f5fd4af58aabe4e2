/*
 * Shows one of several text screens, choosing its title from the integer "type" extra in the
 * launching Intent. Types 1 to 3 only set a title. Type 4 also reveals an agree/disagree bar. Each
 * of its buttons returns result code 100 with a boolean "isAgree" extra and then closes the
 * screen, so the caller can read the choice in its result handling.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.RegisterActivity;
import com.bm.nfccitycard.view.NavigationBar;

/**
 * 通用界面，使用帮助,关于我们,服务条款,注册协议共用
 *
 */
public class UserCommonActivity extends BaseActivity{

	/**
	 * 头部导航条
	 */
	private NavigationBar navBar;
	/**
	 * These stay null unless the type is 4, because they are looked up only in that branch.
	 */
	private LinearLayout agreeLayout = null;
    private Button agreeNoButton = null;
    private Button agreeYesButton = null;

	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
	}

	public void initData() {
		// The extra defaults to 0 when missing, and 0 or any value other than 1 to 4 leaves the
		// title unset.
		if (getIntent().getIntExtra("type", 0) == 1) {
			navBar.setTitle("\u4f7f\u7528\u5e2e\u52a9");
		} else if (getIntent().getIntExtra("type", 0) == 2) {
			navBar.setTitle("\u5173\u4e8e\u6211\u4eec");
		} else if(getIntent().getIntExtra("type", 0) == 3){
			navBar.setTitle("\u670d\u52a1\u6761\u6b3e");
		}else if(getIntent().getIntExtra("type", 0) == 4){
			navBar.setTitle("\u6ce8\u518c\u534f\u8bae");
			// The agreement views are looked up and wired here, so bindListeners has nothing left
			// to do.
			agreeLayout = (LinearLayout) findViewById(R.id.ll_register_agree_main);
			agreeLayout.setVisibility(View.VISIBLE);
			agreeNoButton = (Button) findViewById(R.id.btn_register_agree_no);
			agreeNoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons use result code 100, and only the "isAgree" boolean tells
                    // disagree (false) apart from agree (true).
                    UserCommonActivity.this.setResult(100,
                            new Intent(UserCommonActivity.this,RegisterActivity.class).putExtra("isAgree", false));
                    UserCommonActivity.this.finish();
                }
            });
			agreeYesButton = (Button) findViewById(R.id.btn_register_agree_yes);
			agreeYesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserCommonActivity.this.setResult(100,
                            new Intent(UserCommonActivity.this,RegisterActivity.class).putExtra("isAgree", true));
                    UserCommonActivity.this.finish();
                }
            });
		}
	}

	public void bindListeners() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usercommon);
		findViews();
		initData();
		bindListeners();
	}
}
