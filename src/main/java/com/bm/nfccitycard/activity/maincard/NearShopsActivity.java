/*
 * Lists nearby merchants page by page from NearShopsApi and lets the user narrow them by distance,
 * by a two-level business and category choice, by the sort button or by a search keyword. Each of
 * these choices clears shops, sets page.pageNo to 0, redraws and calls loadShops. A pull up from
 * the list end raises pageNo and loads the next page, which onResponse appends to shops.
 * searchKeyword, filterCondition, filterType and page are shared state sent together on every
 * request, so a choice carries into later pages. Tapping a row opens NearShopsDetailActivity for
 * that merchant.
 */
package com.bm.nfccitycard.activity.maincard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.HttpRequest;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.corelibs.util.ToastUtil;
import com.bm.corelibs.util.ViewHolder;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.adapter.FilterListAdapter;
import com.bm.nfccitycard.adapter.SubFilterAdapter;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.MchntListBean;
import com.bm.nfccitycard.bean.NearByShopBean;
import com.bm.nfccitycard.bean.Page;
import com.bm.nfccitycard.request.NearShopsApi;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.NavigationBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 附近商户
 */
public class NearShopsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		PopupWindow.OnDismissListener, PullToRefreshBase.OnRefreshListener2<ListView> {

	private PullToRefreshListView listView;
	private LinearLayout categoryButton, priceButton, distanceButton;
	private NavigationBar navBar;

	/**
	 * The adapter is built on this same list object, so clear and addAll here show on screen after
	 * notifyDataSetChanged. Rows from later pages are added after the rows already there.
	 */
	private List<MchntListBean> shops = new ArrayList<MchntListBean>();
	private ShopListAdapter shopAdapter;

	private FilterListAdapter filterAdapter;
	private ListView filterList;

	// 第二个筛选
	private SubFilterAdapter subFilterAdapter;
	private ListView subFilterList;

	// 筛选状态：1 ll_all，2 ll_location，3 ll_price
	private int filterType = 1;
	private int filterPosition = 0;
	// 搜索条件
	private String searchKeyword;
	// 筛选条件
	private String filterCondition;

	// 选中的一级筛选条件
	private String selectedFilter;

	/**
	 * pageNo is the last page asked for and pageCount the total the server reported in pagetotal;
	 * onPullUpToRefresh compares the two to stop paging.
	 */
	private Page page;

	// 附近商户API
	private NearShopsApi shopApi;

	/**
	 * refreshDone is posted through this handler from both request callbacks and from the
	 * past-the-end case, so the pull spinner is ended in each of them.
	 */
	private Handler refreshHandler = new Handler();
	// 无数据时
	private Runnable refreshDone = new Runnable() {
		@Override
		public void run() {
			listView.onRefreshComplete();
			shopAdapter.notifyDataSetChanged();
		}
	};

	// 获取屏幕宽高
	private int displayWidth;
	private int displayHeight;

	/**
	 * Requests page.pageNo with the current keyword, filterCondition and filterType, the user's
	 * phone, the fixed value "1500" and the app's longitude and latitude as strings. The result is
	 * added to the end of shops, so callers that want a fresh list must clear shops and reset
	 * pageNo first, as every filter handler here does. The loading dialog is shown first and
	 * dismissed in both callbacks.
	 */
	private void loadShops() {
		try {
			loadingDialog.show();
			shopApi.getNearShops(searchKeyword, filterCondition, "1500", PersonalHelper.getInstance(this).getUserPhone(),
					page.pageNo, page.pageSize, filterType, HRBCSTApplication.getInstance().getLongitude() + "", HRBCSTApplication.getInstance().getLatitude()
							+ "",
                new HttpRequest.ResponseListener<BaseData>() {
                    @Override
                    public void onError(VolleyError error) {
                        // On a network error the dialog is closed and the pull-up spinner ended,
                        // and the list keeps the rows it already has. The page that failed is
                        // asked for again on the next pull.
                        loadingDialog.dismiss();
                        refreshHandler.post(refreshDone);
                        page.pageNo--;
                    }

                    @Override
                    public void onResponse(BaseData data) {
                        loadingDialog.dismiss();
                        refreshHandler.post(refreshDone);
                        // The reply's txninfo string is parsed into a NearByShopBean; "000000" in
                        // responsecode marks success, and any other code shows responsedesc as a
                        // toast and leaves the list as it was.
                        NearByShopBean nearByShopBean = GsonParseUtil.getInstance().parseToBean(data.txninfo,
                                NearByShopBean.class);
                        if (nearByShopBean.responsecode.equals("000000")) {
                            if (nearByShopBean.mchntlist != null) {
                                shops.addAll(nearByShopBean.mchntlist);
                                // pageCount is only updated when a merchant list comes back; for
                                // example, pagetotal "4" lets pulls load pages until pageNo
                                // reaches 5, which is then refused.
                                page.pageCount = Integer.parseInt(nearByShopBean.pagetotal);
                                shopAdapter.notifyDataSetChanged();
                            }
                        } else {
                            showToast(nearByShopBean.responsedesc);
                        }
                    }
                });
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 一级筛选
	 */
	String[] businessLabels = { "全部", "消费", "充值", "消费充值", "售卡", "挂失" };

	/**
	 * Builds a new list each time, so changes to the returned list never reach businessLabels.
	 */
	private List<String> getBusinessLabels() {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < businessLabels.length; i++) {
			result.add(businessLabels[i]);
		}
		return result;
	}

	/**
	 * Stores the display size in pixels; showFilterPopup uses it to make each popup as wide and
	 * high as the screen, so initData calls this before any popup can open.
	 */
	private void initScreenSize() {
		// 创建一个显示设备信息的对象
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		displayHeight = dm.heightPixels;
		displayWidth = dm.widthPixels;
		Log.v("屏幕宽高", "宽度" + displayWidth + "高度" + displayHeight);
	}

	// 距离
	private List<String> getDistanceLabels() {
		// Builds the distance choices "全部", "500m", "1000m", "3000m" and "5000m"; writing each as
		// a number followed by "m" lets the distance click handler recover the number by splitting
		// on "m".
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			switch (i) {
			case 0:
				result.add("全部");
				break;
			case 1:
				result.add("500"+"m");
				break;
			case 2:
				result.add("1000"+"m");
				break;
			case 3:
				result.add("3000"+"m");
				break;
			case 4:
				result.add("5000"+"m");
				break;
			}
		}
		return result;
	}

	// 二级筛选：商铺类型
	private ArrayList<String> getCategoryLabels() {
		// The five category names shown in the second list when the first-level choice is at
		// position 1 or 3.
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			switch (i) {
			case 0:
				result.add("小吃");
				break;
			case 1:
				result.add("美食");
				break;
			case 2:
				result.add("生活服务");
				break;
			case 3:
				result.add("酒店");
				break;
			case 4:
				result.add("休闲娱乐");
				break;
			}
		}
		return result;
	}

	/**
	 * One row per businessLabels entry; rows 1 and 3 hold the same five names getCategoryLabels
	 * returns, and the other rows are null.
	 */
	String[][] categoryItems = { null, { "小吃", "美食", "生活服务", "酒店", "休闲娱乐" }, null,
			{ "小吃", "美食", "生活服务", "酒店", "休闲娱乐" }, null, null };

	private ArrayList<String> selectedLabels;
	{
		selectedLabels = new ArrayList<String>();
	}

	private ArrayList<ArrayList<String>> categoryLists;
	{
		categoryLists = new ArrayList<ArrayList<String>>();
	}

	/**
	 * Labels of the second list; a first-level tap at position 1 or 3 replaces this field with a
	 * new list, which reaches subFilterAdapter through setData rather than through the reference
	 * the adapter was built with.
	 */
	private List<String> subFilterLabels;
	{
		subFilterLabels = new ArrayList<String>();
	}

	// 设置窗口透明
	public void setWindowAlpha(float alpha) {
		// Changes the alpha of the whole activity window; onDismiss passes 1.0 to restore full
		// opacity when a popup closes.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = alpha;
		getWindow().setAttributes(lp);
	}

	/**
	 * Builds a new PopupWindow on each call: showType 1 gives one list of distance labels, and
	 * showType 2 gives a business list beside a category list. The popup is screen-sized,
	 * focusable, closes on an outside touch, has a transparent background and drops down below
	 * parentView. onClick only passes 1 or 2.
	 */
	public void showFilterPopup(View parentView, int showType) {

		View view = null;
		PopupWindow popupWindow = new PopupWindow(this);
		// 普通单列对话框
		switch (showType) {
		// 附近商户:距离筛选，弹出的1个LIstView
		case 1:
			view = LayoutInflater.from(this).inflate(R.layout.item_common, null);
			filterList = (ListView) view.findViewById(R.id.lv_common_style1);
			filterAdapter = new FilterListAdapter(this, getDistanceLabels());
			filterList.setAdapter(filterAdapter);

			filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String result = (String) (parent.getAdapter().getItem(position));
					popupWindow.dismiss();

					// Start over from an empty list before loading with the new distance.
					shops.clear();
					page.pageNo = 0;
					shopAdapter.notifyDataSetChanged();

					// Example: "1000m".split("m")[0] gives "1000"; "全部" has no "m", so it is then
					// set to null to drop the distance filter.
					filterCondition = result.split("m")[0];
					if (result.equals("全部")) {
						filterCondition = null;
					}

					loadShops();
				}
			});

			break;
		// 附近商户:分类筛选，弹出的2个ListView
		case 2:
			view = LayoutInflater.from(this).inflate(R.layout.windows_popupwindow, null);
			filterList = (ListView) view.findViewById(R.id.lv1);
			subFilterList = (ListView) view.findViewById(R.id.lv2);

			filterAdapter = new FilterListAdapter(this, getBusinessLabels());
			filterList.setAdapter(filterAdapter);
			subFilterAdapter = new SubFilterAdapter(this, subFilterLabels, 0);
			subFilterList.setAdapter(subFilterAdapter);

			filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

					// Kept in a field because the second-level listener below reads it later to
					// build the combined condition.
					selectedFilter = (String) arg0.getAdapter().getItem(position);

					// 一级列表弹出的是FilterListAdapter
					if (arg0.getAdapter() instanceof FilterListAdapter) {

						// Only filterType 2 is handled, which onClick sets before opening this
						// popup with showType 2.
						switch (filterType) {
						// 附近商户:只有上面是搜索区域的筛选条件时，才会显示二级筛选条件
						case 2:

							// 分类
							if (position == 1 || position == 3) {
								subFilterLabels.clear();
								subFilterLabels = getCategoryLabels();
							} else {
								// No second level: the first-level choice loads at once, "全部"
								// without a business filter.
								subFilterLabels.clear();
								shops.clear();
								page.pageNo = 0;
								shopAdapter.notifyDataSetChanged();
								filterCondition = position == 0 ? null : selectedFilter;
								loadShops();
								popupWindow.dismiss();
							}

							// Redraws the second list with the current labels; after the else
							// branch those labels are empty.
							subFilterAdapter.setData(NearShopsActivity.this, subFilterLabels, position);
							break;
						}

						// The listener is set again on every first-level tap and reads
						// selectedFilter only when a category is tapped, so it uses the latest
						// first-level choice.
						subFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								String result = (String) (parent.getAdapter().getItem(position));

								shops.clear();
								page.pageNo = 0;
								shopAdapter.notifyDataSetChanged();

								// Example: "消费" followed by "美食" gives "消费|美食".
								filterCondition = selectedFilter + "|" + result;
								loadShops();

								popupWindow.dismiss();
							}
						});
					}
				}
			});
			break;
		}
		// 窗口与背景关闭时的监听
		popupWindow.setOnDismissListener(this);
		// 设置宽度和高度
		popupWindow.setWidth(displayWidth);
		popupWindow.setHeight(displayHeight);
		popupWindow.setContentView(view);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));

		// Anchored below the view onClick passes in, ll_layout.
		popupWindow.showAsDropDown(parentView);
	}

	/**
	 * 适配器
	 */
	class ShopListAdapter extends BaseAdapter {

		private Context context;
		private List<MchntListBean> shopList;

		TextView titleText, addressText, locText, telText, label, label02, label03, label04;
		MchntListBean shop;

		public ShopListAdapter(Context context, List<MchntListBean> shopList) {
			this.context = context;
			this.shopList = shopList;
		}

		@Override
		public int getCount() {
			return shopList.size();
		}

		@Override
		public Object getItem(int position) {
			return shopList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// A new row is inflated only when the list has no recycled view to reuse.
				view = LayoutInflater.from(context).inflate(R.layout.item_lv_nearshops, null);
			}

			titleText = ViewHolder.get(view, R.id.tv_nearshops_title);
			locText = ViewHolder.get(view, R.id.tv_nearshops_loc);
			addressText = ViewHolder.get(view, R.id.tv_nearshops_address);
			telText = ViewHolder.get(view, R.id.tv_nearshops_tel);
			label = ViewHolder.get(view, R.id.tv_nearshops_label);
			label02 = ViewHolder.get(view, R.id.tv_nearshops_label02);
			label03 = ViewHolder.get(view, R.id.tv_nearshops_label03);
			label04 = ViewHolder.get(view, R.id.tv_nearshops_label04);

			shop = shopList.get(position);
			if (shop != null) {
				titleText.setText(shop.mchntname);
				locText.setText(shop.distance);
				addressText.setText(shop.address);
				telText.setText(shop.mobile);
			}
			return view;
		}

	}

	/**
	 * Left empty: initData sets PULL_FROM_END, so only the pull-up gesture is enabled.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	/**
	 * Increments pageNo and loads that page. Once pageNo passes pageCount, a toast says the end is
	 * reached and refreshDone is posted instead.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		page.pageNo++;
		// Example: with pageCount 3, a pull that raises pageNo from 3 to 4 shows the toast instead
		// of loading.
		if (page.pageNo > page.pageCount) { // 当前页码大于总页数时
			ToastUtil.show("已经到底了!", 2);
			refreshHandler.post(refreshDone);
		} else {
			loadShops();
		}
	}

	@Override
	public void onDismiss() {
		// Restores full window opacity whenever a filter popup closes, whether by a choice or by
		// an outside touch.
		setWindowAlpha(1.0f);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Sends the tapped merchant under the key "data", which NearShopsDetailActivity reads back
		// with getSerializableExtra.
		Intent intent = new Intent(this, NearShopsDetailActivity.class);
		intent.putExtra("data", (MchntListBean) parent.getAdapter().getItem(position));
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		// ll_all and ll_location clear filterCondition and open a popup, and the list reloads only
		// once a choice is made there; ll_price reloads at once with filterType 3; the search icon
		// reloads with the navigation bar's text as the keyword.
		switch (view.getId()) {
		// 1.区域
		case R.id.ll_all:
			filterType = 1;
			filterCondition = null;
			showFilterPopup(findViewById(R.id.ll_layout), 1);
			break;
		// 2.分类
		case R.id.ll_location:
			filterType = 2;
			filterCondition = null;
			showFilterPopup(findViewById(R.id.ll_layout), 2);
			break;
		// 3.排序
		case R.id.ll_price:
			filterType = 3;
			filterCondition = null;
			shops.clear();
			page.pageNo = 0;
			shopAdapter.notifyDataSetChanged();

			loadShops();
			break;

		// 右侧搜索
		case R.id.iv_nav_search:
			// Only null is checked, so empty search text still resets and reloads the list.
			if (navBar.getSearchText() != null) {
				searchKeyword = navBar.getSearchText();
				shops.clear();
				page.pageNo = 0;
				shopAdapter.notifyDataSetChanged();
				loadShops();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearshops);

		// findViews must come first because initData and initListeners use the views it binds.
		findViews();
		initData();
		initListeners();
	}

	@Override
	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		listView = (PullToRefreshListView) findViewById(R.id.lv_nearshops_record);
		distanceButton = (LinearLayout) findViewById(R.id.ll_all); // 距离
		categoryButton = (LinearLayout) findViewById(R.id.ll_location);
		priceButton = (LinearLayout) findViewById(R.id.ll_price);
	}

	@Override
	public void initData() {
		initScreenSize();

		// Only pulling up from the end is enabled, and that gesture drives paging.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		shopAdapter = new ShopListAdapter(this, shops);
		listView.setAdapter(shopAdapter);
		// page and shopApi must exist before the first loadShops call below, which reads both.
		page = new Page(0, 10, 1);
		shopApi = new NearShopsApi();
		loadShops();
	}

	@Override
	public void initListeners() {
		// onClick handles the search icon, iv_nav_search, for this listener.
		navBar.setSearchListener(this);

		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);

		distanceButton.setOnClickListener(this);
		categoryButton.setOnClickListener(this);
		priceButton.setOnClickListener(this);
	}

}
