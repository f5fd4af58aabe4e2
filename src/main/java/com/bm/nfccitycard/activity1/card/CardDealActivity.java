/*
 * Queries transaction records for one of the user's bound cards. initData creates the request
 * channel and the deal list, builds the card picker dialog and fetches the bound cards (CardBind
 * with optype "3"); if the fetch fails, the screen closes. Tapping the selection row opens the
 * picker, and picking a card stores its face number and card number and shows the face number. The
 * query button then sends CardTransDetailQuery with those values and shows either the list or the
 * "no records" view.
 */
package com.bm.nfccitycard.activity1.card;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.RequestHelper.ResponseCallback;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.adapter.CardDealAdapter;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.CardDealBean;
import com.bm.nfccitycard.bean.MyCardBean;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.Card;
import com.bm.nfccitycard.entity.CardDeal;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.CardSelectDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 交易记录查询
 * 
 *
 */
public class CardDealActivity extends BaseActivity {
	
	CardSelectDialog cardSelectDialog;				// 选择卡片的Dialog
	
	private TextView titleView = null;
	private ServerRequester requestClient = null; // 请求通道
	private EditText cardNoEdit = null; // 卡面号
	private LinearLayout selectCardLayout = null;	// 点击该图层，进行卡片的选择
	private View dividerView = null; // 分割线
	private Button queryButton = null; // 查询按钮
	private LinearLayout listLayout = null; // 交易记录的图层
	private List<CardDeal> dealList = null; // 交易记录列表
	private ListView dealListView = null; // 交易记录
	private CardDealAdapter dealAdapter = null;
	private TextView emptyView = null; // "无交易记录"

	private String cardFaceNo = "";				// 卡面号
	private String cardNo = "";					// 卡号
	private List<Card> cardList = null;				// 绑定的卡片
	
	private void initCardDialog() {
		cardList = new ArrayList<Card>();
		// An item click stores the picked card's numbers, fills the edit text and closes the
		// dialog.
		cardSelectDialog = new CardSelectDialog(CardDealActivity.this, cardList, R.style.customDialog);
		cardSelectDialog.setItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The card is read from the dialog's adapter by position, so it matches the row
				// that was displayed.
				Card card = (Card) parent.getAdapter().getItem(position);
				cardFaceNo = card.cardfaceno;					// 卡面号
				cardNo = card.cardno;							// 卡号
				cardNoEdit.setText(cardFaceNo);
				cardSelectDialog.dismiss();
			}
		});
	}
	
	/**
	 * 我的卡片
	 */
	private void loadMyCards() {

		loadingDialog.show();

		// Identifies the user by phone as voucherno and by user id as customerno, the same as the
		// binding request in CardBangActivity.
		HashMap<String, String> map = new HashMap<String, String>(); // 保存参数
		map.put("txncode", "CardBind");
		map.put("optype", "3");
		map.put("voucherno", UserInfoUtil.init(context).getUserPhone());
		map.put("customerno", UserInfoUtil.init(context).getUserId());

		try {
			requestClient.send(map, true, new ResponseCallback<BaseData>() {

				@Override
				public void onFailure(VolleyError error) {
					// 请求网络时请求失败的回调
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
					// Without the card list no card can be picked, so the screen closes.
					finish();
				}

				@Override
				public void onSuccess(BaseData baseData) {
					// 请求成功的回调
					loadingDialog.dismiss();
					System.out.println("===我的卡片列表=======" + baseData.txninfo);

					MyCardBean entity = GsonParseUtil.getInstance().parseToBean(baseData.txninfo, MyCardBean.class);

					if (entity.responsecode.equals("000000")) {

						cardList.clear();
						cardList.addAll(entity.cardlist);
						
						// An empty list leaves the dialog unchanged, and the selection row then
						// shows the no-card toast instead of opening it.
						if (cardList.size() > 0) {
							
							cardSelectDialog.setCards(cardList);
						}
						

					} else {

						showToast(entity.responsedesc);
					}
				}
			});

		} catch (JSONException e) {
			// 捕获json解析时可能出现的异常
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载交易记录
	 */
	private void loadDeals() {
		
		// The old list is cleared first and replaced by the server's list on success, so a failed
		// query leaves it empty.
		dealList.clear();
		loadingDialog.show();
		
		HashMap<String, String> map = new HashMap<String, String>(); // 保存参数
		map.put("txncode", "CardTransDetailQuery");
		map.put("customerno", UserInfoUtil.init(context).getUserId());
		map.put("cardfaceno", cardFaceNo);
		map.put("cardno", cardNo);

		try {
			requestClient.send(map, true, new ResponseCallback<BaseData>() {

				@Override
				public void onFailure(VolleyError error) {
					// 请求网络时请求失败的回调
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onSuccess(BaseData baseData) {
					// 请求成功的回调
					loadingDialog.dismiss();
					System.out.println("===交易记录=======" + baseData.txninfo);

					CardDealBean entity = GsonParseUtil.getInstance().parseToBean(baseData.txninfo, CardDealBean.class);

					if (entity.responsecode.equals("000000")) {

						// The list layout, hidden while the picker was open, is shown again only
						// after a successful response.
						listLayout.setVisibility(View.VISIBLE);
						
						dealList = entity.transdetaillist;
						if (dealList.size() > 0) {

							// Each query builds a new adapter over the list just returned.
							dealAdapter = new CardDealAdapter(context, dealList);
							dealListView.setAdapter(dealAdapter);
							dealListView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
							
						} else {
							
							dealListView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}

					} else {

						showToast(entity.responsedesc);
					}
				}
			});

		} catch (JSONException e) {
			// 捕获json解析时可能出现的异常
			e.printStackTrace();
		}
		
	}

	/**
	 * 获取控件
	 */
	public void findViews() {

		titleView = (TextView) findViewById(R.id.tv_titlebar_title);
		titleView.setText("交易记录查询");
		cardNoEdit = (EditText) findViewById(R.id.tv_card_deal_cardno);
		selectCardLayout = (LinearLayout) findViewById(R.id.ll_card_deal_select_cardno);
		dividerView = findViewById(R.id.view_card_deal_line);
		queryButton = (Button) findViewById(R.id.btn_card_deal_query);
		listLayout = (LinearLayout) findViewById(R.id.ll_card_deal_list);
		dealListView = (ListView) findViewById(R.id.lv_card_deal_list);
		emptyView = (TextView) findViewById(R.id.tv_card_deal_null);

	}

	/**
	 * 初始化请求通道并加载绑定的卡片
	 */
	public void initData() {

		requestClient = new ServerRequester(context);
		dealList = new ArrayList<CardDeal>();
		
		initCardDialog();
		// From here on, cardList is a different list from the one the dialog was built with;
		// loadMyCards fills this one and passes it to the dialog through setCards.
		cardList = new ArrayList<Card>();								// 卡片绑定列表
		loadMyCards();
	}

	public void initListeners() {
		
		// 点击选择卡片
		selectCardLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The check uses the list that loadMyCards fills, so a tap before that response
				// arrives shows the no-card toast.
				if (cardList.size() > 0) {
					
					// Hides the previous results while a new card is being chosen.
					listLayout.setVisibility(View.GONE);
					cardSelectDialog.show();
					
				} else {
					
					showToast("暂无绑定的卡片");
				}
			}
		});
		
		// 点击查询
		queryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// 获取参数
				if (!TextUtils.isEmpty(cardNoEdit.getText().toString())) {
					
					loadDeals();
					
				} else {
					
					showToast("请先选择绑定的卡片");
				}
			}
		});
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_card_deal);
		findViews();
		// initData follows findViews because the picker's click handler and the request callbacks
		// write to those views.
		initData();
		initListeners();
	}

}
