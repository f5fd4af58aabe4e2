/*
 * Shows the user's messages in a pull-to-refresh list, fetching them page by page with the user's
 * phone sent as voucherno. initData starts the first load of page 0. Pulling down resets pageIndex
 * to 0 and clears the list, and pulling up advances pageIndex. Each loadMessages call appends its
 * page to the messages list that the adapter displays. The isRefreshing and isLoadingMore flags
 * record which gesture is waiting for a response, and isFirstLoad decides whether the adapter is
 * created or only notified.
 */
package com.bm.nfccitycard.activity1.personalcentre;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.adapter.MessageAdapter;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.MessageBean1;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.Message;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.ldd.pullview.AbPullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/** 消息列表 */
public class MessageListActivity extends BaseActivity implements
		AbPullToRefreshView.OnHeaderRefreshListener, AbPullToRefreshView.OnFooterLoadListener {

	/** 标题文本 */
	private TextView titleText = null;
	/** 请求管理类 */
	private ServerRequester requestManager = null;
	/** 抽刷新view  */
	private AbPullToRefreshView pullRefreshView = null;
	/** 页码 */
	int pageIndex = 0;
	/** 一页数据数 */
	int pageSize = 10;
	/** 刷新列表 */
	private boolean isRefreshing = false;
	/** 加载更多*/
	private boolean isLoadingMore = false;
	/** 第一次 */
	private boolean isFirstLoad = true;
	/** 消息列表 */
	private List<Message> messages = null;
	/** 消息listView */
	private ListView messageListView = null;
	/** 消息适配器 */
	private MessageAdapter messageAdapter = null;
	/** 暂无 */
	private TextView emptyText = null;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_message_list);
		findViews();
        initData();
        bindListeners();
	}
	
	/** 加载消息列表
	 * @param pageIndex
	 * @param pageSize */
	private void loadMessages(final int pageIndex, final int pageSize) {
		loadingDialog.show();
		HashMap<String,String> data = new HashMap<String, String>();
		data.put("txncode", "MyMessageQuery");
		data.put("pageseq", ""+pageIndex);
		data.put("pagerecnum", ""+pageSize);
		data.put("voucherno", UserInfoUtil.init(context).getUserPhone());
		data.put("messagetype", "1");
		try {
			requestManager.sendRequest(data, true, new RequestCallback<BaseData>() {
				
				@Override
				public void onError(VolleyError error) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
					finish();
				}
				
				@Override
				public void onSuccess(BaseData data) {
					loadingDialog.dismiss();
					System.out.println("===消息列表======="+data.txninfo);
					MessageBean1 m = GsonParseUtil.getInstance().parseToBean(data.txninfo, MessageBean1.class);
					if (m.responsecode.equals("000000")) {
						// An empty page hides the list only when it is page 0; an empty later page
						// leaves the messages already loaded visible.
						if (m.messagelist.size() > 0) {
							pullRefreshView.setVisibility(View.VISIBLE);
							emptyText.setVisibility(View.GONE);
							messages.addAll(m.messagelist);
						}else if (pageIndex == 0) {
							pullRefreshView.setVisibility(View.GONE);
							emptyText.setVisibility(View.VISIBLE);
						}
						// A short page means there is no more data. With pageSize 10, a page of 7
						// disables loading more, while a full page of 10 keeps it enabled, so an
						// exact multiple costs one more request that returns nothing.
						if (m.messagelist.size() < pageSize) {
							pullRefreshView.setLoadMoreEnable(false);
						}else{
							pullRefreshView.setLoadMoreEnable(true);
						}
						// The first successful response creates the adapter around the messages
						// list; later responses, which append to that list, only notify the
						// adapter.
						if (isFirstLoad) {
							messageAdapter = new MessageAdapter(context, messages);
				        	messageListView.setAdapter(messageAdapter);
				        	isFirstLoad = false;
				        }else{
							messageAdapter.notifyDataSetChanged();
							if (isRefreshing) {
				        		pullRefreshView.onHeaderRefreshFinish();
				        		isRefreshing = false;
							}
							if (isLoadingMore) {
								pullRefreshView.onFooterLoadFinish();
								isLoadingMore = false;
							}
				        }
					}else{
						showToast(m.responsedesc);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		isRefreshing = true;
		pageIndex = 0;
		// The list is emptied before the request, so the adapter is notified at once; the adapter
		// stays null until the first successful load.
		messages.clear();
		if (messageAdapter != null) messageAdapter.notifyDataSetChanged();
		// The header is closed right away; isRefreshing lets onSuccess call onHeaderRefreshFinish
		// again once the data arrives.
		pullRefreshView.onHeaderRefreshFinish();
		loadMessages(pageIndex, pageSize);
	}

	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		isLoadingMore = true;
		// pageIndex advances before the request, so the first pull-up asks for page 1.
		pageIndex ++;
		pullRefreshView.onFooterLoadFinish();
		loadMessages(pageIndex, pageSize);
	}

	public void findViews() {
		titleText = (TextView) findViewById(R.id.tv_titlebar_title);
		titleText.setText("我的消息");
		pullRefreshView = (AbPullToRefreshView) findViewById(R.id.pull_message_list);
		pullRefreshView.setPullRefreshEnable(true);
		pullRefreshView.setLoadMoreEnable(true);
		pullRefreshView.setOnHeaderRefreshListener(this);
		pullRefreshView.setOnFooterLoadListener(this);
		pullRefreshView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		pullRefreshView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		messageListView = (ListView) findViewById(R.id.lv_message_list);
		emptyText = (TextView) findViewById(R.id.tv_message_list_null);
	}
	
	public void initData() {
		requestManager = new ServerRequester(context);
		messages = new ArrayList<Message>();
		// This first load needs the views from findViews and the list created above, so
		// onCreate must keep this order.
		loadMessages(pageIndex, pageSize);
	}
	
	public void bindListeners() {
		
	}
	
}
