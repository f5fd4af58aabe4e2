/*
 * Reads a contactless transit card over NFC, lets the user pick an amount in an embedded web page,
 * and tops the card up through a bank gateway or the user's account balance. A card tap fills the
 * card number and balance. A confirmed password submits an order, and a second tap starts the
 * charge. The charge runs as numbered server rounds: each reply carries card commands, and the
 * card's answers go back in the next round. A specific failure code switches to exception mode,
 * where the same card must be tapped again and card-management rounds settle the result.
 * chargeSeq, the last APDU fields, orderId, exceptionFlag and pendingRecharge carry state between
 * these asynchronous steps.
 */
package com.bm.nfccitycard.activity1.card;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.card.reader.CardReader;
import com.android.card.reader.connection.CardConnection;
import com.android.card.reader.model.CardInfo;
import com.android.volley.VolleyError;
import com.bm.corelibs.net.RequestHelper.ResponseCallback;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity1.PayOrderActivity;
import com.bm.nfccitycard.activity1.personalcentre.OrderListActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.Account;
import com.bm.nfccitycard.entity.AuthQuery;
import com.bm.nfccitycard.entity.Order;
import com.bm.nfccitycard.entity.OrderBean;
import com.bm.nfccitycard.entity.Recharge;
import com.bm.nfccitycard.util.EncryptionUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.ShowMessageUtil;
import com.bm.nfccitycard.util.ToolsUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.ConfirmDialog;
import com.bm.nfccitycard.view.NoScrollWebView;
import com.bm.nfccitycard.view.PasswordDialog;
import com.bm.nfccitycard.view.CustomDialog.AlertDialogBuilder;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Screen that drives the whole recharge flow. onCreate must bind views before initNfcAndDialogs,
 * because that method may already process a launch intent and query the balance.
 */
public class CardRechargeActivity extends BaseActivity {

    private TextView titleView = null;
    private TextView cardNoView = null;
    /**
     * Last card number read. In exception mode it is restored to the earlier card's number when a
     * different card is tapped.
     */
    private String cardNo = "";
    private TextView cardBalanceView = null;
    /**
     * Raw balance string from the card, in fen, since the display converts it with
     * convertPennyToYuan. It is frozen once exceptionFlag is set, so the result screen still gets
     * the balance read before the charge.
     */
    private String cardBalance = "";

    private LinearLayout operationLayout = null;
    private LinearLayout bankPayLayout = null;
    private ImageView bankPayImage = null;
    private LinearLayout identityPayLayout = null;
    private ImageView identityPayImage = null;
    private int payType = 1;// 1-网关支付,2-余额支付
    private PasswordDialog passwordDialog = null;

    private Button verifyButton = null;

    private ServerRequester requester = null;
    /**
     * Only the value 0 leads onNewIntent to read the card.
     */
    int readPhase = 0;

    // NFC读卡配置
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private Tag tag;
    private CardInfo cardInfo;

    // 提示对话框
    private AlertDialogBuilder dialogBuilder;

    /**
     * Set to true here and not read anywhere in this class.
     */
    private boolean cardReadEnabled = true;
    /**
     * Becomes 1 after returning from the authorization screen. queryPayAuth then shows a dialog
     * instead of opening that screen again.
     */
    private int authRequested = 0;

    /**
     * Set when an order is created. The next card tap starts chargeCard once, and the flag is
     * cleared before the call.
     */
    private Boolean pendingRecharge = false;

    /**
     * Round index sent as reqseq. chargeCard finishes on a success at round 2 and cardManage on a
     * success at round 1. A new tap, a network failure or an exception resets it to 0.
     */
    private int chargeSeq = 0;
    /**
     * Command count the server returned in the previous round; it is echoed back as lstapdunum.
     */
    private int lastApduNum = 0;
    /**
     * Comma-joined card responses to the previous round's commands, in the same order as the
     * commands.
     */
    private String lastApduList = "";
    /**
     * Set by showChargeException. The next tap must be the same card and runs cardManage instead
     * of a normal charge.
     */
    private boolean exceptionFlag = false;

    /**
     * Order id and amount from the OrderReqNew reply; every later charge, card-management and
     * order-query request reuses them.
     */
    private String orderId = "";
    private String orderAmount = "";
    private String cardDeposit;
    /**
     * 卡片状态
     */
    private String cardUseState;

    private PopupWindow readCardPopup = null;
    private View readCardView = null;
    private Button readCardButton = null;
    /**
     * Counts down 120 seconds in 1-second ticks from initReadCardPopup. If no card is tapped
     * before it ends, the activity finishes.
     */
    ReadCardTimer readCardTimer = new ReadCardTimer(120000, 1000);
    /**
     * Account balance in yuan, parsed from AccBalanceQuery. It stays null until that query
     * succeeds.
     */
    private Double balanceValue;
    private TextView balanceView;
    private LinearLayout balanceLayout;
    private ConfirmDialog exceptionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_card_recharge);
        // Dims what lies behind this window. onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        bindViews();
        initNfcAndDialogs();
        initWebView();
        bindListeners();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled so its onFinish cannot call finish after destruction. The popup
        // is dismissed so its window is not left attached to a dead activity.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        webView.destroy();
        readCardTimer.cancel();
        if (readCardPopup != null && readCardPopup.isShowing()) readCardPopup.dismiss();
    }

    @Override
    protected void onNewIntent(final Intent newIntent) {
        // A new tap always starts the charge rounds from zero. The operation panel stays hidden
        // until the card has been read.
        chargeSeq = 0;
        operationLayout.setVisibility(View.GONE);
        // The tag is handled 100 ms later on the handler, not inside the intent callback.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tag = newIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag != null) {
                    // MifareClassic.get returns non-null only for Mifare Classic tags. Those are
                    // rejected, and only IsoDep cards go on.
                    MifareClassic mMifareClassic = MifareClassic.get(tag);
                    if (mMifareClassic != null) {
                        showToast("M1卡不支持");
                    } else {
                        // A tap ends the waiting state: the prompt popup, any open password dialog
                        // and the 120-second countdown are all closed.
                        readCardPopup.dismiss();
                        if (passwordDialog.isShowing()) passwordDialog.dismiss();
                        readCardTimer.cancel();
                        IsoDep isoDep = IsoDep.get(tag);
                        CardConnection connection = new CardConnection(isoDep);
                        connection.open();
                        try {
                            if (readPhase == 0) {
                                cardInfo = CardReader.readCard(isoDep);
                                if (TextUtils.isEmpty(cardInfo.getCardNo())) {
                                    showToast("该卡不支持");
                                }
                                // 以下是读完卡后的设置
                                cardNoView.setText(cardInfo.getCardNo());
                                String previousCardNo = cardNo;
                                cardNo = cardInfo.getCardNo();
                                // The card reports its balance in fen. For example, "1250" shows
                                // as the yuan value convertPennyToYuan gives, followed by 元.
                                cardBalanceView.setText(ToolsUtil.convertPennyToYuan(Double.parseDouble(cardInfo.getBalance())) + "元");
                                if (!exceptionFlag) cardBalance = cardInfo.getBalance();
                                cardDeposit = cardInfo.getAttribute();
                                cardUseState = cardInfo.getExtraAttribute();
                                operationLayout.setVisibility(View.VISIBLE);
                                // Exception mode hides the operation panel again. The same card
                                // number resumes through cardManage; a different card only gets a
                                // prompt to tap the earlier card.
                                if (exceptionFlag) {
                                    operationLayout.setVisibility(View.GONE);
                                    if (previousCardNo.equals(cardInfo.getCardNo())) {
                                        cardManage();
                                    } else {
                                        // The card recharged before stays the one asked for.
                                        cardNo = previousCardNo;
                                        final ConfirmDialog confirmDialog = new ConfirmDialog(context, R.style.customDialog);
                                        confirmDialog.setCancelable(false);
                                        confirmDialog.setTitleText("请贴之前充值的卡片");
                                        confirmDialog.setMessageText("");
                                        confirmDialog.setButtonText("确认");
                                        confirmDialog.setOnButtonClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                confirmDialog.dismiss();
                                            }
                                        });
                                        confirmDialog.show();
                                    }
                                } else if (pendingRecharge) {
                                    pendingRecharge = false;
                                    chargeCard();
                                }
                                connection.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch must be turned off before the activity leaves the foreground, or the
        // platform raises an error.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null && nfcPendingIntent != null) {
            // Taps are sent to this activity only while it is resumed. CardReader supplies the
            // intent filters and tech lists that decide which tags match.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, CardReader.INTENT_FILTERS, CardReader.TECH_LISTS);
        }
    }

    boolean firstFocus = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A PopupWindow needs an attached window token, and first focus is when that is ready.
        // firstFocus stops later focus changes from showing the popup again.
        if (hasFocus && firstFocus) {
            showReadCardPopup();
            firstFocus = false;
        }
    }

    private NoScrollWebView webView;
    private String selectAmountUrl;
    /**
     * Amount in yuan as text, set only from the web page through JsBridge. It stays null until the
     * page reports a value.
     */
    private String rechargeAmount;

    private void initWebView() {
        webView = (NoScrollWebView) findViewById(R.id.webview_balance);
        // 设置支持js
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript must be on both for the bridge object and for the showInfoFromJava calls made
        // through loadUrl.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // 添加支持js对象
        webView.addJavascriptInterface(new JsBridge(CardRechargeActivity.this), "AndroidWebView");

        // 加载网页
        selectAmountUrl = "https://wechat.cardservice.example/intelligenceCard-weChat/app/selectAmt.jsp";
        webView.loadUrl(selectAmountUrl);
        // The client is set after loadUrl, but it still receives this first page's onPageFinished,
        // which sends the pay type to the page.
        webView.setWebViewClient(new PayWebViewClient());

    }

    // 接收网页传来的充值金额
    private class JsBridge {

        private Context context;

        public JsBridge(Context context) {
            super();
            this.context = context;
        }

        @JavascriptInterface
        public void showInfoFromJs(String value) {
            // 值为0000时取账户余额
            if (value.equals("0000")) {
                rechargeAmount = "" + String.valueOf(balanceValue);
            } else {
                rechargeAmount = value;
            }
        }
    }

    // 提交充值订单
    private void submitOrder() {
        // The loading dialog is shown before the amount check, so an empty amount returns with it
        // still on screen.
        loadingDialog.show();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("txncode", "OrderReqNew");
        if (rechargeAmount.equals("")) {
            ToastUtil.show("请输入充值金额");
            return;
        } else {
            // The amount in yuan is converted to fen with yuanToFen. The two pay types differ only
            // in the fixed payinst and transsubtype codes.
            map.put("txmamt", ToolsUtil.yuanToFen(rechargeAmount));
            map.put("transtype", "00");
            if (1 == payType) {
                map.put("paytype", "02");
                map.put("payinst", "30000006");
                map.put("transsubtype", "00");
            } else {
                map.put("paytype", "02");
                map.put("payinst", "30000004");
                map.put("transsubtype", "05");
            }
            // Deposit, use state and balance come from the last card read, so a card must have
            // been read before this runs.
            map.put("carddeposit", cardDeposit);
            map.put("usestate", cardUseState);
            map.put("cardbal", cardBalance);
            map.put("cardno", cardNoView.getText().toString());
            map.put("voucherno", UserInfoUtil.init(context).getUserPhone());
            map.put("customerno", UserInfoUtil.init(context).getUserId());
            JsonObject jsonObject = new JsonObject();
            // The password is encrypted together with the user's phone number. It is sent as JSON
            // inside the attach field.
            jsonObject.addProperty("accoutpassword", EncryptionUtil.password(UserInfoUtil.init(context).getUserPhone(), passwordDialog.getPassword()));
            map.put("attach", jsonObject.toString());
            try {
                requester.request(map, true, new ResponseCallback<BaseData>() {

                    @Override
                    public void onFailure(VolleyError error) {
                        loadingDialog.dismiss();
                        if (passwordDialog.isShowing()) passwordDialog.dismiss();
                        showToast("服务器连接超时，请稍后再试");
                    }

                    @Override
                    public void onSuccess(BaseData data) {
                        System.out.println("===生成订单号=======" + data.txninfo);
                        Order order = GsonParseUtil.getInstance().parseToBean(data.txninfo, Order.class);
                        // On success the order id and server-confirmed amount are stored, and
                        // pendingRecharge is armed. The popup asks for a second tap, and
                        // onNewIntent then starts chargeCard.
                        if (order.responsecode.equals("000000")) {
                            loadingDialog.dismiss();
                            if (passwordDialog.isShowing()) passwordDialog.dismiss();
                            orderId = order.ordid;
                            orderAmount = order.txmamt;
                            pendingRecharge = true;
                            readCardButton.setText("请重新贴卡片，操作过程中请勿离卡");
                            showReadCardPopup();
                        } else if (order.responsecode.equals("000138") || order.responsecode.equals("000139")
                                || order.responsecode.equals("000140")) {
                            // These three codes report an amount rule. attach1 carries the limit
                            // in fen, which showRechargeError formats.
                            showRechargeError(order.attach1, order.responsecode);
                        } else {
                            showToast(order.responsedesc);
                            loadingDialog.dismiss();
                            if (passwordDialog.isShowing()) passwordDialog.dismiss();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param txnsum 以分为单位的金额
     * @param responsecode 响应码
     */
    private void showRechargeError(String txnsum, String responsecode) {
        // The limit arrives in fen and is divided by 100. For example, "5000" gives 50.0, so the
        // messages show "50.0", while the maximum case casts to int and shows "50". A null txnsum
        // leaves 0.0.
        double limitAmount = 0d;
        if (txnsum != null) {
            limitAmount = Double.parseDouble(txnsum) / 100;
        }
        if (responsecode.equals("000138")) {
            showToast("充值金额必须为" + limitAmount + "的整数倍");
        } else if (responsecode.equals("000139")) {
            showToast("订单金额不能小于" + limitAmount);
        } else if (responsecode.equals("000140")) {
            showToast("订单金额不能大于" + (int) limitAmount);
        }
        loadingDialog.dismiss();
        if (passwordDialog.isShowing()) passwordDialog.dismiss();
    }

    /**
     * Drives the read-card prompt. Each tick rewrites the button with the seconds left, and the
     * end of the countdown closes the activity. setTipButton must be called before start, because
     * onTick writes to tipButton.
     */
    public class ReadCardTimer extends CountDownTimer {
        private Button tipButton;

        public ReadCardTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * 格式化时间字符串位两位
         *
         * @param time
         * @return
         */
        private String formatTime(String time) {
            // Pads a single digit with a leading zero. For example, "7" becomes "07" and "15"
            // stays the same.
            if (time.length() == 1) {
                time = "0" + time;
            }
            return time;
        }

        public void setTipButton(Button button) {
            this.tipButton = button;
        }

        @Override
        public void onFinish() {
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are truncated. For example, 9500 ms left gives 9, shown as "09".
            long time = millisUntilFinished / 1000;
            System.out.println("=====请按左图所示，将卡片放于手机NFC感应区请在" + formatTime(time + "") + "秒内执行操作");
            tipButton.setText("请按左图所示，将卡片放于手机NFC感应区请在" + formatTime(time + "") + "秒内执行操作");
            tipButton.setClickable(false);
        }
    }

    private void goToPayAuth(String authid) {
        Intent intent = new Intent(this, PayOrderActivity.class);
        intent.setAction("进行授权");
        intent.putExtra("authid", authid);
        // Request code 1 is what onActivityResult matches to run the authorization query again.
        startActivityForResult(intent, 1);
    }


    private void showAuthDialog(final String authid) {
        dialogBuilder.setTitleText("请授权");
        dialogBuilder.setMessageText("未获取授权信息请重新授权");
        dialogBuilder.setConfirmButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToPayAuth(authid);
                dialog.dismiss();
            }
        });
        dialogBuilder.setCancelButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // A dialog shown on a destroyed activity has no valid window. The network callback can
        // arrive after destruction, so the show is skipped then.
        if (!this.isDestroyed()) {
            dialogBuilder.build().show();
        }
    }

    // 充值失败后查询订单状态
    private void queryOrder(final String message) {
        loadingDialog.show();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("txncode", "OrderQuery");
        map.put("pageseq", "0");
        map.put("pagerecnum", "10");
        map.put("voucherno", UserInfoUtil.init(context).getUserPhone());
        map.put("customerno", UserInfoUtil.init(context).getUserId());
        map.put("ordid", orderId);
        try {
            requester.request(map, true, new ResponseCallback<BaseData>() {

                @Override
                public void onFailure(VolleyError error) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                    // Here a network failure also closes the screen, since the charge outcome
                    // cannot be shown.
                    finish();
                }

                @Override
                public void onSuccess(BaseData data) {
                    loadingDialog.dismiss();
                    System.out.println("===订单列表=======" + data.txninfo);
                    OrderBean orderBean = GsonParseUtil.getInstance().parseToBean(data.txninfo, OrderBean.class);
                    if (orderBean.responsecode.equals("000000")) {
                        if (orderBean.ordlist != null) {
                            if (orderBean.ordlist.size() > 0) {
                                String ordstate = orderBean.ordlist.get(0).ordstate;
                                final Order order = orderBean.ordlist.get(0);
                                if (!ordstate.equals("1") && !ordstate.equals("3") && !ordstate.equals("6")) {
                                    showToast(message);
                                } else {
                                    ShowMessageUtil.showDialoglistener("查看订单", context, "充值失败", message,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent orderIntent = new Intent(context, OrderListActivity.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable("order", order);
                                                    orderIntent.putExtras(bundle);
                                                    startActivity(orderIntent);
                                                    finish();
                                                }
                                            });
                                }
                            } else {
                                showToast(orderBean.responsedesc);
                            }
                        } else {
                            showToast(orderBean.responsedesc);
                        }
                    } else {
                        showToast(orderBean.responsedesc);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                authRequested = 1;
                queryPayAuth();
                break;

            default:
                break;
        }
    }

    // 卡片充值
    private void chargeCard() {
        readCardButton.setText("正在卡片充值，请勿离卡");
        showReadCardPopup();

        System.out.println("===第" + chargeSeq + "次充值====");
        // The method calls itself each round, so the loading dialog is only shown and labelled
        // when it is not already up.
        if (!loadingDialog.isShowing()) {
            loadingDialog.setLoadingText("正在发起交易，操作过程请勿离卡");
            loadingDialog.show();
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("txncode", "ChargeNew");
        map.put("ordid", orderId);
        map.put("txmamt", orderAmount);
        map.put("reqseq", chargeSeq + "");
        // Round 0 has no previous card answers. Later rounds echo the count and the comma-joined
        // responses.
        if (chargeSeq > 0) {
            map.put("lstapdunum", lastApduNum + "");
            map.put("lstapdulist", lastApduList + "");
        }
        map.put("chargetype", "0");
        map.put("cardno", cardNoView.getText().toString());
        map.put("voucherno", UserInfoUtil.init(context).getUserPhone());
        map.put("customerno", UserInfoUtil.init(context).getUserId());
        // Balance payments send the encrypted password on every round; gateway payments send none.
        if (payType == 2) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("accoutpassword", EncryptionUtil.password(UserInfoUtil.init(context).getUserPhone(), passwordDialog.getPassword()));
            map.put("attach", jsonObject.toString());
        }
        try {
            requester.request(map, true, new ResponseCallback<BaseData>() {

                @Override
                public void onFailure(VolleyError error) {
                    readCardPopup.dismiss();
                    loadingDialog.dismiss();
                    passwordDialog.dismiss();
                    // A network failure abandons the round sequence, and the next tap starts at
                    // round 0.
                    chargeSeq = 0;
                    showToast("服务器连接超时，请稍后再试");
                }

                @Override
                public void onSuccess(BaseData data) {
                    if (passwordDialog.isShowing()) passwordDialog.dismiss();
                    System.out.println("===卡片充值=======" + data.txninfo);
                    Recharge recharge = GsonParseUtil.getInstance().parseToBean(data.txninfo, Recharge.class);
                    if (recharge.responsecode.equals("000000")) {
                        if (chargeSeq == 2) {
                            loadingDialog.dismiss();
                            readCardPopup.dismiss();
                            intent.setClass(context, CardRechargeResultActivity.class);
                            intent.putExtra("status", "1");
                            intent.putExtra("orderId", orderId);
                            intent.putExtra("cardno", cardNoView.getText().toString());
                            intent.putExtra("date", recharge.txndate + recharge.txntime);
                            intent.putExtra("money", orderAmount);
                            // cardBalance is the balance read before charging, not after, because
                            // it is not refreshed during the rounds.
                            intent.putExtra("balance", cardBalance);
                            startActivity(intent);
                            finish();
                        } else {
                            lastApduNum = recharge.apdunum;
                            lastApduList = "";
                            // Each command is sent on a freshly opened connection to the stored
                            // tag. A command that throws adds an empty string, so answers stay
                            // lined up with commands. For example, three commands give "r1,r2,r3"
                            // with no trailing comma.
                            String[] arr = recharge.apdulist.split(",");
                            for (int i = 0; i < arr.length; i++) {
                                String APDU = "";
                                try {
                                    IsoDep isoDep = IsoDep.get(tag);
                                    CardConnection connection = new CardConnection(isoDep);
                                    connection.open();
                                    APDU = CardReader.transceive(isoDep, arr[i]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (i == arr.length - 1) lastApduList += APDU;
                                else lastApduList += APDU + ",";
                            }
                            chargeSeq++;
                            chargeCard();
                        }
                    } else if (recharge.responsecode.equals("000151")) {
                        readCardPopup.dismiss();
                        loadingDialog.dismiss();
                        showChargeException();
                    } else {
                        readCardPopup.dismiss();
                        loadingDialog.dismiss();
                        queryOrder(recharge.responsedesc);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * <p>充值异常
     */
    private void showChargeException() {
        // One dialog is reused, and it is filled and shown only if not already visible. The flag
        // and counter are set even when it is already showing.
        if (exceptionDialog == null) exceptionDialog = new ConfirmDialog(context, R.style.customDialog);
        if (!exceptionDialog.isShowing()) {
            exceptionDialog.setCancelable(false);
            exceptionDialog.setTitleText("充值异常");
            exceptionDialog.setMessageText("请重新贴充值的卡片");
            exceptionDialog.setButtonText("确认");
            exceptionDialog.setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exceptionDialog.dismiss();
                }
            });
            exceptionDialog.show();
        }
        exceptionFlag = true;
        // Card-management rounds count from zero again, and the next tap goes to cardManage
        // because exceptionFlag is now set.
        chargeSeq = 0;
    }

    // 充值异常后的卡管理
    private void cardManage() {
        System.out.println("===第" + chargeSeq + "次卡管理====");
        loadingDialog.show();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("txncode", "CardManage");
        map.put("cardno", cardNoView.getText().toString());
        map.put("reqseq", chargeSeq + "");
        // The first round sends no card answers. Later rounds send the count and the responses
        // gathered below.
        if (chargeSeq > 0) {
            map.put("lstapdunum", lastApduNum + "");
            map.put("lstapdulist", lastApduList + "");
        }
        map.put("transtype", "11");
        map.put("ordid", orderId);
        map.put("txmamt", orderAmount);
        map.put("voucherno", UserInfoUtil.init(context).getUserPhone());
        map.put("customerno", UserInfoUtil.init(context).getUserId());
        try {
            requester.request(map, true, new ResponseCallback<BaseData>() {

                @Override
                public void onFailure(VolleyError error) {
                    // Unlike chargeCard, a failure here keeps chargeSeq and exception mode, so
                    // tapping the same card again tries the rounds again.
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                }

                @Override
                public void onSuccess(BaseData data) {
                    loadingDialog.dismiss();
                    System.out.println("===卡管理=======" + data.txninfo);
                    Recharge recharge = GsonParseUtil.getInstance().parseToBean(data.txninfo, Recharge.class);
                    if (recharge.responsecode.equals("000000")) {
                        if (chargeSeq == 1) {
                            if (recharge.chargeresult.equals("0")) intent.putExtra("status", "1");
                            else intent.putExtra("status", "0");
                            intent.setClass(context, CardRechargeResultActivity.class);
                            intent.putExtra("orderId", orderId);
                            intent.putExtra("cardno", cardNoView.getText().toString());
                            intent.putExtra("date", recharge.txndate + recharge.txntime);
                            intent.putExtra("money", orderAmount);
                            intent.putExtra("balance", cardBalance);
                            startActivity(intent);
                            finish();
                        } else {
                            lastApduNum = recharge.apdunum;
                            lastApduList = "";
                            String[] arr = recharge.apdulist.split(",");
                            for (int i = 0; i < arr.length; i++) {
                                String APDU = "";
                                try {
                                    IsoDep isoDep = IsoDep.get(tag);
                                    CardConnection connection = new CardConnection(isoDep);
                                    connection.open();
                                    APDU = CardReader.transceive(isoDep, arr[i]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (i == arr.length - 1) lastApduList += APDU;
                                else lastApduList += APDU + ",";
                            }
                            chargeSeq++;
                            cardManage();
                        }
                    } else {
                        // Any non-success code stops the rounds and only tells the user to contact
                        // customer service.
                        showToast("请联系客服中心，电话0000-12345678");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the full-screen prompt once and starts the 120-second countdown at the same moment.
     * The close icon finishes the activity.
     */
    private void initReadCardPopup() {
        readCardView = LayoutInflater.from(context).inflate(R.layout.ac_read_card_hint, null);
        readCardPopup = new PopupWindow(readCardView, WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT, false);
        // A background drawable is set on the popup. The dismiss listener restores full window
        // opacity after the 0.6 dimming from showReadCardPopup.
        readCardPopup.setBackgroundDrawable(new BitmapDrawable());
        // 添加pop窗口关闭事件
        readCardPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        readCardButton = (Button) readCardView.findViewById(R.id.btn_read_card_hint);
        readCardTimer.setTipButton(readCardButton);
        readCardTimer.start();
        ImageView closeImage = (ImageView) readCardView.findViewById(R.id.iv_read_card_close);
        closeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 显示popup
     *
     */
    private void showReadCardPopup() {
        // The popup is anchored to the title view at 0,0 and covers the screen, since it was
        // created with FILL_PARENT size.
        readCardPopup.showAtLocation(titleView, Gravity.NO_GRAVITY, 0, 0);
        setWindowAlpha(0.6f);
    }

    // 查询银行授权
    private void queryPayAuth() {
        loadingDialog.show();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("txncode", "payAuthQuery");
        map.put("customerno", UserInfoUtil.init(context).getUserId());
        map.put("type", "0");
        try {
            requester.request(map, true, new ResponseCallback<BaseData>() {

                @Override
                public void onFailure(VolleyError error) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                    finish();
                }

                @Override
                public void onSuccess(BaseData data) {
                    loadingDialog.dismiss();
                    System.out.println("===银行授权管理=======" + data.txninfo);
                    AuthQuery authQuery = GsonParseUtil.getInstance().parseToBean(data.txninfo, AuthQuery.class);
                    if (authQuery.responsecode.equals("000000")) {
                        if (authQuery.authstatus.equals("0")) {
                            // 进入密码键盘
                            passwordDialog.show();
                            passwordDialog.setPassword("");
                        } else {
                            final String authid = authQuery.authid;

                            if (authRequested == 0) {
                                goToPayAuth(authid);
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
     * <p>余额查询
     */
    private void queryBalance() {
        loadingDialog.show();
        HashMap<String, String> map = new HashMap<>();
        map.put("txncode", "AccBalanceQuery");
        map.put("customerno", UserInfoUtil.init(context).getUserId());
        try {
            requester.request(map, true, new ResponseCallback<BaseData>() {

                @Override
                public void onFailure(VolleyError error) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                    finish();
                }

                @Override
                public void onSuccess(BaseData data) {
                    loadingDialog.dismiss();
                    System.out.println("===余额查询=======" + data.txninfo);
                    Account account = GsonParseUtil.getInstance().parseToBean(data.txninfo, Account.class);
                    if (account.responsecode.equals("000000")) {
                        balanceView.setText(ToolsUtil.convertPennyToYuan(Double.parseDouble(account.accbalance)) + "元");
                        // The fen amount is converted to yuan text and parsed back. For example,
                        // "12345" becomes the double that convertPennyToYuan's text gives, which
                        // would be 123.45.
                        balanceValue = Double.parseDouble(ToolsUtil.convertPennyToYuan(Double.parseDouble(account.accbalance)));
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
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void setWindowAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    public void showInfoFromJava() {
        // Passes the pay type to the page as a quoted string, for example
        // "javascript:showInfoFromJava('2')".
        webView.loadUrl("javascript:showInfoFromJava('" + payType + "')");
    }

    public class PayWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link the page follows loads in this same WebView instead of an external
            // browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Runs after every page load, so a newly loaded page always receives the current pay
            // type.
            showInfoFromJava();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // A certificate error cancels the load and is never ignored.
            handler.cancel();
        }
    }

    @Override
    public void bindViews() {
        titleView = (TextView) findViewById(R.id.tv_titlebar_title);
        titleView.setText("卡片NFC充值");
        cardNoView = (TextView) findViewById(R.id.tv_card_recharge_cardno);
        cardBalanceView = (TextView) findViewById(R.id.tv_card_recharge_balance);
        operationLayout = (LinearLayout) findViewById(R.id.ll_card_recharge_operation);
        bankPayLayout = (LinearLayout) findViewById(R.id.ll_card_pay_jianshe);
        bankPayImage = (ImageView) findViewById(R.id.iv_card_pay_jianshe);
        identityPayLayout = (LinearLayout) findViewById(R.id.ll_card_pay_shenfen);
        identityPayImage = (ImageView) findViewById(R.id.iv_card_pay_shenfen);
        verifyButton = (Button) findViewById(R.id.btn_card_recharge_verify);
        balanceView = (TextView) findViewById(R.id.tv_balance);
        balanceLayout = (LinearLayout) findViewById(R.id.ll_balance);
    }

    @Override
    public void initNfcAndDialogs() {
        dialogBuilder = new AlertDialogBuilder(this);
        // The password dialog's confirm button is the only path to submitOrder, and an empty
        // password is refused there.
        passwordDialog = new PasswordDialog(context, R.style.customDialog);
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(passwordDialog.getPassword())) {
                    submitOrder();
                } else {
                    showToast("请输入交易密码");
                }
            }
        });
        cardInfo = new CardInfo();
        requester = new ServerRequester(context);
        // The popup and timer must exist before onNewIntent runs, because handling a tag dismisses
        // the popup and cancels the timer.
        initReadCardPopup();

        // Retrieve an instance of the NFC Adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter == null) {
            showToast("您的手机不支持NFC");
        } else if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            // Get a local PendingIntent ready to handle NFC intents
            nfcPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, getClass()).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // Handle intent that started the activity
            onNewIntent(getIntent());
        } else if (nfcAdapter != null || nfcAdapter.isEnabled()) {
            showToast("请打开NFC");
            finish();
        }
        //余额查询
        queryBalance();
    }

    @Override
    public void bindListeners() {
        // Checks the amount before any network call. Balance payments need balanceValue loaded and
        // at least the amount, for example a balance of 50 against 80 is refused. Amounts above
        // 10000 are refused for both types. Gateway payments then query authorization, and balance
        // payments with a positive amount open the password keypad.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s ;
                if (!TextUtils.isEmpty(rechargeAmount)) {
                    s = rechargeAmount;
                        // 判断余额
                        if (payType == 2 && (balanceValue == null || balanceValue < Double.parseDouble(s))) {
                            ToastUtil.show("余额不足");
                            return ;
                        }
                        if (Double.parseDouble(s) <= 10000) {
                            if (1 == payType) {
                                queryPayAuth();
                            } else {
                                if (Double.parseDouble(s) <= 0) {
                                    ToastUtil.show("余额不足");
                                    return;
                                }else{
                                    // 进入密码键盘
                                passwordDialog.show();
                                passwordDialog.setPassword("");
                        }}
                    } else {
                        showToast("充值金额最高限制(1万)");
                    }
                } else {
                    showToast("请输入充值金额");
                }
            }
        });
        // Choosing gateway payment hides the balance row and tells the page the new type.
        bankPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 1;
                bankPayImage.setImageResource(R.drawable.ic_guashi_checked);
                identityPayImage.setImageResource(R.drawable.ic_guashi_no_checked);
                balanceLayout.setVisibility(View.GONE);
                // 支付类型更换，通知webview
                showInfoFromJava();
            }
        });
        // Choosing balance payment shows the balance row and tells the page the new type.
        identityPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 2;
                bankPayImage.setImageResource(R.drawable.ic_guashi_no_checked);
                identityPayImage.setImageResource(R.drawable.ic_guashi_checked);
                // 支付类型更换，通知webview
                balanceLayout.setVisibility(View.VISIBLE);
                showInfoFromJava();
            }
        });
    }
}
