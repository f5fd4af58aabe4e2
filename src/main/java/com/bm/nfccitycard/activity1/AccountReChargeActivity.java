/*
 * Runs the account top-up screen, which shows the masked account number and balance and takes the
 * amount from an embedded web page. The page hands the amount to rechargeAmount through the
 * "AndroidWebView" bridge. The confirm button first queries payment authorization. If the status
 * is "0", a password prompt leads to submitOrder, then to submitCharge, which returns result 100
 * and finishes. Any other status opens PayOrderActivity with request code 1; on return, authMode
 * becomes 1 and the query repeats, so a second non-"0" status shows a confirmation dialog instead
 * of relaunching.
 */
package com.bm.nfccitycard.activity1;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.Account;
import com.bm.nfccitycard.entity.AuthQuery;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.entity.Order;
import com.bm.nfccitycard.util.EncryptionUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.ToolsUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.NoScrollWebView;
import com.bm.nfccitycard.view.PasswordDialog;
import com.bm.nfccitycard.view.CustomDialog.AlertDialogBuilder;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.json.JSONException;

public class AccountReChargeActivity extends BaseActivity {
	/** Setting: the outside page that picks the amount and hands it to the "AndroidWebView" bridge. */
	public static String amountPageUrl = "https://wechat.citycard.example/intelligenceCard-weChat/app/selectAmt.jsp";
	private TextView titleText = null;// 标题
	private LinearLayout balanceLayout = null;// 账户信息
	private TextView accountNoText = null;// 账号
	private TextView balanceText = null;// 余额
	private Button verifyButton = null;// 确认充值

	private PasswordDialog passwordDialog = null;// 密码输入框
	private AlertDialogBuilder authDialog;// 授权提示框

	private ServerRequester requester = null;// 服务器请求对象

	/**
	 * Stays null until the page calls showInfoFromJs. The confirm button refuses to go on while it
	 * is empty, and submitOrder passes it to yuanToFen, so it is expected in yuan.
	 */
	private String rechargeAmount;//充值金额

	/**
	 * Starts at 0 and only onActivityResult sets it, to 1; nothing resets it. So only the first
	 * non-"0" status launches authorization directly, and every later one goes through
	 * showAuthDialog.
	 */
	private int authMode = 0;//授权方式，0：首次授权，1：非首次授权

	private NoScrollWebView balanceWebView;//加载账户充值页面
	private String pageUrl;//充值页面URL

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_account_recharge);

		initViews();
		initComponents();
		initWebView();
		bindListeners();
	}

	public void initViews() {
		titleText = (TextView) this.findViewById(R.id.tv_titlebar_title);
		titleText.setText("账户充值");

		balanceLayout = (LinearLayout) this
				.findViewById(R.id.ll_account_recharge_main);

		accountNoText = (TextView) this
				.findViewById(R.id.tv_account_pay_accountNo);

		balanceText = (TextView) this.findViewById(R.id.tv_account_pay_balance);

		verifyButton = (Button) this.findViewById(R.id.btn_account_pay_verify);
		// The intent extras show at once and are overwritten when loadAccountBalance succeeds.
		accountNoText.setText(getIntent().getStringExtra("accountNo"));
		balanceText.setText(getIntent().getStringExtra("balance"));
	}

	public void initComponents() {
		authDialog = new AlertDialogBuilder(this);
		
		requester = new ServerRequester(context);

		passwordDialog = new PasswordDialog(context, R.style.customDialog);
		passwordDialog.setCanceledOnTouchOutside(false);
		passwordDialog
				.setOnConfirmListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only a non-empty password starts the order. The dialog stays open so the
						// submitOrder callbacks can close it.
						if (!TextUtils.isEmpty(passwordDialog.getPassword())) {
							submitOrder();
						} else {
							showToast("请输入交易密码");
						}
					}
				});

		// The balance request starts as soon as the screen is built; a network error finishes the
		// activity.
		loadAccountBalance();
	}

	/**
	 * @Title: initWebView
	 * @Description: 加载充值金额选择网页
	 * @param:void
	 * @return:
	 */
	private void initWebView() {
		balanceWebView = (NoScrollWebView) this
				.findViewById(R.id.webview_balance);
		WebSettings webSetting = balanceWebView.getSettings();
		// JavaScript must be on, because the amount page reports its choice by calling the bridge
		// object from script.
		webSetting.setJavaScriptEnabled(true);
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// The page calls showInfoFromJs on the object named "AndroidWebView", so the name must
		// match what the page uses.
		balanceWebView.addJavascriptInterface(new WebJsBridge(this),
                "AndroidWebView");
		pageUrl = amountPageUrl;
		balanceWebView.loadUrl(pageUrl);
		balanceWebView.setWebViewClient(new RechargeWebViewClient());
	}

	public void bindListeners() {
		verifyButton
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// An empty value here means the page has not yet called showInfoFromJs.
						if (!TextUtils.isEmpty(rechargeAmount)) {
							queryPayAuthorization();//首先查询是否有委托支付授权
						} else {
							showToast("请输入充值金额");
						}
					}
				});

	}

	private class WebJsBridge {

		private Context context;

		public WebJsBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void showInfoFromJs(String amount) {
			rechargeAmount = amount;
		}

	}

	public void showInfoFromJava() {
		// Calls the page's showInfoFromJava function with the constant 1. It runs each time a page
		// finishes loading.
		balanceWebView.loadUrl("javascript:showInfoFromJava('" + 1 + "')");
	}

	public class RechargeWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			showInfoFromJava();
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {

			handler.cancel();// 证书无效时不继续加载
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the one startAuthorization uses. resultCode and data are not checked,
		// so leaving the authorization screen in any way re-runs the query with authMode 1.
		switch (requestCode) {
		case 1:
			authMode = 1;
			queryPayAuthorization();
			break;

		default:
			break;
		}
	}
	
	/**
	 * @Title: queryPayAuthorization
	 * @Description: 查询委托支付授权
	 * @param:void
	 * @return:
	 */
	private void queryPayAuthorization() {
		loadingDialog.show();
		// Asks the server for the current user's payment-authorization status.
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("txncode", "payAuthQuery");
		requestMap.put("customerno", UserInfoUtil.init(context).getUserId()); // 用户唯一标识符
		requestMap.put("type", "0");

		try {
			requester.send(requestMap, true,
					new RequestCallback<BaseData>() {
				
						@Override
						public void onError(VolleyError error) {
							loadingDialog.dismiss();
							showToast("服务器连接超时，请稍后再试");
							// A network failure here closes the whole screen, unlike the order and
							// charge calls, which keep it open.
							finish();
						}

						@Override
						public void onSuccess(BaseData responseData) {
							loadingDialog.dismiss();

							System.out.println("===银行授权管理======="
									+ responseData.txninfo);

							AuthQuery authQuery = GsonParseUtil
									.getInstance().parseToBean(
											responseData.txninfo,
											AuthQuery.class);

							// "000000" is the success code checked by all four server calls here.
							// An authstatus of "0" goes straight to the password prompt; any other
							// status needs authorization with the returned authid.
							if (authQuery.responsecode.equals("000000")) {
								if (authQuery.authstatus.equals("0")) {//弹出交易密码输入提示框
									passwordDialog.show();
									// Clearing after show stops a password typed in an earlier
									// attempt from being reused.
									passwordDialog.setPassword("");
								} else {
									final String authid = authQuery.authid;
									
									if (authMode == 0) {
										startAuthorization(authid);
									} else {
										showAuthDialog(authid);
									}
								}
							} else {
								showToast(authQuery.responsedesc);
							}
						}

					});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @Title: loadAccountBalance
	 * @Description: 加载账户信息
	 * @param:void
	 * @return:
	 */
	private void loadAccountBalance() {
		loadingDialog.show();
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("txncode", "AccBalanceQuery");
		requestMap.put("customerno", UserInfoUtil.init(context).getUserId()); // 用户唯一标识符

		try {
			requester.send(requestMap, true,
					new RequestCallback<BaseData>() {
				
						@Override
						public void onError(VolleyError error) {
							loadingDialog.dismiss();
							showToast("服务器连接超时，请稍后再试");
							finish();
						}

						@Override
						public void onSuccess(BaseData responseData) {
							loadingDialog.dismiss();

							System.out.println("===账户管理======="
									+ responseData.txninfo);

							Account account = GsonParseUtil
									.getInstance().parseToBean(
											responseData.txninfo, Account.class);

							if (account.responsecode.equals("000000")) {
								String accountNo = UserInfoUtil.init(context)
										.getUserIDNo();
								// Keeps the first and last four characters of the stored ID
								// number, so "1234567890123456" becomes "1234**********3456". It
								// expects at least four characters.
								accountNoText.setText(accountNo.substring(0, 4)
										+ "**********"
										+ accountNo.substring(accountNo.length() - 4,
												accountNo.length()));

								// The server's accbalance is parsed as a double and passed to
								// convertPennyToYuan before "元" is appended.
								balanceText.setText(ToolsUtil
										.convertPennyToYuan(Double
												.parseDouble(account.accbalance))
										+ "元");
								// The account block becomes visible only after a successful query.
								balanceLayout.setVisibility(View.VISIBLE);
							} else {
								showToast(account.responsedesc);
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @Title: submitOrder
	 * @Description: 生成订单号
	 * @param:void
	 * @return:
	 */
	private void submitOrder() {
		loadingDialog.show();
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("txncode", "OrderReqNew");
		// The amount picked on the page, in yuan, is sent in fen.
		requestMap.put("txmamt", ToolsUtil.yuanToFen(rechargeAmount)); // 充值金额
		requestMap.put("transtype", "00"); // 交易类型
		requestMap.put("paytype", "02"); // 支付方式
		requestMap.put("payinst", "30000006");
		requestMap.put("voucherno", UserInfoUtil.init(context)
				.getUserPhone()); // 手机号
		requestMap.put("customerno", UserInfoUtil.init(context).getUserId()); // 用户唯一标识符
		requestMap.put("transsubtype", "09"); // 交易子类型

		JsonObject jsonObject = new JsonObject();
		// The password is encrypted together with the user's phone number and sent inside the
		// attach JSON under the key "accoutpassword", spelled as the server expects it here.
		jsonObject.addProperty("accoutpassword", EncryptionUtil.password(UserInfoUtil.init(context).getUserPhone(), passwordDialog.getPassword()));
		requestMap.put("attach", jsonObject.toString());

		try {
			requester.send(requestMap, true,
					new RequestCallback<BaseData>() {
				
						@Override
						public void onError(VolleyError error) {
							// Both callbacks close the password prompt. An error leaves the
							// activity open so the user can retry.
							if (passwordDialog.isShowing()) {
								passwordDialog.dismiss();
							}
							loadingDialog.dismiss(); 
							showToast("服务器连接超时，请稍后再试");
						}

						@Override
						public void onSuccess(BaseData responseData) {
							if (passwordDialog.isShowing()) {
								passwordDialog.dismiss();
							}
							loadingDialog.dismiss();

							System.out.println("===生成订单号======="
									+ responseData.txninfo);

							Order order = GsonParseUtil
									.getInstance().parseToBean(
											responseData.txninfo, Order.class);

							if (order.responsecode.equals("000000")) {
								// The charge uses the ordid and txmamt returned by the server, not
								// the locally held amount.
								submitCharge(order.ordid, order.txmamt);
							} else {
								// These three codes carry a limit in attach1 and get a formatted
								// message; any other failure shows the server's own text.
								if (order.responsecode.equals("000138")
										|| order.responsecode.equals("000139")
										|| order.responsecode.equals("000140")) {
									showRechargeError(order.attach1,
											order.responsecode);
								} else {
									showToast(order.responsedesc);
									
									if (passwordDialog.isShowing()) {
										passwordDialog.dismiss();
									}
									loadingDialog.dismiss();
								}
							}

						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * @Title: startAuthorization
	 * @Description: 进行委托支付授权
	 * @param:void
	 * @return:
	 */
	private void startAuthorization(String aid) {
		Intent intent = new Intent(AccountReChargeActivity.this, PayOrderActivity.class);
		intent.setAction("进行授权");
		intent.putExtra("authid", aid);
		// Request code 1 links the result to the case in onActivityResult.
		startActivityForResult(intent, 1);
	}
	
	/**
	 * @Title: showAuthDialog
	 * @Description: 显示授权提示框
	 * @param:@param aid
	 * @param:void
	 * @return:
	 */
	private void showAuthDialog(final String aid) {
		authDialog.setTitle("请授权");
		authDialog.setMessage("未获取授权信息请重新授权");
		authDialog.setPositiveButton("继续", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startAuthorization(aid);
				dialog.dismiss();
			}
		});
		authDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The callback that leads here can arrive after the activity is gone; showing a dialog
		// then is skipped.
		if (!isDestroyed()) {
			authDialog.create().show();
		}
	}
	
	/**
	 * @Title: submitCharge
	 * @Description: 提交充值
	 * @param:@param orderno
	 * @param:@param amount
	 * @param:void
	 * @return:
	 */
	private void submitCharge(String orderno, String amount) {
		loadingDialog.show();
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("txncode", "AccountCharge");
		requestMap.put("ordid", orderno);
		requestMap.put("txmamt", amount);
		requestMap.put("voucherno", UserInfoUtil.init(context)
				.getUserPhone()); // 手机号
		requestMap.put("customerno", UserInfoUtil.init(context).getUserId()); // 用户唯一标识符

		try {
			requester.send(requestMap, true,
					new RequestCallback<BaseData>() {
				
						@Override
						public void onError(VolleyError error) {
							loadingDialog.dismiss();
							showToast("服务器连接超时，请稍后再试");
						}

						@Override
						public void onSuccess(BaseData responseData) {
							loadingDialog.dismiss();

							System.out.println("===账户充值======="
									+ responseData.txninfo);

							BaseEntity baseEntity = GsonParseUtil
									.getInstance().parseToBean(
											responseData.txninfo,
											BaseEntity.class);

							if (baseEntity.responsecode.equals("000000")) {
								showToast("账户充值成功");
								// Result code 100 reports success to the caller before the screen
								// closes.
								setResult(100, intent.setClass(context, AccountManageActivity.class));
								finish();
							} else {
								showToast(baseEntity.responsedesc);
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * @Title: showRechargeError
	 * @Description: 充值失败提示
	 * @param:void
	 * @return:
	 */
	private void showRechargeError(String amount, String code) {
		// attach1 is in fen and divided by 100. For example, "5000" gives 50.0, and a null value
		// leaves the limit at 0.
		double limitAmount = 0;

		if (amount != null) {
			limitAmount = Double.parseDouble(amount) / 100;
		}

		if (code.equals("000138")) {
			showToast("充值金额必须为" + limitAmount + "的整数倍");
		} else if (code.equals("000139")) {
			showToast("订单金额不能小于" + limitAmount);
		} else if (code.equals("000140")) {
			// The int cast makes this message show "50" where the other two show "50.0".
			showToast("订单金额不能大于" + (int)limitAmount);
		}
		
		loadingDialog.dismiss();
		if (passwordDialog.isShowing()) {
			passwordDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The WebView is destroyed when the activity ends, which releases its page and the bridge.
		balanceWebView.destroy();
	}
}
