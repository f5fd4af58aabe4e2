/*
 * Shows a card's issuer, balance and trade records as read by ReadInfoActivity. initData starts
 * ReadInfoActivity for a result with request code 1. On RESULT_OK with data, onActivityResult
 * fills the two text views and swaps the adapter's list for the returned one, while
 * RESULT_CANCELED starts the reader again. Three buttons open card recharge, account recharge and
 * card binding screens.
 */
package com.bm.nfccitycard.activity.maincard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.corelibs.util.ViewHolder;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.ReadInfoActivity;
import com.bm.nfccitycard.bean.TradeRecordBean;
import com.bm.nfccitycard.view.NavigationBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 识别卡片信息
 */
public class ReadCardInfoActivity extends BaseActivity implements View.OnClickListener {

	private NavigationBar navBar;
	private ListView recordList;
	private LinearLayout addRechargeButton, accountRechargeButton, cardBindingButton;

	private List<TradeRecordBean> records = new ArrayList<TradeRecordBean>();
	private TradeRecordAdapter tradeAdapter;

	private TextView issuerText, balanceText;
	/**
	 * The list the adapter starts with, empty until a read result replaces it.
	 */
	private List<TradeRecordBean> cardList = new ArrayList<TradeRecordBean>();

	@Override
	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		recordList = (ListView) findViewById(R.id.lv_rci_traderecord);
		addRechargeButton = (LinearLayout) findViewById(R.id.ll_rci_addrecharge);
		accountRechargeButton = (LinearLayout) findViewById(R.id.ll_rci_accountrecharge);
		cardBindingButton = (LinearLayout) findViewById(R.id.ll_rci_cardbinding);

		issuerText = (TextView) findViewById(R.id.tv_rci_cardissuers);
		balanceText = (TextView) findViewById(R.id.tv_rci_cardbalance);
	}

	@Override
	public void initData() {
		navBar.setTitle("卡片详情");
		// Bound to the empty cardList, so the record list shows nothing until a result arrives.
		tradeAdapter = new TradeRecordAdapter(this, cardList);
		recordList.setAdapter(tradeAdapter);
		// The reader opens as soon as the screen is created; its result comes back through
		// onActivityResult with request code 1.
		startActivityForResult(new Intent(this, ReadInfoActivity.class), 1);
	}

	@Override
	public void initListeners() {
		addRechargeButton.setOnClickListener(this);
		accountRechargeButton.setOnClickListener(this);
		cardBindingButton.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readcardinfo);
		findViews();
		initData();
		initListeners();
	}

	/**
	 * One row per TradeRecordBean: status 1 uses the base and money drawables, status 2 uses
	 * base02 and ka, and type, money and date are shown as text.
	 */
	class TradeRecordAdapter extends BaseAdapter {
		private Context context;
		private List<TradeRecordBean> tradeRecords;

		ImageView iconBgView, statusIconView;
		TextView typeText, moneyText, dateText;
		TradeRecordBean tradeRecord;

		public TradeRecordAdapter(Context context, List<TradeRecordBean> tradeRecords) {
			this.context = context;
			this.tradeRecords = tradeRecords;
		}

		/**
		 * Stores the given list object itself, not a copy, and redraws.
		 */
		public void updateData(Context context, List<TradeRecordBean> tradeRecords) {
			this.context = context;
			this.tradeRecords = tradeRecords;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Calls size() on the current list, so updateData must not be given null.
			return tradeRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return tradeRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.item_traderecord, null);
			}

			iconBgView = ViewHolder.get(view, R.id.iv_tr_iconbg);
			statusIconView = ViewHolder.get(view, R.id.iv_tr_icon_status);
			typeText = ViewHolder.get(view, R.id.tv_tr_status);
			moneyText = ViewHolder.get(view, R.id.tv_tr_money);
			dateText = ViewHolder.get(view, R.id.tv_tr_date);

			tradeRecord = tradeRecords.get(position);
			if (tradeRecord != null) {
				if (tradeRecord.status == 1) {
					iconBgView.setBackgroundResource(R.drawable.base);
					statusIconView.setBackgroundResource(R.drawable.money);
				} else if (tradeRecord.status == 2) {
					iconBgView.setBackgroundResource(R.drawable.base02);
					statusIconView.setBackgroundResource(R.drawable.ka);
				}
				typeText.setText(tradeRecord.type);
				moneyText.setText(tradeRecord.money);
				dateText.setText(tradeRecord.date);
			}
			return view;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				if (data != null) {

					issuerText.setText(data.getStringExtra("cardDesc"));
					// Example: a cardBalance of "12.50" shows as "12.50元".
					balanceText.setText(data.getStringExtra("cardBalance") + "元");
					
					// Unchecked cast of the serialized extra; its elements must be TradeRecordBean
					// for getView to work.
					cardList = (List<TradeRecordBean>) data.getSerializableExtra("cardList");
					tradeAdapter.updateData(this, cardList);
				}
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled read starts the reader again with the same request code, so the card
				// is asked for again.
				startActivityForResult(new Intent(this, ReadInfoActivity.class), 1);
			}
			break;
		}
		// The superclass sees every result, whether it was handled here or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// Each button opens its screen with no extras.
		switch (view.getId()) {
		// Card Recharge：卡充值
		case R.id.ll_rci_addrecharge:
			startActivity(new Intent(this, CardRechargeActivity.class));
			break;
		// Accounts Recharge：账户充值
		case R.id.ll_rci_accountrecharge:
			startActivity(new Intent(this, AccountsRechargeActivity.class));
			break;
		// Card Binding：绑卡
		case R.id.ll_rci_cardbinding:
			startActivity(new Intent(this, CardBindingActivity.class));
			break;
		}
	}

}
