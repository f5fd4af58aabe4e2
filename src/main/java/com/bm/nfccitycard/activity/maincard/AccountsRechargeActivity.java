/*
 * Lets the user top up the stored account behind a transit card, and reads the card's own details
 * over NFC. onCreate wires the views, starts NFC foreground dispatch, pre-fills the card number
 * and loads the user's bound cards for a picker. The confirm button runs a three-request chain:
 * OrderReqNew returns an order id and amount, AccountCharge spends them, then AccBalanceQuery
 * refreshes the shown balance. A tapped card arrives through onNewIntent, which reads it over
 * IsoDep and writes its number into the card field. A loading dialog is shown before each request
 * and dismissed in both callbacks.
 */
package com.bm.nfccitycard.activity.maincard;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.card.reader.CardReader;
import com.android.card.reader.io.IsoDepConnector;
import com.android.card.reader.model.CardInfo;
import com.android.card.reader.model.TradeRecord;
import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.GeneralBean;
import com.bm.nfccitycard.bean.MyCardBean;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.Card;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.util.ToolsUtil;
import com.bm.nfccitycard.view.NavigationBar;
import com.bm.nfccitycard.view.CardListPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AccountsRechargeActivity extends BaseActivity {
    /**
     * Order id from a successful OrderReqNew reply; chargeAccount sends it, so it must be set
     * before that call.
     */
    public String orderId;

    /**
     * Amount echoed by the OrderReqNew reply, sent unchanged as txmamt in AccountCharge.
     */
    public String txAmount;
    private EditText cardNoEdit;
    private LinearLayout cardSelectLayout;
    private TextView balanceText;
    private EditText moneyEdit;
    private LinearLayout weixinPayLayout;
    private CheckBox weixinPayCheckBox;
    private LinearLayout accountPayLayout;
    private CheckBox accountPayCheckBox;
    private LinearLayout couponLayout;
    private TextView couponText;
    private Button confirmButton;
    private Button searchButton;
    private NavigationBar navigationBar;
    private ServerRequester serverRequester;

    /**
     * Bound cards from the CardBind reply; the picker popup indexes into this list by row
     * position.
     */
    private List<Card> cardList = new ArrayList<>();

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    /**
     * Most recent NFC tag that arrived in onNewIntent.
     */
    private Parcelable lastTag;

    /**
     * Read from the launch intent; onNewIntent reads the card only when this is 0.
     */
    private int cardFlag = 0;
    private String cardApdu;

    private Tag tag;
    private CardInfo cardInfo;
    /**
     * Filled from the last card read in onNewIntent: balance in yuan, serial number, and card
     * number with a "0000" prefix.
     */
    private String cardBalance, cardSerial, fullCardNo;

    public void initView() {
        navigationBar = (NavigationBar) findViewById(R.id.navbar);
        cardNoEdit = (EditText) findViewById(R.id.tv_account_cardno);
        cardSelectLayout = (LinearLayout) findViewById(R.id.ll_acc_card_down);
        balanceText = (TextView) findViewById(R.id.tv_account_accountbalance);
        moneyEdit = (EditText) findViewById(R.id.et_account_money);
        weixinPayLayout = (LinearLayout) findViewById(R.id.ll_account_weixinpay);
        weixinPayCheckBox = (CheckBox) findViewById(R.id.cb_account_weixinpay);
        accountPayLayout = (LinearLayout) findViewById(R.id.ll_account_zhanghupay);
        accountPayCheckBox = (CheckBox) findViewById(R.id.cb_account_zhanghupay);
        couponLayout = (LinearLayout) findViewById(R.id.ll_account_coupon);
        couponText = (TextView) findViewById(R.id.tv_account_coupon);
        confirmButton = (Button) findViewById(R.id.btn_account_confirm);
        searchButton = (Button) findViewById(R.id.btn_account_search);
    }

    /**
     * With no adapter, only a toast is shown. If NFC is off, the system NFC settings screen opens
     * and this screen finishes with RESULT_CANCELED.
     */
    @SuppressLint("InlinedApi")
    private void initNfc() {
        if (nfcAdapter == null) {
            showToast("您的手机不支持NFC");
        } else {
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                // FLAG_ACTIVITY_SINGLE_TOP sends foreground-dispatched tag intents to onNewIntent
                // of this same instance instead of starting a new one; onResume hands this
                // PendingIntent to enableForegroundDispatch.
                pendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                // Handles a tag carried by the launching intent. This runs before
                // readIntentExtras, so cardFlag still holds its default 0 here.
                onNewIntent(this.getIntent());
            } else if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
                ToastUtil.show("请打开NFC");
                startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
                this.setResult(RESULT_CANCELED);
                finish();
            }
        }

    }

    /**
     * Both the amount field and the balance field must be non-empty, so the user has to query the
     * balance first. Then the order request starts the OrderReqNew, AccountCharge, AccBalanceQuery
     * chain.
     */
    private void recharge() {
        if (TextUtils.isEmpty(moneyEdit.getText().toString())) {
            showToast("请输入充值金额");
        } else {
            if (TextUtils.isEmpty(balanceText.getText().toString())) {
                showToast("请查询余额");
            } else {
                loadingDialog.show();
                // Yuan to cents, rounded: "0.29" gives "29".
                System.out.println("余额" + ToolsUtil.yuanToFen(balanceText.getText().toString()));
                System.out.println("充值金额" + ToolsUtil.yuanToFen(moneyEdit.getText().toString()));
                HashMap<String, String> map = new HashMap<>();
                map.put("txncode", "OrderReqNew");
                // amounts are sent as whole cents
                map.put("cardbal", ToolsUtil.yuanToFen(balanceText.getText().toString()));
                map.put("txmamt", ToolsUtil.yuanToFen(moneyEdit.getText().toString()));
                // Order and charge requests send the card number with a "0000" prefix; the balance
                // query sends it without.
                map.put("cardno", "0000" + cardNoEdit.getText().toString());
                map.put("transtype", "11");
                map.put("paytype", "04");
                map.put("seid", "444aaxxcccaAAAAAA1");
                map.put("voucherno", PersonalHelper.getInstance(context).getUserPhone());
                map.put("accountno", PersonalHelper.getInstance(context).getUserId());
                try {
                    serverRequester.sendRequest(map, true, new RequestCallback<BaseData>() {
                        @Override
                        public void onError(VolleyError error) {
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onSuccess(BaseData data) {
                            loadingDialog.dismiss();
                            GeneralBean generalBean = GsonParseUtil.getInstance().parseToBean(data.txninfo, GeneralBean.class);
                            // "000000" is the only code treated as success; any other code shows
                            // the server's description and stops the chain.
                            if (generalBean.responsecode.equals("000000")) {
                                orderId = generalBean.ordid;
                                txAmount = generalBean.txmamt;

                                showToast("订单号获取成功,开始充值");
                                // Runs only after orderId and txAmount are stored, because
                                // chargeAccount reads both fields.
                                chargeAccount();
                            } else {
                                showToast(generalBean.responsedesc);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Second step of the recharge chain, using the order id and amount from OrderReqNew. On
     * success it issues a balance query whose reply balanceCallback shows.
     */
    private void chargeAccount() {
        HashMap<String, String> map = new HashMap<>();
        map.put("txncode", "AccountCharge");
        map.put("cardno", "0000" + cardNoEdit.getText().toString());
        map.put("ordid", orderId);
        map.put("txmamt", txAmount);
        map.put("voucherno", PersonalHelper.getInstance(context).getUserPhone());
        map.put("accountno", PersonalHelper.getInstance(context).getUserId());
        loadingDialog.show();
        try {
            serverRequester.sendRequest(map, true, new RequestCallback<BaseData>() {
                @Override
                public void onError(VolleyError error) {
                    loadingDialog.dismiss();
                }

                @Override
                public void onSuccess(BaseData data) {
                    loadingDialog.dismiss();
                    GeneralBean generalBean = GsonParseUtil.getInstance().parseToBean(data.txninfo, GeneralBean.class);
                    if (generalBean.responsecode.equalsIgnoreCase("000000")) {
                        showToast("充值成功");


                        loadingDialog.show();
                        HashMap<String, String> map = new HashMap<>();
                        map.put("txncode", "AccBalanceQuery");
                        map.put("cardno", cardNoEdit.getText().toString());
                        try {
                            serverRequester.sendRequest(map, true, balanceCallback);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        showToast(generalBean.responsedesc);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the search button and the post-charge refresh. It takes the balance the server
     * sends in cents and shows it in yuan.
     */
    private RequestCallback<BaseData> balanceCallback = new RequestCallback<BaseData>() {

        @Override
        public void onError(VolleyError error) {
            loadingDialog.dismiss();
        }

        @Override
        public void onSuccess(BaseData data) {
            loadingDialog.dismiss();
            GeneralBean generalBean = GsonParseUtil.getInstance().parseToBean(data.txninfo, GeneralBean.class);
            if (generalBean.responsecode.equals("000000")) {

                // accbalance must be numeric text or parseDouble throws. For example, "1250"
                // divided by 100 is shown as "12.5".
                balanceText.setText("" + Double.parseDouble(generalBean.accbalance) / 100);
            } else {
                showToast(generalBean.responsedesc);
            }
        }
    };

    /**
     * Must run after initView, because it writes to views. nfcAdapter is looked up before initNfc,
     * which depends on it.
     */
    public void initData() {
        navigationBar.setTitle("账户充值");
        serverRequester = new ServerRequester(context);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Pre-fills the card number passed by the calling screen; a tag read in onNewIntent can
        // overwrite it.
        cardNoEdit.setText(getIntent().getStringExtra("cardNo"));

        initNfc();
        readIntentExtras();

        loadingDialog.show();
        HashMap<String, String> map = new HashMap<>();
        map.put("txncode", "CardBind");
        map.put("optype", "3");
        map.put("voucherno", PersonalHelper.getInstance(context).getUserPhone());
        try {
            // CardBind with optype "3" returns the user's bound cards, keyed by the phone number
            // as voucherno.
            serverRequester.sendRequest(map, true, createCardListCallback());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void readIntentExtras() {
        cardFlag = getIntent().getIntExtra("cardFlag", 0);
        cardApdu = getIntent().getStringExtra("cardApdu");
    }

    private RequestCallback<BaseData> createCardListCallback() {
        return new RequestCallback<BaseData>() {
            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(BaseData data) {
                loadingDialog.dismiss();
                MyCardBean myCardBean = GsonParseUtil.getInstance().parseToBean(data.txninfo, MyCardBean.class);
                if (myCardBean.responsecode.equals("000000")) {
                    // Appends without clearing, so each successful reply adds its cards to the end
                    // of the list.
                    cardList.addAll(myCardBean.cardlist);
                }
            }
        };
    }

    public void setListener() {
        cardSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CardListPopup cardPopup = new CardListPopup(context, cardNoEdit, cardList);
                cardPopup.show();
                // The popup rows match cardList order, so position picks the same card whose
                // number goes into the field.
                cardPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        cardNoEdit.setText(cardList.get(position).cardno);
                        cardPopup.dismiss();
                    }
                });
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadingDialog.show();
                HashMap<String, String> map = new HashMap<>();
                map.put("txncode", "AccBalanceQuery");
                map.put("cardno", cardNoEdit.getText().toString());
                try {
                    serverRequester.sendRequest(map, true, balanceCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recharge();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accountsrecharge);

        // Order matters: views must exist before initData fills them, and setListener uses
        // serverRequester created in initData.
        initView();
        initData();
        setListener();

    }

    /**
     * Also called directly from initNfc with the launch intent. Intents without a tag extra only
     * print a message.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {

            lastTag = tag;

            IsoDep tech = IsoDep.get(tag);
            IsoDepConnector connector = new IsoDepConnector(tech);
            // The connection is opened for every tag, but data is read only when cardFlag is 0.
            connector.connect();
            // cardInfo is reset before reading, so a failed read leaves an empty CardInfo rather
            // than the previous card's data.
            cardInfo = new CardInfo();
            try {
                if (cardFlag == 0) {
                    cardInfo = CardReader.readCard(tech);
                    // The card reports its balance in cents; it is converted to a yuan string for
                    // cardBalance.
                    cardBalance = ToolsUtil.convertPennyToYuan(
                            Double.parseDouble(cardInfo.getBalance()));
                    cardSerial = cardInfo.getSerialNo();
                    cardNoEdit.setText(cardInfo.getCardNo());
                    fullCardNo = "0000" + cardInfo.getCardNo();
                    Log.e("----cardNo----", cardInfo.getCardNo());
                    Log.e("getCardTradeDtls", cardInfo.getTradeRecords().size() + "");
                    List<TradeRecord> logList = cardInfo.getTradeRecords();
                    // The card's trade records are stored on the application object for other
                    // screens to read.
                    HRBCSTApplication.getInstance().setCardTradeDtls(logList);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("tag为空");
        }
    }

    /**
     * Pairs with enableForegroundDispatch in onResume, since dispatch may only be active while
     * this activity is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        if (nfcAdapter != null) {
            System.out.println("nfc:" + nfcAdapter.isEnabled());
            // Uses the PendingIntent built in initNfc and the filters and tech lists declared by
            // CardReader, so matching tags come to this activity while it is resumed.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent,
                    CardReader.intentFilters, CardReader.techLists);
        }
    }
}
