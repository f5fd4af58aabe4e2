/*
 * Shows the customer's account number, balance and status, and links to the recharge and
 * transaction query screens. initData calls loadAccount, which sends an AccBalanceQuery request
 * and, on success, reveals the main layout and fills its texts. The masked number and balance text
 * are copied into fields that the pay button passes to AccountReChargeActivity. When recharge
 * returns the matching result code, the layout is hidden and the account is loaded again.
 */
package com.bm.nfccitycard.activity1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.RequestHelper;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.entity.Account;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.ToolsUtil;
import com.bm.nfccitycard.util.UserInfoUtil;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 账户管理界面
 *
 */
public class AccountManageActivity extends BaseActivity{
	private LinearLayout mainLayout = null;
	private TextView accountNoText = null;
	private TextView balanceText = null;
	private TextView statusText = null;
	private Button dealQueryButton = null;
	private Button payButton = null;
	private ServerRequester requester = null;
	/**
	 * Used both as the request code and as the result code the recharge screen must return to
	 * trigger a reload.
	 */
	private int rechargeRequestCode = 100;
	/**
	 * Filled only after a successful load; before that, the pay button passes empty strings.
	 */
	private String accountNo = "";
	private String balance = "";
	private TextView titleView;
	public void findViews(){
		titleView = (TextView) findViewById(R.id.tv_titlebar_title);
		titleView.setText("账户管理");
		mainLayout = (LinearLayout) findViewById(R.id.ll_account_manage_main);
		accountNoText = (TextView) findViewById(R.id.tv_account_manage_accountNo);
		balanceText = (TextView) findViewById(R.id.tv_account_manage_balance);
		statusText = (TextView) findViewById(R.id.tv_account_manage_status);
		dealQueryButton = (Button) findViewById(R.id.btn_account_manage_deal_query);
		payButton = (Button) findViewById(R.id.btn_account_manage_pay);
	}
	public void initData(){
		requester = new ServerRequester(context);
		loadAccount();
	}
	public void initListeners(){
		payButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Both values are display strings: the masked number and the amount followed by "元".
				intent.putExtra("accountNo", accountNo);
				intent.putExtra("balance", balance);
				startActivityForResult(intent.setClass(context, AccountReChargeActivity.class), rechargeRequestCode);
			}
		});
		dealQueryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context, AccountDealQueryActivity.class));
			}
		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must equal 100, so any other result, including a plain RESULT_OK, leaves the
		// shown values unchanged.
		if (rechargeRequestCode == requestCode && rechargeRequestCode == resultCode) {
			// Hidden while reloading so the old balance isn't shown; loadAccount makes it visible
			// again only on a 000000 response.
			mainLayout.setVisibility(View.GONE);
			loadAccount();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_account_manage);
		findViews();
		initData();
		initListeners();
	}

	/**
	 * On network failure the screen closes with a toast. A code other than 000000 only shows a
	 * toast and leaves the layout with whatever visibility it already had.
	 */
	private void loadAccount(){
		loadingDialog.show();
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("txncode", "AccBalanceQuery");
		param.put("customerno", UserInfoUtil.init(context).getUserId());
		try {
			requester.sendRequest(param, true, new RequestHelper.ResponseCallback<BaseData>() {

				@Override
				public void onFailure(VolleyError error) {
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
					finish();
				}

				@Override
				public void onSuccess(BaseData result) {
					loadingDialog.dismiss();
					System.out.println("===账户管理======="+result.txninfo);
					Account bean = GsonParseUtil.getInstance().parseToBean(result.txninfo, Account.class);
					if (bean.responsecode.equals("000000")) {
						mainLayout.setVisibility(View.VISIBLE);
						// The shown number comes from the stored user's ID number, not the
						// response. The first four and last four characters are kept with ten
						// asterisks between them, so any value always displays as 4 + 10 + 4
						// characters.
						String accountNoStr=UserInfoUtil.init(context).getUserIDNo();
						accountNoText.setText(accountNoStr.substring(0, 4) + "**********" + accountNoStr.substring(accountNoStr.length() - 4, accountNoStr.length()));
						// accbalance is parsed as a double, formatted by
						// ToolsUtil.convertPennyToYuan, and followed by 元.
						balanceText.setText(ToolsUtil.convertPennyToYuan(Double.parseDouble(bean.accbalance)) + "元");
						statusText.setText(bean.accstatedesc);
						// Reads back the displayed strings so the recharge screen receives exactly
						// what is on screen.
						accountNo = accountNoText.getText().toString();
						balance = balanceText.getText().toString();
					}else {
						showToast(bean.responsedesc);
					}

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
