/*
 * Displays one shop taken from the serializable "shop" extra, which must be present because its
 * fields are read without a null check. Text and the picture are set only for non-empty fields, so
 * empty fields keep whatever the layout shows. The business-type string decides which of the four
 * status buttons are shown. The phone row opens dialing through ShowMessageUtil, and the address
 * row passes the shop's coordinates to MapsDetailActivity.
 */
package com.bm.nfccitycard.activity1;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.maincard.MapsDetailActivity;
import com.bm.nfccitycard.entity.Shop;
import com.bm.nfccitycard.util.ShowMessageUtil;
import com.squareup.picasso.Picasso;

/**
 * Shows one shop passed in the "shop" extra. findViews binds the views and initData fills
 * them, so both must run after setContentView.
 */
public class ShopDetailActivity extends BaseActivity {
	
	private TextView titleView = null;
	
	private ImageView pictureView = null;
	
	private TextView nameView = null;

	private LinearLayout phoneLayout = null;
	
	private TextView phoneView = null;
	
	private LinearLayout addressLayout = null;
	
	private TextView addressView = null;
	
	private TextView introduceView = null;
	
	private Button statusButton1 = null;
	
	private Button statusButton2 = null;
	
	private Button statusButton3 = null;
	
	private Button statusButton4 = null;
	
	public void findViews() {
		titleView = (TextView) findViewById(R.id.tv_titlebar_title);
		
		titleView.setText("商户详情");
		
		pictureView = (ImageView) findViewById(R.id.iv_shop_detail_pic);
		
		nameView = (TextView) findViewById(R.id.tv_shop_detail_name);
		
		phoneLayout = (LinearLayout) findViewById(R.id.ll_shop_detail_phone);
		
		phoneView = (TextView) findViewById(R.id.tv_shop_detail_phone);
		
		addressLayout = (LinearLayout) findViewById(R.id.ll_shop_detail_address);
		
		addressView = (TextView) findViewById(R.id.tv_shop_detail_address);
		
		introduceView = (TextView) findViewById(R.id.tv_shop_detail_introduce);
		
		statusButton1 = (Button) findViewById(R.id.btn_shop_detail_status1);
		
		statusButton2 = (Button) findViewById(R.id.btn_shop_detail_status2);
		
		statusButton3 = (Button) findViewById(R.id.btn_shop_detail_status3);
		
		statusButton4 = (Button) findViewById(R.id.btn_shop_detail_status4);
	}

	public void initData() {
		// A missing "shop" extra leaves shop null, and the first field access below would then
		// throw.
		final Shop shop = (Shop) getIntent().getSerializableExtra("shop");
		
		if(!TextUtils.isEmpty(shop.mchntpicurl)) {
			// Picasso shows icon_empty while the image loads and icon_error if the load fails;
			// with an empty URL the view keeps its layout image.
			Picasso.with(context).load(shop.mchntpicurl).placeholder(R.drawable.icon_empty).error(R.drawable.icon_error).into(pictureView);
		}
		
		if(!TextUtils.isEmpty(shop.mchntname)) {
			nameView.setText(shop.mchntname);
		}
		
		if(!TextUtils.isEmpty(shop.mobile)) {
			phoneView.setText("电话：" + shop.mobile);
		}
		
		if(!TextUtils.isEmpty(shop.address)) {
			addressView.setText("地址：" + shop.address);
		}
		
		if(!TextUtils.isEmpty(shop.introduce)) {
			introduceView.setText("商户介绍：" + shop.introduce);
		}
		
		if(!TextUtils.isEmpty(shop.biztype)) {
			// 业务类型前四位分别对应四个状态按钮，0隐藏，1显示；不足四位的按0补齐
			char [] subChars = (shop.biztype + "0000").substring(0, 4).toCharArray();
			
			// Example: biztype "10" becomes "100000", then "1000", so button 1 is shown and
			// buttons 2 to 4 are hidden. A character other than 0 or 1 leaves that button's
			// visibility unchanged.
			if("0".equals("" + subChars[0])) {
				statusButton1.setVisibility(View.GONE);
			}else if("1".equals("" + subChars[0])) {
				statusButton1.setVisibility(View.VISIBLE);
			}
			
			if("0".equals("" + subChars[1])) {
				statusButton2.setVisibility(View.GONE);
			}else if("1".equals("" + subChars[1])) {
				statusButton2.setVisibility(View.VISIBLE);
			}
			
			if("0".equals("" + subChars[2])) {
				statusButton3.setVisibility(View.GONE);
			}else if("1".equals("" + subChars[2])) {
				statusButton3.setVisibility(View.VISIBLE);
			}
			
			if("0".equals("" + subChars[3])) {
				statusButton4.setVisibility(View.GONE);
			}else if("1".equals("" + subChars[3])) {
				statusButton4.setVisibility(View.VISIBLE);
			}
		}
		
		// The listener uses the final shop captured above, so a click reads the same object that
		// filled the views.
		phoneLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!TextUtils.isEmpty(shop.mobile)) {
					ShowMessageUtil.showDial(context, shop.mobile);
				}else {
					showToast("电话为空");
				}
			}
		});
		
		addressLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Both coordinates must be non-empty; if either is missing, only a toast is shown.
				if(!TextUtils.isEmpty(shop.longitude) && !TextUtils.isEmpty(shop.latitude)) {
					// Uses the activity's intent field rather than a new Intent, so any extras
					// already on it go along with the coordinates.
					intent.putExtra("longitude", shop.longitude);
					intent.putExtra("latitude", shop.latitude);
					intent.setClass(context, MapsDetailActivity.class);
					startActivity(intent);
				}else {
					showToast("经纬度为空");
				}
			}
		});
	}

	public void initListeners() {

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before findViews, because every findViewById there looks inside
		// it.
		setContentView(R.layout.ac_shop_detail);
		
		findViews();
		
		initData();
		
		initListeners();
		
	}

}
