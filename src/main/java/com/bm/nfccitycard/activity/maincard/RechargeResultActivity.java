/*
 * Shows the outcome of a card recharge from values passed in the launching Intent: the result
 * state, order number, amount, card number, time and balance. onCreate inflates the layout and
 * then calls findViews, initData and bindListeners in that order, because initData writes into the
 * views that findViews looks up. The home button and the back key both leave for MainActivity.
 * Before doing so they finish this screen and any ReadCardInfoActivity still tracked by
 * AppManager.
 */
package com.bm.nfccitycard.activity.maincard;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.corelibs.AppManager;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.MainActivity;
import com.bm.nfccitycard.view.NavigationBar;

public class RechargeResultActivity extends BaseActivity {
    private ImageView stateImage;
    private TextView stateText;
    private TextView orderNumText, cardNoText;
    private TextView priceText;//支付金额
    private TextView balanceText;//账户余额
    private TextView homeButton;//回到首页按钮
    private NavigationBar navBar;
    private TextView timeText;
    /**
     * Read from the "state" extra; 1 means success and -1 means failure.
     */
    private int resultState;//交易结果状态

    @Override
    public void findViews() {
        stateImage = (ImageView) findViewById(R.id.iv_recharge_stateimage);
        stateText = (TextView) findViewById(R.id.tv_recharge_statetxte);
        orderNumText = (TextView) findViewById(R.id.tv_rc_ordernum);
        priceText = (TextView) findViewById(R.id.tv_rc_price);
        balanceText = (TextView) findViewById(R.id.tvv_rc_cardbalance);
        homeButton = (TextView) findViewById(R.id.tv_rc_gohome);
        timeText = (TextView) findViewById(R.id.tv_rc_ordertime);
        navBar = (NavigationBar) findViewById(R.id.navbar);
        cardNoText = (TextView) findViewById(R.id.tv_rc_cardno);
    }

    @Override
    public void initData() {
        navBar.setTitle("充值结果");
        // When the extra is absent this is 0, which matches neither case below.
        resultState = getIntent().getIntExtra("state", 0);
        // Only 1 and -1 change the image and message; any other value leaves them as defined in
        // the layout.
        switch (resultState) {
            case 1:
                stateImage.setBackgroundResource(R.drawable.expression_right);
                stateText.setText("恭喜您，充值成功！");
                break;
            case -1:
                stateImage.setBackgroundResource(R.drawable.expression_failure);
                stateText.setText("很遗憾，交易失败！");
                break;
        }
        orderNumText.setText(getIntent().getStringExtra("orderNumber"));
        priceText.setText(getIntent().getStringExtra("rechargeMoney") + "元");
        balanceText.setText(getIntent().getStringExtra("balance元"));
        timeText.setText(getIntent().getStringExtra("time"));
        try {
            // Drops the first four characters, so "1234567890" shows as "567890". If the extra is
            // missing or shorter than four characters, the exception is swallowed and the field
            // keeps its layout text.
            cardNoText.setText(getIntent().getStringExtra("cardNo").substring(4, getIntent().getStringExtra("cardNo").length()));
        } catch (Exception e) {

        }
        // The balance extra is parsed as a double before the suffix is added, so "12" shows as
        // "12.0元" and "12.5" as "12.5元".
        balanceText.setText(Double.parseDouble(getIntent().getStringExtra("balance")) + "元");
    }

    @Override
    public void bindListeners() {
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks only act after a successful recharge; on any other state the button does
                // nothing.
                if (resultState == 1) {
                    finish();
                    // ReadCardInfoActivity is finished only when AppManager still holds it and it
                    // is not destroyed, which clears it from under MainActivity.
                    if (AppManager.getInstance().getActivity(ReadCardInfoActivity.class) != null && !AppManager.getInstance().getActivity(ReadCardInfoActivity.class).isDestroyed()) {
                        AppManager.getInstance().finishActivity(ReadCardInfoActivity.class);
                    }
                    startActivity(new Intent(context, MainActivity.class));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rechargeresult);
        findViews();
        initData();
        bindListeners();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Unlike the home button, the back key leaves this way whatever the result state, and it
        // consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            if (AppManager.getInstance().getActivity(ReadCardInfoActivity.class) != null && !AppManager.getInstance().getActivity(ReadCardInfoActivity.class).isDestroyed()) {
                AppManager.getInstance().finishActivity(ReadCardInfoActivity.class);
            }
            startActivity(new Intent(context, MainActivity.class));
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

}
