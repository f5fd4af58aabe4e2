/*
 * Lists nearby shops page by page, and every query starts by starting the location client. The
 * location listener registered in initListeners sends queryShops the current page, sort type,
 * filter and search text, then stops the client, so each start gives one request. Results are
 * appended to shopList, which the adapter shows. Refresh, search and switching sort clear the list
 * and reset pageIndex to 0, while load-more increments it. A popup offers distance or
 * business-type options, and picking one sets orderParam and starts the location again. The flags
 * isRefreshing, isLoadingMore and isFirstLoad decide whether a response creates the adapter or
 * only refreshes it and ends the pull animations.
 */
package com.bm.nfccitycard.activity1;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.corelibs.utils.DensityUtils;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.adapter.ShopAdapter;
import com.bm.nfccitycard.adapter.OptionAdapter;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.ShopBean;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.Shop;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.ldd.pullview.AbPullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ShopListActivity extends BaseActivity implements View.OnClickListener,AbPullToRefreshView.OnHeaderRefreshListener,AbPullToRefreshView.OnFooterLoadListener {
	
	private EditText searchEdit = null;
	
	private ImageView searchButton = null;
	
	private LinearLayout sortLayout1 = null;
	
	private LinearLayout sortLayout2 = null;
	
	private LinearLayout sortLayout3 = null;
	
	private String sortType = "3"; // 1按距离筛选,2按业务类型筛选,3不筛选
	
	/**
	 * A null value sends no orderparam. Under sort type 1 it holds the distance digits, such as
	 * "500", and under sort type 2 it holds the business-type label.
	 */
	private String orderParam = null;
	
	private AbPullToRefreshView pullView = null;
	
	/**
	 * Zero-based page number, sent as pageseq. It is read when a location arrives, so it must be
	 * set before locationClient.start().
	 */
	int pageIndex =  0;
	/**
	 * Also used as the full-page threshold: a response with fewer than 20 shops turns load-more
	 * off.
	 */
	int pageSize = 20;
	
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	/**
	 * Stays true until the first successful response. That response creates the adapter; later
	 * ones only notify it.
	 */
	private boolean isFirstLoad = true;
	
	private ListView listView = null;
	
	/**
	 * Cleared and refilled in place rather than replaced, because the adapter keeps this same list
	 * object.
	 */
	private List<Shop> shopList = null;
	
	private ShopAdapter shopAdapter = null;
	
	private TextView emptyView = null;
	
	private ServerRequester shopQueryService = null;
	
	public LocationClient locationClient = null;

	private PopupWindow optionPopup = null;

	private View optionView = null;

	private ListView optionListView = null;

	private ImageView optionArrow = null;

	private OptionAdapter optionAdapter = null;

	/**
	 * A distance choice is cut at the first "m", so "1000m" becomes "1000". "全部" has no "m" and is
	 * turned into null instead.
	 */
	private String[] distanceOptions = new String [] {"全部", "500m", "1000m", "3000m", "5000m"};
	private String[] sortOptions = new String [] {"全部", "充值", "消费", "售卡", "挂失"};

	private List<String> optionList = null;

	/**
	 * The longitude and latitude parameters shadow nothing, but pageIndex and pageSize shadow the
	 * fields, so the callbacks below see the values passed in for this request.
	 */
	private void queryShops(int pageIndex, int pageSize, Double longitude, Double latitude) {
		loadingDialog.show();
		
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("txncode", "PersonBizMchntQueryNearby");
		map.put("pageseq", "" + pageIndex);
		map.put("pagerecnum", "" + pageSize);
		map.put("orderby", sortType);
		// The Double values are turned into strings by concatenation, giving for example "121.47".
		map.put("longitude", "" + longitude);
		map.put("latitude", "" + latitude);
		
		if(!TextUtils.isEmpty(orderParam)) {
			map.put("orderparam", orderParam);
		}
		
		// The shop name filter is sent only when the search box has text.
		if(!TextUtils.isEmpty(searchEdit.getText().toString())) {
			map.put("merchntname", searchEdit.getText().toString());
		}
		
		try {
			shopQueryService.sendRequest(map, true, new RequestCallback<BaseData>() {

				@Override
				public void onError(VolleyError error) {
					loadingDialog.dismiss();
					// Any request error closes the screen after the toast.
					locationClient.stop();
					
					showToast("服务器连接超时，请稍后再试");
					finish();
				}

				@Override
				public void onSuccess(BaseData data) {
					loadingDialog.dismiss();
					locationClient.stop();
					
					System.out.println("===商铺列表======="+data.txninfo);
					
					ShopBean shopBean = GsonParseUtil.getInstance().parseToBean(data.txninfo, ShopBean.class);
					
					// "000000" means success; any other code only shows responsedesc, and the list
					// stays as it is.
					if(shopBean.responsecode.equals("000000")) {
						
						if(shopBean.mchntlist.size() > 0) {
							pullView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
							
							shopList.addAll(shopBean.mchntlist);
						}else {
							// This pageIndex is the method parameter, so an empty first page hides
							// the list and shows emptyView. An empty later page changes nothing
							// here.
							if(pageIndex==0){//第一页的数据没有，要隐藏Pullto，显示emptyView
								pullView.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							}
						}
						
						// Example: a page of 12 with a page size of 20 turns load-more off.
						// Exactly 20 keeps it on, even if the next page turns out to be empty.
						if(shopBean.mchntlist.size() < pageSize) {
							pullView.setLoadMoreEnable(false);
						}else {
							pullView.setLoadMoreEnable(true);
						}
						
						// The refresh and load-more finish calls happen only on later responses,
						// because the first one only sets up the adapter.
						if(isFirstLoad) {
							shopAdapter = new ShopAdapter(context, shopList);
							listView.setAdapter(shopAdapter);
							
							isFirstLoad = false;
							
						}else {
							shopAdapter.notifyDataSetChanged();
							
							if(isRefreshing) {
								pullView.onHeaderRefreshFinish();
								isRefreshing = false;
							}
							
							if(isLoadingMore) {
								pullView.onFooterLoadFinish();
								isLoadingMore = false;
							}
						}
					}else {
						showToast(shopBean.responsedesc);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for high-accuracy bd09ll coordinates every 30000 ms with GPS allowed. The listener
	 * stops the client after its first fix, so the repeat interval does not cause repeated
	 * queries.
	 */
	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setScanSpan(30000);
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);
		
		locationClient.setLocOption(option);
	}
	
	/**
	 * The popup fills the screen and is focusable. A background drawable is set because on older
	 * Android versions a PopupWindow needs one to close on a touch outside it or on back.
	 */
	private void initOptionPopup() {
		optionView = LayoutInflater.from(context).inflate(R.layout.ac_shop_option_list, null);
		optionPopup = new PopupWindow(optionView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		optionPopup.setBackgroundDrawable(new BitmapDrawable());
		
		optionListView = (ListView) optionView.findViewById(R.id.lv_shop_option_list);
		optionArrow = (ImageView) optionView.findViewById(R.id.iv_shop_option);
		
		optionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				
			}
		});
		
		optionList = new ArrayList<String>();
		// Distance options are the starting content; showOptions refills the list each time it
		// opens.
		fillDistanceOptions();
		
		optionAdapter = new OptionAdapter(context, optionList);
		optionListView.setAdapter(optionAdapter);
		
		optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same item is read differently by sortType. Under sort type 3 orderParam
				// stays null, as onClick already cleared it.
				String sort = (String) parent.getAdapter().getItem(position);
				if("1".equals(sortType)) {
					orderParam = sort.split("m")[0];
					if(sort.equals("全部")) {
						orderParam = null;
					}
				}else if("2".equals(sortType)) {
					orderParam = sort;
					if(sort.equals("全部")) {
						orderParam = null;
					}
				}
				
				optionPopup.dismiss();
				
				// Starting the location runs a new query with the chosen filter from page 0, since
				// onClick already cleared the list.
				locationClient.start();
			}
		});
	}

	private void fillDistanceOptions() {
		optionList.clear();

		for(int i=0;i<distanceOptions.length;i++) {
			optionList.add(distanceOptions[i]);
		}
	}

	private void fillSortOptions() {
		optionList.clear();

		for(int i=0;i<sortOptions.length;i++) {
			optionList.add(sortOptions[i]);
		}
	}
	
	/**
	 * Type 1 shows the distance list under the first sort bar, with the distance background and 10
	 * dp of top padding. Any other type shows the business-type list under the second bar, with a
	 * white background and the arrow shown.
	 */
	public void showOptions(int type) {
		if(1 == type) {
			fillDistanceOptions();
			
			optionListView.setBackgroundResource(R.drawable.nearshop_distance);
			optionArrow.setVisibility(View.GONE);
			optionListView.setPadding(0, DensityUtils.dip2px(context, 10.0F), 0, 0);
			
			optionPopup.showAsDropDown(sortLayout1);
		}else {
			fillSortOptions();
			
			optionListView.setBackgroundResource(android.R.color.white);
			optionArrow.setVisibility(View.VISIBLE);
			optionListView.setPadding(0, 0, 0, 0);
			
			optionPopup.showAsDropDown(sortLayout2);
		}

		// Needed because both fill methods change optionList in place, and the adapter holds that
		// same list.
		optionAdapter.notifyDataSetChanged();
	}
	
	// 下拉刷新
	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		
		// The header is finished at once below; setting the flag makes the next successful
		// response finish it again.
		isRefreshing = true;
		
		pageIndex = 0;
		shopList.clear();
		if (shopAdapter != null) shopAdapter.notifyDataSetChanged();
		
		pullView.onHeaderRefreshFinish();
		
		locationClient.start();
	}

	// 上拉加载更多
	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		
		isLoadingMore = true;
		
		// The next page number is set before starting the location, because the listener reads the
		// field when the location arrives.
		pageIndex++;
		
		pullView.onFooterLoadFinish();
		
		locationClient.start();
	}
	
	public void findViews() {
		searchEdit = (EditText) findViewById(R.id.et_shop_list_search);
		
		searchButton = (ImageView) findViewById(R.id.iv_shop_list_search);
		
		sortLayout1 = (LinearLayout) findViewById(R.id.ll_shop_list_sort1);
		// All three sort bars send their clicks to this activity's onClick.
		sortLayout1.setOnClickListener(this);
		
		sortLayout2 = (LinearLayout) findViewById(R.id.ll_shop_list_sort2);
		sortLayout2.setOnClickListener(this);
		
		sortLayout3 = (LinearLayout) findViewById(R.id.ll_shop_list_sort3);
		sortLayout3.setOnClickListener(this);
		
		pullView = (AbPullToRefreshView) findViewById(R.id.pull_shop_list);
		
		pullView.setPullRefreshEnable(true);
		pullView.setLoadMoreEnable(true);
		
		pullView.setOnHeaderRefreshListener(this);
		pullView.setOnFooterLoadListener(this);
		
		pullView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		pullView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));

		listView = (ListView) findViewById(R.id.lv_shop_list);
		
		emptyView = (TextView) findViewById(R.id.tv_shop_list_null);
	}

	public void initData() {
		// The requester and location client must exist before the popup and location setup that
		// follow. Starting the client here triggers the first page through the listener added in
		// initListeners.
		shopQueryService = new ServerRequester(context);
		locationClient = new LocationClient(getApplicationContext());
		
		shopList = new ArrayList<Shop>();
		
		initOptionPopup();
		initLocation();
		
		locationClient.start();
	}
	
	public void initListeners() {
		locationClient.registerLocationListener(new BDLocationListener() {
			
			@Override
			public void onReceiveLocation(BDLocation location) {
				
				Double longitude = location.getLongitude();
				Double latitude = location.getLatitude();
				
				System.out.println("=======经纬度======="+longitude +",,,,"+ latitude);
				
				queryShops(pageIndex, pageSize, longitude, latitude);
				
				// Stopping after each fix means one start gives exactly one queryShops call.
				locationClient.stop();
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A search keeps the current sortType and orderParam and starts again from page 0.
				pageIndex = 0;
				shopList.clear();
				if (shopAdapter != null) shopAdapter.notifyDataSetChanged();
				
				locationClient.start();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes shopList directly, and the Shop is passed as the "shop"
				// extra that ShopDetailActivity reads.
				intent.putExtra("shop", shopList.get(position));
				intent.setClass(context, ShopDetailActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Switching sort clears the previous filter and list and starts again from page 0. For 1
		// and 2, the query runs only once an option is picked.
		orderParam = null;
		
		pageIndex = 0;
		shopList.clear();
		if (shopAdapter != null) shopAdapter.notifyDataSetChanged();
		
		switch (v.getId()) {
		case R.id.ll_shop_list_sort1:
			sortType = "1";
			
			showOptions(1);
			break;

		case R.id.ll_shop_list_sort2:
			sortType = "2";
			
			showOptions(2);
			break;
			
		case R.id.ll_shop_list_sort3:
			sortType = "3";
			
			// Sort type 3 has no options, so it queries at once.
			locationClient.start();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ac_shop_list);
		
		findViews();
		initData();
		initListeners();
	}
	
	@Override
	protected void onDestroy() {
		// The location client is stopped so no later fix calls queryShops after the screen is
		// gone.
		locationClient.stop();
		super.onDestroy();

		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		// Leaving the screen stops location, so a query waiting for a fix is dropped and is not
		// restarted on return.
		locationClient.stop();
		super.onStop();
	}

}
