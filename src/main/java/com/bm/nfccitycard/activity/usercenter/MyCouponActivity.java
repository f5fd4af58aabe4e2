/*
 * Lists the user's coupons under two tabs, usable and history, and returns the amount of a tapped
 * coupon to the caller. filterType holds the chosen tab and is sent as validflag. loadCoupons
 * sends a PersonBizCouponQuery request through ServerRequester, with paging from pageInfo and the
 * user's phone as voucherno. The callback from createCallback parses txninfo into MapData and
 * appends couponlist to the coupons list, which CouponAdapter holds by reference, so
 * notifyDataSetChanged is enough to redraw the rows. A tab click clears that shared list before
 * reloading, and tapping a row finishes with RESULT_OK.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.RequestHelper;
import com.bm.corelibs.util.ViewHolder;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.MapData;
import com.bm.nfccitycard.bean.MyCouponBean;
import com.bm.nfccitycard.bean.Page;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.NavigationBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class MyCouponActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private NavigationBar navBar;
	private ListView couponList;
	private LinearLayout isuseTab;
	private TextView isuseText;
	private View isuseIndicator;
	private LinearLayout historyTab;
	private TextView historyText;
	private View historyIndicator;
	/**
	 * 0 selects the usable tab and 1 the history tab, and the same number goes to the server as
	 * validflag.
	 */
	private int filterType = 0;
	private ServerRequester requester;
	/**
	 * Page number 1 and 15 records per page are sent as pageseq and pagerecnum; pageNo never
	 * changes in this class, so every request asks for the first page.
	 */
	private Page pageInfo = new Page(1, 15, 0);
	private CouponAdapter adapter;
	/**
	 * The same list object is given to CouponAdapter, so the callback's appends and the tab
	 * clicks' clears both show up in the list view.
	 */
	private List<MyCouponBean> coupons = new ArrayList<MyCouponBean>();

	/**
	 * 根据优惠卷的类型改变显示的内容
	 * 
	 * @param type
	 */
	private void updateTabs(int type) {
		// Any type other than 0 or 1 leaves both tabs styled as they were.
		if (type == 0) {
			isuseText.setTextColor(getResources().getColor(R.color.main));
			historyText.setTextColor(getResources().getColor(
					R.color.main_hint_text));
			isuseIndicator.setVisibility(View.VISIBLE);
			historyIndicator.setVisibility(View.GONE);
		} else if (type == 1) {
			isuseText.setTextColor(getResources().getColor(
					R.color.main_hint_text));
			historyText.setTextColor(getResources().getColor(R.color.main));
			isuseIndicator.setVisibility(View.GONE);
			historyIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 返回回调事件
	 * 
	 * @return
	 */
	private RequestHelper.ResponseCallback<BaseData> createCallback() {
		return new RequestHelper.ResponseCallback<BaseData>() {

			@Override
			public void onFailure(VolleyError error) {
				// On failure only the dialog closes, and the list keeps what it held, which is
				// nothing right after a tab switch.
				loadingDialog.dismiss();
			}

			@Override
			public void onSuccess(BaseData response) {
				loadingDialog.dismiss();
				MapData info = GsonParseUtil.getInstance().parseToBean(
						response.txninfo, MapData.class);
				// Any response code other than "000000" shows responsedesc as a toast and adds no
				// rows.
				if (info.responsecode.equals("000000")) {
					if (info.couponlist != null) {
						// Rows are appended, not replaced, so removing old rows is left to the tab
						// click that comes before each reload.
						coupons.addAll(info.couponlist);
						adapter.notifyDataSetChanged();
					}
				} else {
					showToast(info.responsedesc);
				}
			}
		};
	}

	public void loadCoupons(int validflag) {
		loadingDialog.show();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("txncode", "PersonBizCouponQuery");
		// The tab number is turned into a string by concatenation, for example 1 becomes "1".
		params.put("validflag", validflag + "");
		params.put("pageseq", pageInfo.pageNo + "");
		params.put("pagerecnum", pageInfo.pageSize + "");
		params.put("voucherno", PersonalHelper.getInstance(context)
				.getUserPhone());
		try {
			requester.sendRequest(params, true, createCallback());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		couponList = (ListView) findViewById(R.id.lv_coupon_record);
		isuseTab = (LinearLayout) findViewById(R.id.ll_coupon_isuse);
		isuseText = (TextView) findViewById(R.id.tv_coupon_isuse);
		isuseIndicator = findViewById(R.id.v_coupon_isuse);
		historyTab = (LinearLayout) findViewById(R.id.ll_coupon_history);
		historyText = (TextView) findViewById(R.id.tv_coupon_history);
		historyIndicator = findViewById(R.id.v_coupon_history);
	}

	public void initData() {
		navBar.setTitle("优惠卷");
		requester = new ServerRequester(context);
		loadCoupons(filterType);
		adapter = new CouponAdapter(this, coupons);
		couponList.setAdapter(adapter);
		couponList.setOnItemClickListener(this);
	}

	public void initListeners() {
		isuseTab.setOnClickListener(this);
		historyTab.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_coupon_isuse:
			// Clearing before the reload keeps the previous tab's coupons from mixing with the new
			// results; clicking the tab that is already active also clears and reloads it.
			coupons.clear();
			filterType = 0;
			break;
		case R.id.ll_coupon_history:
			coupons.clear();
			filterType = 1;
			break;
		}
		// The tabs are restyled at once, before the reply arrives.
		updateTabs(filterType);
		loadCoupons(filterType);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycoupon);
		findViews();
		initData();
		initListeners();
	}

	/**
	 * Holds the activity's list by reference and makes no copy, so it always reflects the current
	 * contents of coupons.
	 */
	class CouponAdapter extends BaseAdapter {
		private Context context;
		private List<MyCouponBean> coupons;

		public CouponAdapter(Context context, List<MyCouponBean> coupons) {
			this.context = context;
			this.coupons = coupons;
		}

		@Override
		public int getCount() {
			return coupons.size();
		}

		@Override
		public Object getItem(int position) {
			return coupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when no recycled view is passed in; otherwise the old
			// row's child views are found again and overwritten.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_lv_coupon, null);
			}

			RelativeLayout status = ViewHolder.get(convertView,
					R.id.rl_coupon_status);
			TextView category = ViewHolder.get(convertView,
					R.id.tv_coupon_category);
			TextView condition = ViewHolder.get(convertView,
					R.id.tv_coupon_condition);
			TextView type = ViewHolder.get(convertView,
					R.id.tv_coupon_type);
			TextView datetime = ViewHolder.get(convertView,
					R.id.tv_coupon_datetime);
			TextView price = ViewHolder.get(convertView,
					R.id.tv_coupon_price);

			MyCouponBean coupon = coupons.get(position);
			if (coupon != null) {
				// 1 (valid), 9 (used up) and 5 (expired), MyCouponBean's codes, pick the usable,
				// used and overdue backgrounds. Any other value sets nothing, so a reused row keeps
				// its old background.
				if (coupon.couponstatus == 1) {
					status.setBackgroundResource(R.drawable.coupon_isuse);
				} else if (coupon.couponstatus == 9) {
					status.setBackgroundResource(R.drawable.coupon_used);
				} else if (coupon.couponstatus == 5) {
					status.setBackgroundResource(R.drawable.coupon_overdue);
				}
				category.setText(coupon.couponname);
				type.setText(coupon.supporttxntype);
				condition.setText(coupon.supporttxntypelimitamt);
				// Shows the validity period as the start and end values joined by a tilde.
				datetime.setText(coupon.startvaliddate + "~"
						+ coupon.endvaliddate);
				price.setText(coupon.couponamt);
			}

			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the coupon amount goes back to the caller, under "couponamt".
		MyCouponBean coupon = (MyCouponBean) parent.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.putExtra("couponamt", coupon.couponamt);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
