/*
 * Shows the outcome of a card transaction from the extras it was started with (serial number,
 * date, card type and face number) and closes when the submit button is pressed.
 */
package com.bm.nfccitycard.activity.maincard;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.view.NavigationBar;

public class CardBindingResultActivity extends BaseActivity {
	private NavigationBar navigationBar;
	private TextView systemNumView, timeView, cardNumView , cardTypeView ;
	private Button submitButton;
	
	public void findViews() {
		navigationBar = (NavigationBar) findViewById(R.id.navi);
		systemNumView = (TextView) findViewById(R.id.tv_cardbindingresult_systemnum);
		timeView = (TextView) findViewById(R.id.tv_cardbindingresult_time);
		cardNumView = (TextView) findViewById(R.id.tv_cardbindingresult_cardnum);
		cardTypeView = (TextView) findViewById(R.id.tv_cardbindingresult_cardtype);
		submitButton = (Button) findViewById(R.id.btn_cardbindingresult_submit);
		
	}

	public void initData() {
		navigationBar.setTitle("卡片挂失");
		// Each value is read from the launching intent; a missing extra makes getStringExtra
		// return null, which string concatenation shows as the text "null".
		systemNumView.setText("系统流水号:"+getIntent().getStringExtra("refnum"));
		timeView.setText("交易日期:"+getIntent().getStringExtra("time"));
		cardTypeView.setText("卡片类型"+getIntent().getStringExtra("cardtype"));
		cardNumView.setText("卡面卡号:"+getIntent().getStringExtra("cardno"));
	}

	public void setListeners() {
		// The only action is closing the screen; no result is set for the caller.
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// The layout must be set before findViews looks up views, and initData and
		// setListeners use those views.
		setContentView(R.layout.activity_cardbindingresult);
		findViews();
		initData();
		setListeners();
	}

}
