/*
 * Shows one order's number, card, amount, time and state from the extras set by MyOrderActivity,
 * and lets the user resume a recharge. initData copies the extras into the labels and keeps
 * orderState. The click listener on the continue control later reads orderState to choose between
 * opening CardRechargeActivity and closing the screen.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.maincard.CardRechargeActivity;
import com.bm.nfccitycard.view.NavigationBar;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {

	private NavigationBar navBar;
	private TextView orderNumView,cardNumView,amountView,orderDateView,statusView,continueButton;
	/**
	 * Order state from the "orderState" extra, or -1 when the extra is absent.
	 */
	private int orderState;

	@Override
	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		orderNumView = (TextView) findViewById(R.id.tv_od_number);
		cardNumView=(TextView) findViewById(R.id.tv_od_carnum);
		amountView=(TextView) findViewById(R.id.tv_od_zhanghu);
		orderDateView=(TextView) findViewById(R.id.tv_od_orderdate);
		statusView=(TextView) findViewById(R.id.tv_od_orderstatus);
		continueButton= (TextView) findViewById(R.id.btn_od_continue);

	}

	@Override
	public void initData() {
		navBar.setTitle("订单详情");
		orderNumView.setText(getIntent().getStringExtra("orderNum"));
		cardNumView.setText(getIntent().getStringExtra("cardno"));
		// "money" arrives already formatted by the list screen; only the unit is appended here.
		amountView.setText(getIntent().getStringExtra("money")+"元");
		orderDateView.setText(getIntent().getStringExtra("time"));

		orderState=getIntent().getIntExtra("orderState",-1);
		// The continue control and the status label always get the same text. States 1 and 3 read
		// "continue recharge", the other states match the list screen's labels, and -1 or any
		// value above 9 leaves both unchanged.
		switch (orderState) {
		case 0:continueButton.setText("未支付");
			statusView.setText("未支付");
			break;
		case 1:continueButton.setText("继续充值");
			statusView.setText("继续充值");
			break;
		case 2:continueButton.setText("充值失败");
			statusView.setText("充值失败");
			break;
		case 3:continueButton.setText("继续充值");
			statusView.setText("继续充值");
			break;
		case 4:continueButton.setText("充值失败");
			statusView.setText("充值失败");
			break;
		case 5:continueButton.setText("充值成功");
			statusView.setText("充值成功");
			break;
		case 6:continueButton.setText("充值失败");
			statusView.setText("充值失败");
			break;
		case 7:continueButton.setText("充值失败");
			statusView.setText("充值失败");
			break;
		case 8:continueButton.setText("退款申请");
			statusView.setText("退款申请");
			break;
		case 9:continueButton.setText("退款成功");
			statusView.setText("退款成功");
			break;

		default:
			break;
		}

	}

	@Override
	public void initListeners() {
		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// States 1 and 3 can resume the recharge; any other state just closes the screen.
				if (orderState==1||orderState==3) {
					Intent intent = new Intent(context,CardRechargeActivity.class);
					// The order number is read back from its label, which holds the "orderNum"
					// extra. The value 1 is sent as the recharge screen's "state" extra.
					intent.putExtra("orderNum",orderNumView.getText().toString().trim());
					intent.putExtra("money",getIntent().getStringExtra("money"));
					intent.putExtra("state",1);
					startActivity(intent);
				}else {
					finish();
				}
				
			}
		});
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail);
		findViews();
		initData();
		initListeners();
	}
}
