/*
 * Shows the outcome of a recharge from the extras of the launching intent and offers one follow-up
 * button. onCreate reads the intent action first, then binds the views, fills them in loadResult
 * and wires the button. This order matters because loadResult uses both the action and the bound
 * views. The status extra, with "1" meaning success, decides the icon, the texts, whether the
 * balance row shows and where the button leads.
 */
package com.bm.nfccitycard.activity1.card;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity1.HomePagerActivity;
import com.bm.nfccitycard.util.CommonUtil;
import com.bm.nfccitycard.util.ToolsUtil;

/**
 * 充值结果
 *
 */
public class CardRechargeResultActivity extends BaseActivity {

    //----------------------空间----------------------
    private TextView titleText = null;

    private ImageView resultIcon = null;
    private TextView resultText = null;
    private TextView orderIdText = null;
    private TextView cardNoText = null;
    private TextView dateText = null;
    private TextView moneyText = null;
    private LinearLayout balanceLayout = null;
    private TextView balanceText = null;
    private Button operationButton = null;

    //----------------------变量----------------------
    private String action = null;
    /**
     * Set from the status extra in loadResult and read again by the button listener. "1" is
     * success, and any other value, including null, is treated as failure.
     */
    String status = "";

    public void findViews() {
        titleText = (TextView)findViewById(R.id.tv_titlebar_title);
        titleText.setText("充值结果");

        resultIcon = (ImageView)findViewById(R.id.iv_recharge_result);
        resultText = (TextView)findViewById(R.id.tv_recharge_result);
        orderIdText = (TextView)findViewById(R.id.tv_recharge_orderId);
        cardNoText = (TextView)findViewById(R.id.tv_recharge_cardno);
        dateText = (TextView)findViewById(R.id.tv_recharge_date);
        moneyText = (TextView)findViewById(R.id.tv_recharge_money);
        balanceLayout = (LinearLayout)findViewById(R.id.ll_recharge_balance);
        balanceText = (TextView)findViewById(R.id.tv_recharge_balance);
        operationButton = (Button)findViewById(R.id.btn_recharge_operation);
    }

    public void loadResult() {
        status = getIntent().getStringExtra("status");
        if ("1".equals(status)) {
            resultIcon.setBackgroundResource(R.drawable.ic_recharge_succeed);
            resultText.setText("恭喜您，充值成功！");
            operationButton.setText("返回首页");

            // On success the balance row is hidden only for the card-order recharge action. A null
            // action or any other action shows it.
            if (action != null) {
                if (action.equals("卡片订单充值")) {
                    balanceLayout.setVisibility(View.GONE);
                } else {
                    balanceLayout.setVisibility(View.VISIBLE);
                }
            } else {
                balanceLayout.setVisibility(View.VISIBLE);
            }
        } else {
            resultIcon.setBackgroundResource(R.drawable.ic_recharge_failure);
            resultText.setText("充值失败！");
            operationButton.setText("继续充值");
            balanceLayout.setVisibility(View.GONE);
        }

        orderIdText.setText(getIntent().getStringExtra("orderId"));
        cardNoText.setText(getIntent().getStringExtra("cardno"));
        dateText.setText(ToolsUtil.ConvertStandardTime(getIntent().getStringExtra("date")));
        // The money extra must parse as a number, and the converted value is shown with a 元
        // suffix.
        moneyText.setText(ToolsUtil.convertPennyToYuan(Double.parseDouble(getIntent().getStringExtra("money"))) + "元");
        if (!getIntent().getStringExtra("balance").equals("")) {
            CommonUtil.getNumber(getIntent().getStringExtra("balance"));
            // The shown balance is the sum of the money and balance extras before conversion. For
            // example, money "1000" and balance "2500" pass 3500 to convertPennyToYuan.
            balanceText.setText(ToolsUtil.convertPennyToYuan(Double.parseDouble(getIntent().getStringExtra("money")) + Double.parseDouble(getIntent().getStringExtra("balance"))) + "元");
        }

    }

    public void setListeners() {
        operationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Success opens the home page and leaves this screen on the stack. Failure reopens
                // the recharge screen and finishes this one. Both reuse the inherited intent
                // object with a new target class.
                if ("1".equals(status)) {
                    startActivity(intent.setClass(context, HomePagerActivity.class));
                } else {
                    startActivity(intent.setClass(context, CardRechargeActivity.class));
                    finish();
                }
            }
        });
    }

    //-------------------预设界面------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_recharge_result);

        action = getIntent().getAction();

        findViews();
        loadResult();
        setListeners();
    }
}
