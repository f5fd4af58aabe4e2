/*
 * onCreate calls the three setup hooks in order, but all of them are empty and no layout is set
 * here.
 */
package com.bm.nfccitycard.activity;

import android.os.Bundle;

/**
 * 
 * @类描述 找回密码界面
 */
public class FindPwdActivity extends BaseActivity {
	
	@Override
	public void findViews() {
		
	}

	@Override
	public void initData() {
		
	}

	@Override
	public void initListeners() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViews();
		initData();
		initListeners();
	}
}
