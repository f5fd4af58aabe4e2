/*
 * Runs a server-guided write to a contactless card over NFC and returns the card's new balance to
 * the caller. The launch intent sets the mode (cardFlag 1 for write, 2 for reissue), the order id,
 * the amount and the card number. Each tap of an IsoDep card starts an exchange: the server
 * returns a comma-separated command list and a count, the activity sends each command to the card,
 * joins the card's responses, and posts them back with a raised step number. This repeats until
 * the count is 0; then the balance is read from the card and returned with RESULT_OK. The step
 * counters, pendingApdus and isoDep carry state between callbacks and taps, and the inherited
 * loadingDialog blocks taps while a step is in flight.
 */
package com.bm.nfccitycard.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.card.reader.CardReader;
import com.android.card.reader.connection.CardConnection;
import com.android.card.reader.model.CardInfo;
import com.android.volley.VolleyError;
import com.bm.corelibs.net.RequestHelper;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.RechargeBean;
import com.bm.nfccitycard.request.CardManageApi;
import com.bm.nfccitycard.request.OrderService;
import com.bm.nfccitycard.util.DateTimeUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;

import org.json.JSONException;

/**
 * 补写界面
 */
public class WriteCardInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sends the write-card steps, used only when cardFlag is 1. It is the only request that also
     * carries chargeType.
     */
    private OrderService cardWriter;
    /**
     * Sends the card-manage steps, used when cardFlag is 2 (the reissue path).
     */
    private CardManageApi requestClient;

    /**
     * Null on a device without NFC; then initNfc, onResume and onPause all skip NFC work, and no
     * tap is ever handled.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent; // 在nfc扫描时用于意图的封装
    private Tag currentTag;    //当前标签对象
    private Parcelable tagParcelable; //标签附加数据
    /**
     * Handle of the last tapped card. Every transceive and readCard in both callbacks goes through
     * it, so a tap in the middle of an exchange moves the rest of the exchange onto the new
     * handle.
     */
    private IsoDep isoDep;

    private TextView timeText, hintText;

    private ImageView closeButton;
    /**
     * Counts 60 seconds down on screen only; reaching zero triggers nothing.
     */
    private CountdownTicker countdownTimer;
    private int cardFlag = 0;// 卡处理标志 0 初始化 1 写卡 2 补卡
    /**
     * cardApdu holds the last command list from the server. orderId, txAmount and cardNo come from
     * the launch intent and go with every request; orderId and txAmount also go back in each
     * result intent. cardBalance is the card balance divided by 100, as a string.
     */
    private String cardApdu, orderId = "", txAmount = "", chargeType = "0", cardNo, cardBalance;
    private CardInfo cardInfo;
    /**
     * requestCount is the step number sent with each request: it starts at 0 and is raised by one
     * before each follow-up. apduNum holds the count the server last returned and is sent back
     * with the next step.
     */
    private int requestCount = 0, apduNum = 0;// 需要执行的apdu个数
    /**
     * Limits the "do not move the card" toast to the first successful write step of this activity.
     */
    private boolean toastShown;
    /**
     * The result list of the latest request: empty for the first, and sent again by a tap after
     * that request failed.
     */
    private String pendingApdus = "";

    public void findViews() {
        closeButton = (ImageView) findViewById(R.id.iv_ri_close);
        timeText = (TextView) findViewById(R.id.tv_ri_time);
        hintText = (TextView) findViewById(R.id.tv_readinfo_hint);
    }

    /**
     * Order matters: initNfc runs before loadIntentExtras, so the onNewIntent it calls on the
     * launch intent still sees cardFlag 0 and sends nothing. Only later taps start an exchange.
     * chargeType is read as an int (default 0) and kept as its decimal string.
     */
    public void initData() {
        chargeType = getIntent().getIntExtra("chargetype", 0) + "";

        cardWriter = new OrderService();
        requestClient = new CardManageApi();

        countdownTimer = new CountdownTicker(60 * 1000, 1000);
        countdownTimer.start();
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        initNfc();// 初始化NFC
        loadIntentExtras();
    }

    public void bindListeners() {
        closeButton.setOnClickListener(this);
    }

    /**
     * Back and the close icon both return RESULT_OK with no extras, unlike the RESULT_OK that ends
     * an exchange, which carries the balance and order data.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        this.finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_ri_close:
                setResult(RESULT_OK);
                this.finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findViews must run before initData, because loadIntentExtras writes to hintText.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_readinfo);
        findViews();
        initData();
        bindListeners();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A tap while a request of the exchange is under way is ignored.
        if (loadingDialog.isShowing()) {
            return;
        }
        // The tag comes from the foreground-dispatch PendingIntent built in initNfc, or from the
        // launch intent when initNfc calls this method directly.
        currentTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (currentTag != null) {
            tagParcelable = currentTag;
            // The IsoDep kept here is used by every later command and balance read. CardConnection
            // is opened over it before any request is sent.
            isoDep = IsoDep.get(currentTag);
            CardConnection connection = new CardConnection(isoDep);
            connection.open();
            cardInfo = new CardInfo();
            try {
                // A cardFlag of 0, or any value other than 1 or 2, sends nothing; the tap only
                // replaces isoDep.
                if (cardFlag != 0) {
                    if (cardFlag == 1) { // 写卡
                        System.out.println("写卡..." + cardApdu);
                        loadingDialog.show();
                        // The first tap sends the stored counters and pendingApdus, so the first
                        // request carries requestCount 0, apduNum 0 and an empty result list; a
                        // tap after a failed request sends that request again.
                        requestWrite(requestCount, apduNum, pendingApdus, orderId, txAmount);
                    } else if (cardFlag == 2) {// 补卡
                        System.out.println("补卡..." + cardApdu);
                        System.out.println("第" + requestCount + "次卡管理请求");
                        loadingDialog.show();
                        requestRecharge(requestCount, apduNum, pendingApdus, orderId, txAmount);
                    }
                }
            } catch (Exception e) {
                // Exceptions from opening the connection or starting a step are only printed, and
                // the activity stays open.
                e.printStackTrace();
            }
        } else {
            System.out.println("为空");
        }
    }

    @Override
    protected void onPause() {
        // Pairs with onResume: dispatch is turned off whenever the activity leaves the front and
        // turned back on when it returns.
        super.onPause();
        if ((nfcAdapter != null)) { // 恢复默认状态
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ((nfcAdapter != null)) {
            System.out.println("nfc:" + nfcAdapter.isEnabled());
            // While the activity is in front, foreground dispatch delivers tags that match
            // CardReader's filters and tech lists to this activity as onNewIntent calls.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, CardReader.INTENT_FILTERS,
                    CardReader.TECH_LISTS);
        }
    }

    /**
     * nfc扫描时的初始化
     */
    private void initNfc() {
        if (nfcAdapter != null) {
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                // 找到pendingIntent
                pendingIntent = PendingIntent.getActivity(this, 0, new Intent(
                        this, getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                // Handles a tag that may have come with the launch intent; see initData for why
                // this sends nothing.
                onNewIntent(getIntent());
            } else if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
                // With NFC switched off, the activity opens the system NFC settings and ends with
                // RESULT_CANCELED, so it has to be started again after NFC is enabled.
                ToastUtil.showToast("请打开NFC");
                // 跳转到手机中的NFC设置界面
                startActivity(new Intent(
                        android.provider.Settings.ACTION_NFC_SETTINGS));
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private void loadIntentExtras() {
        // Selects the exchange: 1 writes, 2 reissues, and the default of 0 does nothing on tap.
        cardFlag = getIntent().getIntExtra("cardFlag", 0);
        cardApdu = getIntent().getStringExtra("cardApdu");
        orderId = getIntent().getStringExtra("mOrdid");
        txAmount = getIntent().getStringExtra("mTxmamt");
        cardNo = getIntent().getStringExtra("cardNo");

        hintText.setText("请将卡片放于手机NFC感应区,NFC感应区一般在手机的背部");
    }

    /**
     * 补卡
     */
    private void requestRecharge(final int requestCount, final int apduNum, String lstApdu,
                                 String orderId, String txAmount) {
        // Posts one reissue step. requestCount and apduNum tell the server which step this is and
        // how many commands the last step returned; lstApdu carries the card's responses to those
        // commands, empty on the first step. Each successful step that returns more commands calls
        // this method again from its own callback, so the exchange is a chain of requests rather
        // than a loop.
        try {
            requestClient.requestCardManage("1320", cardNo, requestCount,
                    apduNum, lstApdu, orderId, txAmount, PersonalHelper.getInstance(this).getUserPhone(),
                    PersonalHelper.getInstance(this).getUserId(),
                    new RequestHelper.ResponseCallback<BaseData>() {
                        @Override
                        public void onFailure(VolleyError e) {
                            // Dismissing the dialog is what lets the next tap pass the guard in
                            // onNewIntent and resend this step.
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onSuccess(BaseData data) {
                            loadingDialog.dismiss();
                            // A responsecode of "000000" marks success. Any other code only shows
                            // responsedesc and, unlike the write path, keeps the activity open.
                            RechargeBean rechargeInfo = GsonParseUtil.getInstance().parseToBean(data.txninfo, RechargeBean.class);

                            if (rechargeInfo.responsecode.equals("000000")) {
                                // The outer class name is needed because the parameters
                                // requestCount and apduNum shadow the fields; these writes update
                                // the state that the next step or tap reads.
                                WriteCardInfoActivity.this.apduNum = rechargeInfo.apdunum;
                                cardApdu = rechargeInfo.apdulist;
                                // apdunum 0 ends the exchange.
                                if (rechargeInfo.apdunum == 0) {
                                    try {
                                        // The final balance comes from reading the card, not from
                                        // the server. If the read or the parse throws, the
                                        // exception is printed, no result is set and the activity
                                        // stays open.
                                        cardInfo = CardReader
                                                .readCard(isoDep);

                                        // A balance string of "500" becomes 5.0 and then "5.0",
                                        // with one decimal place rather than two.
                                        cardBalance = Double.parseDouble(cardInfo.getBalance()) / 100 + "";
                                        Intent intent = new Intent();
                                        // The day string and the time string are joined with no
                                        // separator.
                                        intent.putExtra("time", DateTimeUtil.getMCurrentDay() + DateTimeUtil.getMCurrentTime());
                                        intent.putExtra("cardBalance", cardBalance);
                                        intent.putExtra("mOrdid", WriteCardInfoActivity.this.orderId);
                                        intent.putExtra("mTxmamt", WriteCardInfoActivity.this.txAmount);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // When apdunum is 0 and a list still came back, its commands are
                                // still sent to the card, but the follow-up step below is skipped.
                                if (cardApdu != null) {
                                    // Commands are split on commas and sent one at a time in list
                                    // order, so the responses line up with the commands.
                                    String[] lstApdu = cardApdu.split("\\,");
                                    String result = "";
                                    for (int j = 0; j < lstApdu.length; j++) {
                                        String msg = null;
                                        try {
                                            msg = CardReader.transceive(isoDep, lstApdu[j]);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // The card left or failed the command: nothing goes to
                                            // the server, and the caller offers to rewrite the card.
                                            setResult(RESULT_CANCELED, new Intent().putExtra("mOrdid", WriteCardInfoActivity.this.orderId)
                                                    .putExtra("mTxmamt", WriteCardInfoActivity.this.txAmount));
                                            finish();
                                            return;
                                        }
                                        System.out.println("lstApdu:" + lstApdu[j]
                                                + "msg:" + msg);

                                        // Responses are joined with commas and no trailing comma,
                                        // so responses r1 and r2 give "r1,r2", the same shape as
                                        // the server's list.
                                        if (j == lstApdu.length - 1) {
                                            result += msg;
                                        } else
                                            result += msg + ",";
                                    }
                                    System.out.println("补写卡result:" + result);
                                    // A positive count means the server expects another step. The
                                    // step number is raised and the joined responses are saved in
                                    // pendingApdus first, so if that request fails, a tap resends
                                    // exactly the same step.
                                    if (rechargeInfo.apdunum > 0) {
                                        WriteCardInfoActivity.this.requestCount++;
                                        pendingApdus = result;
                                        System.out.println("第"
                                                + WriteCardInfoActivity.this.requestCount + "次卡管理请求");
                                        loadingDialog.show();
                                        requestRecharge(WriteCardInfoActivity.this.requestCount,
                                                WriteCardInfoActivity.this.apduNum, result,
                                                WriteCardInfoActivity.this.orderId,
                                                WriteCardInfoActivity.this.txAmount);
                                    }
                                }
                            } else {
                                ToastUtil.showToast(rechargeInfo.responsedesc);
                            }

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 写卡
     */
    private void requestWrite(final int requestCount, final int apduNum, String lstApdu,
                              String orderId, String txAmount) {
        try {
            // Follows the same step protocol as requestRecharge but goes through OrderService and
            // adds chargeType. Unlike requestRecharge, a rejected step ends the activity.
            cardWriter.requestWriteCard("1320", cardNo, requestCount,
                    apduNum, lstApdu, chargeType, orderId, txAmount, PersonalHelper.getInstance(this).getUserPhone(),
                    PersonalHelper.getInstance(this).getUserId(),
                    new RequestHelper.ResponseCallback<BaseData>() {
                        @Override
                        public void onFailure(VolleyError e) {
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onSuccess(BaseData data) {
                            loadingDialog.dismiss();
                            RechargeBean rechargeInfo = GsonParseUtil.getInstance().parseToBean(data.txninfo, RechargeBean.class);

                            if (rechargeInfo.responsecode.equals("000000")) {
                                // Each successful step's callback runs this code, so the flag
                                // keeps the toast to the first one.
                                if (!toastShown) {
                                    ToastUtil.showToast("正在操作卡片，请勿移动");
                                    toastShown = true;
                                }
                                WriteCardInfoActivity.this.apduNum = rechargeInfo.apdunum;
                                cardApdu = rechargeInfo.apdulist;
                                // This divides as a double, as the reissue path does, so 1234 from
                                // getBalance() becomes "12.34".
                                if (rechargeInfo.apdunum == 0) {
                                    try {
                                        cardInfo = CardReader
                                                .readCard(isoDep);
                                        cardBalance = Double.parseDouble(cardInfo
                                                .getBalance()) / 100 + "";
                                        System.out.println("balance:" + cardInfo.getBalance());
                                        Intent intent = new Intent();
                                        intent.putExtra("cardBalance", cardBalance);
                                        intent.putExtra("time", DateTimeUtil.getMCurrentDay() + DateTimeUtil.getMCurrentTime());
                                        intent.putExtra("mOrdid", WriteCardInfoActivity.this.orderId);
                                        intent.putExtra("mTxmamt", WriteCardInfoActivity.this.txAmount);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The command round trip matches the reissue path: a failing
                                // command ends the activity with RESULT_CANCELED before anything
                                // is posted.
                                if (cardApdu != null) {
                                    String[] lstApdu = cardApdu.split("\\,");
                                    String result = "";
                                    for (int j = 0; j < lstApdu.length; j++) {
                                        String msg = null;
                                        try {
                                            msg = CardReader.transceive(isoDep, lstApdu[j]);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // The card left or failed the command: nothing goes to
                                            // the server, and the caller offers to rewrite the card.
                                            setResult(RESULT_CANCELED, new Intent().putExtra("mOrdid", WriteCardInfoActivity.this.orderId)
                                                    .putExtra("mTxmamt", WriteCardInfoActivity.this.txAmount));
                                            finish();
                                            return;
                                        }
                                        System.out.println("lstApdu:" + lstApdu[j]
                                                + "msg:" + msg);

                                        if (j == lstApdu.length - 1) {
                                            result += msg;
                                        } else
                                            result += msg + ",";
                                    }
                                    System.out.println("写卡result:" + result);
                                    // pendingApdus always holds the response list that the next
                                    // step sends, whether that step is sent now or resent by a tap
                                    // after a failure.
                                    if (rechargeInfo.apdunum > 0) {
                                        WriteCardInfoActivity.this.requestCount++;
                                        pendingApdus = result;
                                        loadingDialog.show();
                                        requestWrite(WriteCardInfoActivity.this.requestCount,
                                                WriteCardInfoActivity.this.apduNum, result,
                                                WriteCardInfoActivity.this.orderId,
                                                WriteCardInfoActivity.this.txAmount);
                                    }
                                }
                            } else {
                                // A rejected step cancels the whole write: the caller gets
                                // RESULT_CANCELED with the order id and amount but no balance.
                                ToastUtil.showToast(rechargeInfo.responsedesc);
                                Intent intent = new Intent();
                                intent.putExtra("mOrdid", WriteCardInfoActivity.this.orderId);
                                intent.putExtra("mTxmamt", WriteCardInfoActivity.this.txAmount);
                                setResult(RESULT_CANCELED, intent);
                                finish();
                            }

                        }
                    });
        } catch (JSONException e) {
            // A JSONException from building the request is only printed.
            e.printStackTrace();
        }
    }

    /**
     * 倒计时
     */
    private final class CountdownTicker extends CountDownTimer {
        /**
         * Both values are in milliseconds; initData passes 60000 in total and 1000 per tick.
         */
        public CountdownTicker(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Pads a one-character string with a leading zero, so "7" becomes "07"; longer strings are
         * returned unchanged.
         */
        private String padTwoDigits(String str) {
            return (str.length() == 1 ? "0" + str : str);
        }

        /**
         * Nothing happens at zero: the activity stays open and still accepts taps.
         */
        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows the seconds left within the current minute: 9000 ms gives 9, displayed as
            // "09秒".
            String second = String.valueOf((millisUntilFinished / 1000 % 3600) % 60);
            timeText.setText(padTwoDigits(second) + "秒");
        }
    }
}
