/*
 * Lets the user top up a transit card: on opening it reads the card through a separate screen,
 * then either writes an order passed in the launching intent or creates a new charge order from
 * the typed amount. A successful order reply is posted to orderHandler, which starts the
 * card-writing screen. If writing succeeds, the recharge result screen opens and this one closes.
 * If writing is cancelled, a dialog offers a retry through the card management screen, which
 * reports back under the same request code. cardNumber and cardBalance from the read must be set
 * before confirm builds the order, and amounts typed in yuan are sent in fen.
 */
package com.bm.nfccitycard.activity.maincard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.NetRequest;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.CardManageInfoActivity;
import com.bm.nfccitycard.activity.ReadInfoActivity;
import com.bm.nfccitycard.activity.WriteCardInfoActivity;
import com.bm.nfccitycard.activity.usercenter.MyCouponActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.OrderBean;
import com.bm.nfccitycard.request.OrderService;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.util.ToolsUtil;
import com.bm.nfccitycard.view.ConfirmDialog2;
import com.bm.nfccitycard.view.NavigationBar;

import org.json.JSONException;

public class CardRechargeActivity extends BaseActivity implements OnClickListener {
    private LinearLayout couponLayout, weixinPayLayout, accountPayLayout;
    private NavigationBar navigationBar;
    private TextView cardNoText;
    private TextView cardBalanceText;
    private EditText moneyEdit;
    private CheckBox weixinPayCheck;
    private CheckBox accountPayCheck;
    private Button confirmButton;
    private int selectedPayType = 0;
    private int retryCount = 0;
    private String errorMessage = "";

    private TextView couponText;

    /**
     * Request code for the card-writing screen; the cancel-retry path through the card management
     * screen reuses it, so both report to the same branch of onActivityResult.
     */
    private static int REQUEST_WRITE_CARD = 10;
    /**
     * The what value orderHandler checks before starting the write for a newly created order.
     */
    private static int MSG_ORDER_CREATED = 0;

    private OrderService transactionApi;
    /**
     * Set only by a successful card read (request 1); the card number goes into every write
     * intent, and the balance into the order request.
     */
    private String cardNumber;
    private String cardBalance;
    private String defaultAmount = "0";
    /**
     * Filled by orderHandler from the order reply; the cancel branch of onActivityResult reads
     * same-named locals from the returned intent instead.
     */
    private String orderId = "";// 订单号
    private String txnAmount = "";// 交易金额

    // 为1时直接用传入的订单写卡
    private int launchState = 0;

    /**
     * Rejects only empty text, with a toast; any other text passes, and the two-decimal limit
     * comes from the TextWatcher set up in initData.
     */
    private boolean isAmountValid() {
        boolean result = true;

        if (TextUtils.isEmpty(moneyEdit.getText().toString())) {
            result = false;
            ToastUtil.show("充值金额不能为空");
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardrecharge);

        // findViews must run first, since initData and initListeners use the views it looks up.
        findViews();
        initData();
        initListeners();
    }

    @Override
    public void findViews() {
        navigationBar = (NavigationBar) findViewById(R.id.navbar);

        weixinPayLayout = (LinearLayout) findViewById(R.id.ll_cr_weixinpay);
        accountPayLayout = (LinearLayout) findViewById(R.id.ll_cr_zhanghupay);

        weixinPayCheck = (CheckBox) findViewById(R.id.cb_cr_weixinpay);
        accountPayCheck = (CheckBox) findViewById(R.id.cb_cr_zhanghupay);
        confirmButton = (Button) findViewById(R.id.btn_cr_confirm);
        couponLayout = (LinearLayout) findViewById(R.id.ll_cr_coupon);
        couponText = (TextView) findViewById(R.id.tv_cr_coupon);

        cardBalanceText = (TextView) findViewById(R.id.tv_rci_cardbalance);
        moneyEdit = (EditText) findViewById(R.id.et_cr_money);
        cardNoText = (TextView) findViewById(R.id.tv_rci_cardno);
    }

    @Override
    public void initData() {

        navigationBar.setTitle("卡片充值");

        // With no extra the value is -1; only 1 selects the direct-write path after the card read.
        launchState = getIntent().getIntExtra("state", -1);
        // Card reading starts as soon as the screen opens; request code 1 routes its result to the
        // first branch of onActivityResult, which fills cardNumber and cardBalance.
        startActivityForResult(new Intent(this, ReadInfoActivity.class), 1);

        transactionApi = new OrderService();

        moneyEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps at most two digits after the dot. For "12.345", dotPos is 2 and 2 + 3 = 5
                // is less than the length 6, so the text becomes "12.34" with the cursor at its
                // end. setText runs this watcher again, but the shortened text fails the length
                // test, so it stops there.
                String tempStr = s.toString();
                if (tempStr.contains(".")) {
                    int dotPos = tempStr.indexOf(".");
                    if (dotPos + 3 < tempStr.length()) {
                        String subString = tempStr.substring(0, dotPos + 3);
                        moneyEdit.setText(subString);
                        moneyEdit.setSelection(subString.length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void initListeners() {

        weixinPayLayout.setOnClickListener(this);
        accountPayLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // The checkboxes cannot be tapped directly; only their row layouts toggle them through
        // onClick, which keeps the two choices exclusive.
        weixinPayCheck.setEnabled(false);
        accountPayCheck.setEnabled(false);

        couponLayout.setOnClickListener(this);
    }

    /**
     * 读取卡片，写卡之后
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                cardNumber = data.getStringExtra("cardNo");
                cardBalance = data.getStringExtra("cardBalance");
                cardBalanceText.setText(data.getStringExtra("cardBalance") + "元");
                cardNoText.setText(cardNumber);
                // Uses the order number and amount from the launching intent instead of creating a
                // new order; the amount is turned from yuan into fen, so "12.5" becomes "1250".
                if (launchState == 1) {
                    // The amount field only displays the amount from the intent; the write itself
                    // uses the intent's values.
                    moneyEdit.setText(getIntent().getStringExtra("money"));

                    Intent intent = new Intent(this, WriteCardInfoActivity.class);
                    intent.putExtra("cardFlag", 1);
                    intent.putExtra("mOrdid", getIntent().getStringExtra("orderNum"));
                    String money = ToolsUtil.yuanToFen(getIntent().getStringExtra("money"));
                    intent.putExtra("mTxmamt", money);
                    intent.putExtra("cardNo", cardNumber);
                    intent.putExtra("chargetype", 1);
                    startActivityForResult(intent, REQUEST_WRITE_CARD);
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Only a non-empty coupon amount replaces the shown text; otherwise the previous
                // text stays.
                String couponAmount = data.getStringExtra("couponamt");
                if (!TextUtils.isEmpty(couponAmount)) {
                    couponText.setText(couponAmount);
                }
            }
        } else if (requestCode == REQUEST_WRITE_CARD) {
            if (resultCode == Activity.RESULT_OK) {
                // Without a returned intent nothing happens, and this screen stays open.
                if (data != null) {

                    // The returned amount is in fen.
                    String money = data.getStringExtra("mTxmamt");
                    Intent intent = new Intent(context, RechargeResultActivity.class);
                    intent.putExtra("orderNumber", data.getStringExtra("mOrdid"));// 订单号
                    intent.putExtra("balance", data.getStringExtra("cardBalance"));// 余额
                    intent.putExtra("time", data.getStringExtra("time"));// 交易时间
                    intent.putExtra("state", 1);
                    intent.putExtra("cardNo", cardNumber);
                    // Converts fen back to yuan for display: "1250" gives 12.5 and the string
                    // "12.5", while "1200" gives "12.0".
                    intent.putExtra("rechargeMoney", (Double.parseDouble(money) / 100) + "");
                    startActivity(intent);
                    // Closes this screen so that Back from the result screen does not return to
                    // the recharge form.
                    finish();
                }
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                // These locals shadow the fields of the same names and come from the returned
                // intent. A write screen that closed because NFC is off returns no intent.
                final String txnAmount = data.getStringExtra("mTxmamt");
                final String orderId = data.getStringExtra("mOrdid");

                // The dialog's confirm button sends the same order and amount to the card
                // management screen with cardFlag 2.
                ConfirmDialog2.Builder b = new ConfirmDialog2.Builder(this);
                final ConfirmDialog2 confirmDialog = b.create();
                b.setConfirmListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent rintent = new Intent(CardRechargeActivity.this, CardManageInfoActivity.class);

                        rintent.putExtra("cardFlag", 2);
                        rintent.putExtra("mOrdid", orderId);
                        rintent.putExtra("mTxmamt", txnAmount);
                        rintent.putExtra("cardNo", cardNumber);
                        // Reuses REQUEST_WRITE_CARD, so that screen's outcome comes back to this
                        // branch. Success opens the result screen, and a cancel that returns an
                        // intent shows this dialog again.
                        startActivityForResult(rintent, REQUEST_WRITE_CARD);
                        confirmDialog.dismiss();
                    }

                });
                confirmDialog.show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled on
     * the main looper, where starting an activity is allowed.
     */
    public Handler orderHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ORDER_CREATED) {
                OrderBean orderBean = (OrderBean) msg.obj;

                // Stores the order number and amount in the fields before the write starts.
                orderId = orderBean.ordid;
                txnAmount = orderBean.txmamt;

                Intent intent = new Intent(CardRechargeActivity.this, WriteCardInfoActivity.class);
                intent.putExtra("cardFlag", 1);

                intent.putExtra("mOrdid", orderId);
                intent.putExtra("mTxmamt", txnAmount);
                intent.putExtra("cardNo", cardNumber);
                startActivityForResult(intent, REQUEST_WRITE_CARD);
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_cr_weixinpay:
                // Toggles this box and clears the other, so at most one is checked. Tapping this
                // row while the other box is checked leaves only this one checked, and tapping it
                // again leaves none checked.
                weixinPayCheck.setChecked(weixinPayCheck.isChecked() ? false : true);
                if (accountPayCheck.isChecked()) {
                    accountPayCheck.setChecked(false);
                }
                break;
            case R.id.ll_cr_zhanghupay:
                accountPayCheck.setChecked(accountPayCheck.isChecked() ? false : true);
                if (weixinPayCheck.isChecked()) {
                    weixinPayCheck.setChecked(false);
                }
                break;
            case R.id.ll_cr_coupon:
                Intent intent1 = new Intent(this, MyCouponActivity.class);
                // Request code 2 routes the chosen coupon to onActivityResult.
                startActivityForResult(intent1, 2);
                break;
            case R.id.btn_cr_confirm:
                // An empty amount only shows the toast from isAmountValid.
                if (!isAmountValid()) {
                } else {
                    loadingDialog.show();
                    // Converts yuan text to fen, rounded, so "12.34" becomes 1234. The card
                    // balance is converted the same way, for example
                    // "5.00" becomes 500. cardBalance must already be set by a successful card
                    // read.
                    String txnAmountFen = ToolsUtil.yuanToFen(moneyEdit.getText().toString());
                    String cardBalanceFen = ToolsUtil.yuanToFen(cardBalance);

                    try {
                        // Sends the balance and the amount in fen with the card number and the
                        // stored user phone and id. Both callback outcomes close the loading
                        // dialog first.
                        transactionApi.requestChargeOrder(cardBalanceFen, txnAmountFen, "1320",
                                cardNumber, "04", "", PersonalHelper.getInstance(this).getUserPhone(),
                                PersonalHelper.getInstance(this).getUserId(), new NetRequest.ResponseCallback<BaseData>() {
                                    @Override
                                    public void onFailure(VolleyError error) {
                                        // A network failure only closes the dialog, without a
                                        // message.
                                        loadingDialog.dismiss();
                                    }

                                    @Override
                                    public void onResponse(BaseData arg0) {
                                        loadingDialog.dismiss();
                                        OrderBean orderBean = GsonParseUtil.getInstance().parseToBean(arg0.txninfo, OrderBean.class);
                                        // Only "000000" counts as success; any other code shows
                                        // the reply's description, and no write starts.
                                        if (orderBean.responsecode.equals("000000")) {
                                            ToastUtil.show("订单提交成功");
                                            Message msg = new Message();
                                            msg.what = MSG_ORDER_CREATED;
                                            msg.obj = orderBean;
                                            // Handed to orderHandler after one second;
                                            // orderHandler then stores the order and opens the
                                            // writing screen.
                                            orderHandler.sendMessageDelayed(msg, 1000);
                                        } else {
                                            ToastUtil.show(orderBean.responsedesc);
                                        }
                                    }

                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
            default:
                break;
        }
    }
}
