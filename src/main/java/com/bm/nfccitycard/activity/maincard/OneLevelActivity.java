/*
 * Shows the item_common layout only; findViews, initData and initListeners are empty, so no views
 * or listeners are bound.
 */
package com.bm.nfccitycard.activity.maincard;

import android.os.Bundle;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;

/**
 * 一级列表
 */
public class OneLevelActivity extends BaseActivity {

	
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
		setContentView(R.layout.item_common);
		findViews();
		initData();
		initListeners();
	}
	
}
