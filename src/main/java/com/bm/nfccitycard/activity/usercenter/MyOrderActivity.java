/*
 * Lists the signed-in user's orders page by page in a pull-to-refresh list, and opens an order's
 * detail screen on tap. initData builds the adapter over the shared orders list, sets up the
 * paging state and asks for the first page. Each pull-up advances page.pageNo, and loadOrders then
 * appends that page's rows and takes the page total from the reply. Both request callbacks dismiss
 * the loading dialog and post refreshRunnable to end the pull indicator. onCreate must call
 * findViews before initData, because initData uses the views.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.RequestHelper;
import com.bm.corelibs.util.ToastUtil;
import com.bm.corelibs.util.ViewHolder;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.MyOrderBean;
import com.bm.nfccitycard.bean.OrderListBean;
import com.bm.nfccitycard.bean.Page;
import com.bm.nfccitycard.request.OrderService;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.util.ToolsUtil;
import com.bm.nfccitycard.view.NavigationBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MyOrderActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {

	private OrderService orderService;
	private PullToRefreshListView orderListView;
	private NavigationBar navBar;
	/**
	 * This list is shared by reference with OrderAdapter, so rows appended here appear once
	 * notifyDataSetChanged is called.
	 */
	private List<OrderListBean> orders = new ArrayList<>();
	private OrderAdapter adapter;
	/**
	 * pageNo is the page last requested; pageCount is the page total from the latest successful
	 * reply.
	 */
	private Page page;
	private Handler refreshHandler = new Handler();
	/**
	 * Ends the pull-to-refresh animation and redraws the rows. It is posted to a Handler, so it
	 * runs on a later pass of the main thread's message loop rather than inside the current
	 * callback.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			orderListView.onRefreshComplete();
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	// Pulling up loads the next page until the last one has been reached.
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Once the end is reached, pageNo stays past pageCount, so every further pull increments
		// it again and repeats the toast. For example, with pageCount 3, later pulls move pageNo
		// to 4 and then 5, and neither loads anything.
		page.pageNo++;
		if (page.pageNo > page.pageCount) {
			ToastUtil.show("已经到底了!", 2);
			refreshHandler.post(refreshRunnable);
		} else {
			loadOrders();
		}
	}

	@Override
	public void findViews() {
		orderListView = (PullToRefreshListView) findViewById(R.id.lv_myorder);
		navBar = (NavigationBar) findViewById(R.id.navbar);
	}

	@Override
	public void initData() {
		navBar.setTitle("我的订单");

		adapter = new OrderAdapter(this, orders);
		orderListView.setAdapter(adapter);
		// Only the pull-up gesture at the end of the list is enabled, so onPullUpToRefresh drives
		// all loading of further pages.
		orderListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		page = new Page(0, 10, 1);

		orderService = new OrderService();
		loadOrders();
	}

	private void loadOrders() {
		loadingDialog.show();
		try {
			// The request sends the current page number and size plus the stored user phone and
			// id. A JSONException thrown here is only printed.
			orderService.queryOrderList("1320", null, null, page.pageNo, page.pageSize,
					PersonalHelper.getInstance(this).getUserPhone(), 
					PersonalHelper.getInstance(this).getUserId(),
					new RequestHelper.ResponseCallback<BaseData>() {

						@Override
						public void onFailure(VolleyError error) {
							loadingDialog.dismiss();
							handler.post(refreshRunnable);
							// The page that failed is asked for again on the next pull.
							page.pageNo--;
						}

						@Override
						public void onSuccess(BaseData response) {
							loadingDialog.dismiss();
							handler.post(refreshRunnable);
							// txninfo holds a JSON string that is parsed into MyOrderBean. A
							// responsecode of "000000" is treated as success; any other code shows
							// responsedesc as a toast.
							MyOrderBean bean = GsonParseUtil.getInstance().parseToBean(response.txninfo,
									MyOrderBean.class);
							if (bean.responsecode.equals("000000")) {
								if (bean.ordlist != null) {
									// Rows are appended, not replaced, so the list grows page by
									// page. A null ordlist adds nothing and leaves pageCount
									// unchanged.
									orders.addAll(bean.ordlist);
									page.pageCount = bean.pagetotal;
									adapter.notifyDataSetChanged();
								}
							} else {
								showToast(bean.responsedesc);
							}
						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void initListeners() {
		orderListView.setOnRefreshListener(this);
		orderListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder);
		findViews();
		initData();
		initListeners();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OrderListBean order = (OrderListBean) parent.getAdapter().getItem(position);

		Intent intent = new Intent(this, OrderDetailActivity.class);
		intent.putExtra("orderNum", order.ordid);
		try {
			// Builds a readable time from two strings. In ordtxndate, characters 0-3 are the year,
			// 4-5 the month and 6-7 the day; ordtxntime is read as hour, minute and second in
			// pairs. If either string is null or too short, the exception is swallowed and no
			// "time" extra is added.
			intent.putExtra("time", order.ordtxndate.subSequence(0, 4) + "年" + order.ordtxndate.substring(4, 6) + "月"
					+ order.ordtxndate.substring(6, 8) + "日" + order.ordtxntime.subSequence(0, 2) + "时"
					+ order.ordtxntime.substring(2, 4) + "分" + order.ordtxntime.substring(4, 6) + "秒");
		} catch (Exception e) {

		}
		intent.putExtra("orderState", order.ordstate);
		intent.putExtra("cardno", order.cardno);
		// txnamt must hold a numeric string, because Double.parseDouble throws otherwise.
		intent.putExtra("money", ToolsUtil.convertPennyToYuan(Double.parseDouble(order.txnamt)));
		startActivity(intent);
	}

	/**
	 * Adapter over the activity's orders list; it reads rows but never changes the list.
	 */
	class OrderAdapter extends BaseAdapter {

		private List<OrderListBean> orders;
		private Context context;

		public OrderAdapter(Context context, List<OrderListBean> orders) {
			this.context = context;
			this.orders = orders;
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is handed in; otherwise the recycled
			// row's views are filled again below.
			if (null == convertView) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_lv_myorder, null);
			}

			OrderListBean order = orders.get(position);

			TextView orderNumView = ViewHolder.get(convertView, R.id.tv_myorder_num);
			TextView statusView = ViewHolder.get(convertView, R.id.tv_myorder_status);
			TextView dateView = ViewHolder.get(convertView, R.id.tv_myorder_date);
			TextView priceView = ViewHolder.get(convertView, R.id.tv_myorder_price);
			LinearLayout continueLayout = ViewHolder.get(convertView, R.id.ll_myorder_continue);
			Button continueButton = ViewHolder.get(convertView, R.id.btn_myorder_continue);

			if (null != order) {
				orderNumView.setText("订单号:" + order.ordid);
				try {
					// Uses the same date and time layout as onItemClick, with a label in front. A
					// null or short string leaves the date text as it was.
					dateView.setText("交易时间" + order.ordtxndate.subSequence(0, 4) + "年" + order.ordtxndate.substring(4, 6)
							+ "月" + order.ordtxndate.substring(6, 8) + "日" + order.ordtxntime.subSequence(0, 2) + "时"
							+ order.ordtxntime.substring(2, 4) + "分" + order.ordtxntime.substring(4, 6) + "秒");
				} catch (Exception e) {

				}
				priceView.setText(ToolsUtil.convertPennyToYuan(Double.parseDouble(order.txnamt)) + "元");
				// Maps ordstate to a label: 0 unpaid, 1 paid and awaiting recharge, 5 recharge
				// succeeded, 8 refund requested, 9 refunded. States 2, 3, 4, 6 and 7 all show
				// recharge failed, and any other value sets no text.
				switch (order.ordstate) {
				case 0:
					statusView.setText("未支付");
					break;
				case 1:
					statusView.setText("已支付，待充值");
					break;
				case 2:
					statusView.setText("充值失败");
					break;
				case 3:
					statusView.setText("充值失败");
					break;
				case 4:
					statusView.setText("充值失败");
					break;
				case 5:
					statusView.setText("充值成功");
					break;
				case 6:
					statusView.setText("充值失败");
					break;
				case 7:
					statusView.setText("充值失败");
					break;
				case 8:
					statusView.setText("退款申请");
					break;
				case 9:
					statusView.setText("退款成功");
					break;

				default:
					break;
				}
			}

			return convertView;
		}

	}
}
