/*
 * Shows the user's messages in a pull-to-refresh list that loads the next page when pulled from
 * the bottom, and opens a detail screen for a tapped message. pageInfo tracks the current page and
 * the page total reported by the server. onPullUpToRefresh advances the page and calls loadNews,
 * which asks ApiService.getMessageList for that page with the user's phone. The callback appends
 * messagelist to the news list shared with NewsAdapter and posts refreshDone through handler, so
 * the pull indicator is reset on both success and failure.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.RequestHelper;
import com.bm.corelibs.util.ToastUtil;
import com.bm.corelibs.util.ViewHolder;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.MessageBean;
import com.bm.nfccitycard.bean.MyNewsBean;
import com.bm.nfccitycard.bean.Page;
import com.bm.nfccitycard.request.ApiService;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.NavigationBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MyNewsActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	private NavigationBar navBar;
	private PullToRefreshListView newsList;
	private NewsAdapter adapter;
	private ApiService service;
	private List<MyNewsBean> news = new ArrayList<MyNewsBean>();
	/**
	 * pageNo starts at 0, which is the value sent for the first load; only pageNo and pageCount
	 * are read in this class.
	 */
	private Page pageInfo = new Page(0, 10, 0);

	/**
	 * Shared by both callbacks and by the end-of-list branch, so every pull ends with the
	 * indicator reset.
	 */
	private Runnable refreshDone = new Runnable() {
		@Override
		public void run() {
			newsList.onRefreshComplete();
		}
	};

	private void loadNews() {
		loadingDialog.show();
		try {
			service.getMessageList(pageInfo.pageNo,
					PersonalHelper.getInstance(this).getUserPhone(),
					new RequestHelper.ResponseCallback<BaseData>() {

						@Override
						public void onFailure(VolleyError error) {
							handler.post(refreshDone);
							loadingDialog.dismiss();
							ToastUtil.show("请求超时");
							// The page that failed is asked for again on the next pull.
							pageInfo.pageNo--;
						}

						@Override
						public void onSuccess(BaseData response) {
							handler.post(refreshDone);
							loadingDialog.dismiss();
							MessageBean message = GsonParseUtil.getInstance()
									.parseToBean(response.txninfo,
											MessageBean.class);
							// pageCount is taken from pagetotal before the response code is
							// checked, so it is updated even when the code is not the success
							// code.
							pageInfo.pageCount = message.pagetotal;
							// Only the "000000" code appends rows; any other code adds nothing and
							// shows no message.
							if (message.responsecode.equals("000000")) {
								if (message.messagelist != null) {
									news.addAll(message.messagelist);
									adapter.notifyDataSetChanged();
								}
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		newsList = (PullToRefreshListView) findViewById(R.id.lv_mynews_record);
	}

	public void initData() {
		navBar.setTitle("我的消息");
		service = new ApiService();
		loadNews();
		adapter = new NewsAdapter(this, news);
		newsList.setAdapter(adapter);
		// Only the pull-up gesture is active, which is why onPullDownToRefresh is left empty.
		newsList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
	}

	public void initListeners() {
		newsList.setOnItemClickListener(this);
		newsList.setOnRefreshListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mynews);
		findViews();
		initData();
		initListeners();
	}

	class NewsAdapter extends BaseAdapter {
		private Context context;
		private List<MyNewsBean> news;

		public NewsAdapter(Context context,List<MyNewsBean> news) {
			this.context = context;
			this.news = news;
		}

		@Override
		public int getCount() {
			return news.size();
		}

		@Override
		public Object getItem(int position) {
			return news.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_lv_mynews, null);
			}

			// A null entry sets no text, so a recycled row keeps the text of the message it showed
			// before.
			MyNewsBean news = this.news.get(position);
			TextView title = ViewHolder.get(convertView,
					R.id.tv_mynews_title);
			TextView date = ViewHolder.get(convertView,
					R.id.tv_mynews_date);
			TextView content = ViewHolder.get(convertView,
					R.id.tv_mynews_summary);

			if (news != null) {
				title.setText(news.meassgetitle);
				date.setText(news.meassgedate);
				content.setText(news.meassgecontent);
			}

			return convertView;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Trace: after the first load pageNo is 0, and a pull makes it 1; with a pagetotal of 1, 1
		// > 1 is false, so page 1 loads, and the next pull makes 2 > 1 and shows the end-of-list
		// toast. pageNo keeps rising on later pulls, and each of them still hits this branch.
		pageInfo.pageNo++;
		if (pageInfo.pageNo > pageInfo.pageCount) {
			ToastUtil.show("已经到底了!", 2);
			handler.post(refreshDone);
		} else {
			loadNews();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The whole bean is passed under "data", so MyNewsBean has to be Serializable or
		// Parcelable for putExtra to accept it.
		MyNewsBean news = (MyNewsBean) parent
				.getAdapter().getItem(position);
		Intent intent = new Intent(this, NewsDetailActivity.class);
		intent.putExtra("data", news);
		startActivity(intent);
		
	}
}
