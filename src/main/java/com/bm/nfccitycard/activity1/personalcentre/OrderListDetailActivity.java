/*
 * Shows one order passed in through the intent and lets the user resume or cancel it, depending on
 * its type and state. onCreate reads the Order extra, looks up the views, fills them from the
 * order, then attaches the button listener. bindOrderData also creates the ServerRequester used by
 * the two request methods, so it must run before any click. Type "11" resends an account recharge,
 * type "00" hands off to the card recharge screen when NFC is on, and type "22" asks for
 * confirmation and then requests a refund; success closes the screen with result code 100.
 */
package com.bm.nfccitycard.activity1.personalcentre;

import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity1.AccountManageActivity;
import com.bm.nfccitycard.activity1.card.CardRechargeOrderActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.entity.Order;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.ShowMessageUtil;
import com.bm.nfccitycard.util.ToolsUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.ConfirmDialog;

import java.util.HashMap;

import org.json.JSONException;

public class OrderListDetailActivity extends BaseActivity{

	private TextView titleView = null;//标题的textview
	private Button continueButton; //继续按钮
	private TextView ordIdView;//订单id
	private TextView cardNoView;//卡号
	private TextView txnAmtView;//金额
	private TextView ordTypeView; //订单类型
	private TextView timeView;//交易时间
	private TextView stateView;//订单状态
	private TextView payOrdIdView;//支付id
	private TextView rechargeFailureView;//充值失败
	private LinearLayout cardNoLayout;
	/**
	 * Null until bindOrderData runs; rechargeAccount and refundOrder both send through it.
	 */
	private ServerRequester client = null;
	
	private Order order;//订单
	/**
	 * Nothing shown assigns it, so false is always sent as the "CardManage" extra.
	 */
	private Boolean cardManage = false;
	private NfcAdapter nfcAdapter;
	/**
	 * Kept in a field so the dialog's own confirm handler can reach it and dismiss it.
	 */
	private ConfirmDialog confirmDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list_detail);
		//1、接受订单的数据
		order = (Order) getIntent().getSerializableExtra("order");
		//2、读取屏幕上的控件
		findViews();
		//3、绑定数据显示
		bindOrderData();
		//4、监听器
		setupListeners();	
	}
	/**
	 * 账户充值
	 */
	private void rechargeAccount(String ordid,String txmamt){
		// Resends an AccountCharge request for this order's id and amount, tagged with the stored
		// user phone and user id; the loading dialog shown here is dismissed in both callbacks.
		loadingDialog.show();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("txncode", "AccountCharge");
		params.put("ordid", ordid);
		params.put("txmamt", txmamt);
		params.put("voucherno", UserInfoUtil.init(context).getUserPhone());
		params.put("customerno", UserInfoUtil.init(context).getUserId());
		try {
			client.sendRequest(params, true,new RequestCallback<BaseData>(){
				@Override
				public void onError(VolleyError error) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}
				@Override
				public void onSuccess(BaseData baseData) {
					loadingDialog.dismiss();
					System.out.println("===账户充值======="+baseData.txninfo);
					BaseEntity result = GsonParseUtil.getInstance().parseToBean(baseData.txninfo, BaseEntity.class);
					// Only response code "000000" counts as success; any other code shows the
					// server's description and the screen stays open.
					if (result.responsecode.equals("000000")) {
						showToast("账户充值成功");
						// Result code 100 tells the calling screen that the order changed before
						// this one closes.
						setResult(100,intent.setClass(context, AccountManageActivity.class));
						finish();
					}else {
						showToast(result.responsedesc);	
					}	
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * 订单退款
	 */
	private void refundOrder(String ordid,String txmamt){
		// Sends an OrderRefundReq for this order, with the same callback handling as
		// rechargeAccount.
		loadingDialog.show();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("txncode", "OrderRefundReq");
		params.put("ordid", ordid);
		params.put("txmamt", txmamt);
		// The refund amount equals the order amount, so the whole order is refunded.
		params.put("refundamt", txmamt);
		params.put("voucherno", UserInfoUtil.init(context).getUserPhone());
		params.put("customerno", UserInfoUtil.init(context).getUserId());
		try {
			client.sendRequest(params, true,new RequestCallback<BaseData>(){
				@Override
				public void onError(VolleyError error) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}
				@Override
				public void onSuccess(BaseData baseData) {
					loadingDialog.dismiss();
					System.out.println("===账户充值======="+baseData.txninfo);
					BaseEntity result = GsonParseUtil.getInstance().parseToBean(baseData.txninfo, BaseEntity.class);
					if (result.responsecode.equals("000000")) {
						showToast("退款成功");
						setResult(100,intent.setClass(context, AccountManageActivity.class));
						finish();
					}else {
						showToast(result.responsedesc);
					}
						
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * 1、读取屏幕上的控件
	 */
	public void findViews() {
		titleView = (TextView) findViewById(R.id.tv_titlebar_title);
		titleView.setText("订单详情");	
		continueButton = (Button) findViewById(R.id.btn_myorder_continue);
		ordIdView = (TextView) findViewById(R.id.tv_ordid);//订单id		
		cardNoView = (TextView) findViewById(R.id.tv_cardno);//卡号	
		txnAmtView = (TextView) findViewById(R.id.tv_txnamt);//金额
		ordTypeView = (TextView) findViewById(R.id.tv_ordtype); //订单类型
		timeView = (TextView) findViewById(R.id.tv_time);//交易时间
		stateView = (TextView) findViewById(R.id.tv_state);//订单状态
		payOrdIdView = (TextView) findViewById(R.id.tv_payordid);//支付id
		rechargeFailureView = (TextView)findViewById(R.id.tv_recharge_failure);
        cardNoLayout = (LinearLayout)findViewById(R.id.ll_cardno);
	}
	/**
	 * 2、绑定数据显示
	 */
	public void bindOrderData() {
		// Must be created before setupListeners allows a click, since both request methods use it.
		client = new ServerRequester(context);
		//0、设置订单ID
		if(!TextUtils.isEmpty(order.ordid)){
			ordIdView.setText(order.ordid);
		}
		//1、设置卡号
		if(!TextUtils.isEmpty(order.cardno)){
			cardNoView.setText(order.cardno);
			cardNoLayout.setVisibility(View.VISIBLE);
		}else{
			cardNoLayout.setVisibility(View.GONE);
		}
		//2\设置支付ID
		if (!TextUtils.isEmpty(order.payordid)) {
			// Only an exact match with this one code gets the first label; any other non-empty
			// value gets the second.
			if(order.payordid.equals("30000004")){
				payOrdIdView.setText("账户圈存");
			} else {
				payOrdIdView.setText("建行支付");
			}
		}
		//3\设置充值金额 11-账户充值  00-卡片NFC充值 22-卡片订单充值
		if(!TextUtils.isEmpty(order.txnamt)){
			// The amount is stored in pennies: "1500" parses to 1500.0, ToolsUtil converts it to
			// yuan, and "+" and "元" are added around it. A non-numeric value makes parseDouble
			// throw NumberFormatException.
			txnAmtView.setText("+"+ToolsUtil.convertPennyToYuan(Double.parseDouble(order.txnamt))+"元");
		}
		//4、交易时间
		if(!TextUtils.isEmpty(order.txndate)){
			// Date and time strings are joined into one value before ToolsUtil formats them.
			timeView.setText(ToolsUtil.ConvertStandardTime(order.txndate+order.txntime));
		}
		//5、交易类型
		if(!TextUtils.isEmpty(order.ordtype)){
			// Codes other than these three leave the type text unset.
			if("11".equals(order.ordtype)){
				ordTypeView.setText("账户充值");
			}else if("00".equals(order.ordtype)){
				ordTypeView.setText("卡片NFC充值");
			}else if("22".equals(order.ordtype)){
				ordTypeView.setText("卡片订单充值");
			}
		}
		//6、订单状态
		if(!TextUtils.isEmpty(order.ordstate)){
			// The button is hidden first; only state "1" with type "11" or "00" shows it again. If
			// ordstate is empty, this block is skipped and the button keeps its layout visibility.
			continueButton.setVisibility(View.GONE);
			// Each check is separate, but the codes differ, so at most one matches; an unknown
			// state leaves the status text unchanged.
			if("0".equals(order.ordstate)){
				stateView.setText("未支付");
			}
			if("1".equals(order.ordstate)){
				stateView.setText("已支付");
				if("11".equals(order.ordtype)){
					continueButton.setVisibility(View.VISIBLE);
				}else if("00".equals(order.ordtype)){
					continueButton.setVisibility(View.VISIBLE);
				}
			}
			if("2".equals(order.ordstate)){
				stateView.setText("已经密钥授权");
				// Failed or stuck states also reveal the hint row that tells the user to contact
				// the service centre.
				rechargeFailureView.setVisibility(View.VISIBLE);
				rechargeFailureView.setText("请联系客服中心，电话000-00000000");
			}
			if("3".equals(order.ordstate)){
				stateView.setText("卡操作失败");
				rechargeFailureView.setVisibility(View.VISIBLE);
				rechargeFailureView.setText("请联系客服中心，电话000-00000000");
			}
			if("4".equals(order.ordstate)){
				stateView.setText("卡操作结果未知");
				rechargeFailureView.setVisibility(View.VISIBLE);
				rechargeFailureView.setText("请联系客服中心，电话000-00000000");
			}
			if("5".equals(order.ordstate)){
				stateView.setText("交易已确认");
			}
			if("6".equals(order.ordstate)){
				stateView.setText("密钥授权中");
				rechargeFailureView.setVisibility(View.VISIBLE);
				rechargeFailureView.setText("请联系客服中心，电话000-00000000");
			}
			if("7".equals(order.ordstate)){
				stateView.setText("交易确认中");
				rechargeFailureView.setVisibility(View.VISIBLE);
				rechargeFailureView.setText("请联系客服中心，电话000-00000000");
			}
			if("8".equals(order.ordstate)){
				stateView.setText("退款申请");
			}
			if("9".equals(order.ordstate)){
				stateView.setText("退款完成");
			}
			if("A".equals(order.ordstate)){
				stateView.setText("退款失败");
				rechargeFailureView.setVisibility(View.VISIBLE);
				rechargeFailureView.setText("请联系客服中心，电话000-00000000");
			}
			if("E".equals(order.ordstate)){
				stateView.setText("充值待定转人工审核");
				rechargeFailureView.setVisibility(View.VISIBLE);
				rechargeFailureView.setText("请联系客服中心，电话000-00000000"); 
			}
		}
	}
	
	/**
	 * 3、设置listener
	 */
	public void setupListeners() {
		// The button's action depends only on ordtype. Only the NFC branch sets goal, so only that
		// branch reaches the hand-off at the end.
		continueButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onClick(View view) {
				Class goal = null;
				if("11".equals(order.ordtype)){//1、账户充值
					showToast("账户充值");
					rechargeAccount(order.ordid, order.txnamt);
				}else if("00".equals(order.ordtype)){//2、卡片NFC充值
					//判断手机是否支持NFC
					nfcAdapter = NfcAdapter.getDefaultAdapter(context); 
					// A null adapter means the device has no NFC hardware.
					if(nfcAdapter == null){
						showToast("您的手机不支持NFC");
						return ;
					}
					//判断NFC是否已经打开
					if (nfcAdapter != null && nfcAdapter.isEnabled()){ 
						// With NFC enabled, the order is handed to the card recharge screen below.
						goal = CardRechargeOrderActivity.class;//跳转到卡片NFC充值界面
					}else if(nfcAdapter != null || nfcAdapter.isEnabled()){ 
						showToast("请打开NFC");
						return ;
					}
				}else if("22".equals(order.ordtype)){//3、卡片订单充值
					// The refund is not sent here; it is sent only when the user presses the
					// dialog's confirm button.
					confirmDialog = ShowMessageUtil.showDialoglistener("确定", context, "取消订单","资金将退回到城市通个人账户",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    refundOrder(order.ordid, order.txnamt);
                                    // The dialog closes after the refund request starts, and the
                                    // request's callback shows the outcome.
                                    if (confirmDialog.isShowing()) {
                                    	confirmDialog.dismiss();
                                    }
                                }
                            });
				}
				// Reuses the activity's intent to pass the order id, amount, payment id and card
				// flag to the target screen. It then sets result 100 so the caller also sees the
				// hand-off, and finishes.
				if(goal != null){
					intent.putExtra("isOrder", true);
					intent.putExtra("ordid", order.ordid);
					intent.putExtra("txmamt", order.txnamt);
					intent.putExtra("payordid", order.payordid);
					intent.putExtra("CardManage", cardManage);
					intent.setClass(context, goal);
					startActivity(intent);
					setResult(100, intent);
					finish();
				}
			}
		});
		
	}
}
