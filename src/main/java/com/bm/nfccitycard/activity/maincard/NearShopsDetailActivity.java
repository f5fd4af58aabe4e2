/*
 * Shows one merchant passed from the nearby-merchant list as a MchntListBean under the intent key
 * "data": its name, phone, address and introduction. A click on ll_shops_location opens
 * MapsDetailActivity with the merchant's longitude and latitude.
 */
package com.bm.nfccitycard.activity.maincard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.MchntListBean;
import com.bm.nfccitycard.view.NavigationBar;

/**
 * 附近商户详情
 */
public class NearShopsDetailActivity extends BaseActivity implements View.OnClickListener {

	private NavigationBar navBar;
	private ImageView picView;
	private TextView titleView, telView, addressView, introView;

	/* 由附近商户列表传入 */
	private MchntListBean shop;

	@Override
	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		picView = (ImageView) findViewById(R.id.iv_nsd_pic);
		titleView = (TextView) findViewById(R.id.tv_nsd_title);
		telView = (TextView) findViewById(R.id.tv_nsd_tel);
		addressView = (TextView) findViewById(R.id.tv_nsd_address);
		introView = (TextView) findViewById(R.id.tv_nsf_shopsintro);
	}

	@Override
	public void initData() {
		navBar.setTitle("商户详情");
		
		// The extra must be present; with no extra, shop is null and the setText calls below
		// throw.
		shop =  (MchntListBean) getIntent().getSerializableExtra("data"); 

		titleView.setText(shop.mchntname);
		telView.setText(shop.mobile);
		addressView.setText(shop.address);
		introView.setText(shop.introduce);
	}

	@Override
	public void initListeners() {
		// This activity's onClick receives the location click and reads shop, which initData has
		// already set.
		navBar.setLocationListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearshopsdetail);
		// findViews binds the views that initData fills and initListeners uses, so it must
		// run first.
		findViews();
		initData();
		initListeners();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Map
		case R.id.ll_shops_location:
			Intent intent = new Intent(this, MapsDetailActivity.class);
			// Passed under the keys "longitude" and "latitude" for MapsDetailActivity to read.
			intent.putExtra("longitude", shop.longitude);
			intent.putExtra("latitude", shop.latitude);
			startActivity(intent);
			break;
		}
	}
}
