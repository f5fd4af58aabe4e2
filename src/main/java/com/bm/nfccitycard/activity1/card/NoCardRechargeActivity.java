/*
 * Static notice screen: onCreate sets the layout and then the title text; the layout must be set
 * first, or findViewById cannot find tv_titlebar_title.
 */
package com.bm.nfccitycard.activity1.card;

import android.os.Bundle;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;

/**
 * 卡片充值（手机不支持NFC）：卡片只能贴在支持NFC的手机上充值，本页给出提示。
 */
public class NoCardRechargeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_no_card_recharge);
		((TextView) findViewById(R.id.tv_titlebar_title)).setText("卡片充值");
	}
}
