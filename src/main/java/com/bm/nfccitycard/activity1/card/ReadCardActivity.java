/*
 * Reads a contactless transit card over NFC and shows its number, issuing area, balance and
 * non-zero transactions. onCreate dims the window, binds the views and calls checkNfc, which
 * builds the hint popup, starts a 120-second countdown and, when NFC is on, handles the launching
 * intent at once. While the activity is resumed, foreground dispatch routes tag intents back to
 * this single-top activity through onNewIntent. onNewIntent clears the screen and, 100 ms later,
 * reads the tag with CardReader over IsoDep. The popup appears on first window focus and closes,
 * with the timer stopped, once a tag that is not MIFARE Classic arrives; timer expiry or the close
 * icon finishes the activity.
 */
package com.bm.nfccitycard.activity1.card;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.card.reader.CardReader;
import com.android.card.reader.bean.CardTradeDetail;
import com.android.card.reader.connection.CardConnection;
import com.android.card.reader.model.CardInfo;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.adapter.TradeRecordAdapter;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.entity.TradeRecord;
import com.bm.nfccitycard.util.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

public class ReadCardActivity extends BaseActivity {
    private TextView titleText = null;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private Tag tag;

    //----------------------空间------------------------
    private TextView cardNoText = null;
    private TextView belongText = null;
    private TextView balanceText = null;
    private CardInfo cardInfo;
    private ListView recordList = null;
    private List<TradeRecord> records = null;
    private TradeRecordAdapter recordAdapter = null;

    //----------------------变量------------------------
    int readMode = 0;
    /**
     * True until the first read creates the adapter. Later reads only notify it, because the
     * adapter keeps the same records list.
     */
    private boolean firstLoad = true;
    /**
     * 120000 ms in total with 1000 ms ticks gives about 120 updates of the hint button before
     * onFinish closes the screen.
     */
    CardHintTimer countDownTimer = new CardHintTimer(120000, 1000);
    private PopupWindow hintPopup = null;
    private View hintView = null;
    /**
     * True means the popup still has to be shown. onWindowFocusChanged clears it after the first
     * display.
     */
    boolean popupShown = true;

    private void showHintPopup() {
        hintView = LayoutInflater.from(context).inflate(R.layout.ac_read_card_hint, null);
        hintPopup = new PopupWindow(hintView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, false);
        hintPopup.setBackgroundDrawable(new BitmapDrawable());
        hintPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Restores the full opacity that onWindowFocusChanged lowered to 0.6 when the
                // popup appeared.
                setWindowAlpha(1);
            }
        });

        Button hintButton = (Button)hintView.findViewById(R.id.btn_read_card_hint);
        // The timer writes its countdown onto this button each tick, so the button must be set
        // before start.
        countDownTimer.setTargetButton(hintButton);
        countDownTimer.start();

        ImageView readCardCloseIv = (ImageView)hintView.findViewById(R.id.iv_read_card_close);
        readCardCloseIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReadCardActivity.this.finish();
            }
        });
    }

    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        getWindow().setAttributes(params);
    }

    public void findViews() {
        titleText = (TextView)findViewById(R.id.tv_titlebar_title);
        titleText.setText("卡片详情");

        cardNoText = (TextView)findViewById(R.id.tv_read_card_info_cardno);
        belongText = (TextView)findViewById(R.id.tv_read_card_info_belong);
        balanceText = (TextView)findViewById(R.id.tv_read_card_info_balance);
        recordList = (ListView)findViewById(R.id.lv_read_card_info_list);
    }

    public void checkNfc() {
        showHintPopup();
        records = new ArrayList<TradeRecord>();

        // getDefaultAdapter returns null on devices without NFC. In that case only a toast is
        // shown, and the popup and timer still run.
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter == null) {
            showToast("您的手机不支持NFC");
        } else if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            // FLAG_ACTIVITY_SINGLE_TOP makes tag intents from foreground dispatch reach
            // onNewIntent of this instance instead of starting a new one.
            pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // Handles the launching intent, so a tag that started this activity is read without a
            // second tap. Without a tag extra, the delayed task does nothing.
            onNewIntent(getIntent());
        } else if (nfcAdapter != null || nfcAdapter.isEnabled()) {
            showToast("请打开NFC");
            finish();
        }
    }

    public void initListeners() {

    }

    //-------------------预设界面------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.ac_read_card_info);

        findViews();
        checkNfc();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        countDownTimer.cancel();
        if (hintPopup != null && hintPopup.isShowing()) {
            hintPopup.dismiss();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Earlier results are wiped first so a new tap never mixes two cards. records is the list
        // the adapter holds, hence the notify.
        cardNoText.setText("");
        belongText.setText("");
        balanceText.setText("");
        records.clear();
        if (recordAdapter != null) {
            recordAdapter.notifyDataSetChanged();
        }


        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // EXTRA_TAG is absent for intents not produced by NFC dispatch, such as an
                // ordinary launch, so tag is null and nothing happens.
                tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag != null) {
                    MifareClassic mfc = MifareClassic.get(tag);
                    // MifareClassic.get returns non-null only for tags that support MIFARE
                    // Classic. Such cards get a toast, and the popup and timer stay on.
                    if (mfc != null) {
                        // M1卡不支持
                        showToast("M1卡不支持");
                    } else {
                        hintPopup.dismiss();
                        countDownTimer.cancel();

                        // CardReader reads through IsoDep, so a connection is opened on it before
                        // readCard.
                        IsoDep isoDep = IsoDep.get(tag);
                        //卡片连接成功之后再判断是否支持
                        CardConnection connection = new CardConnection(isoDep);
                        connection.open();
                        cardInfo = new CardInfo();
                        try {
                            if (readMode == 0) {
                                // 读普通金额
                                cardInfo = CardReader.readCard(isoDep);
                                // An empty card number only triggers a toast, and the fields are
                                // still filled from cardInfo afterwards.
                                if (TextUtils.isEmpty(cardInfo.getCardNo())) {
                                    // 提示不支持
                                    showToast("该卡不支持");
                                }

                                System.out.println("===发卡方====="+cardInfo.getCardIssue());
                                cardNoText.setText(cardInfo.getCardNo());
                                // 卡片发行省份+城市
                                belongText.setText(cardInfo.getCardDesc());
                                // The balance must parse as a number. Otherwise the catch below is
                                // reached and the balance and records stay empty.
                                balanceText.setText(ToolsUtil.convertPennyToYuan(Double.parseDouble(cardInfo.getBalance())) + "元");

                                List<CardTradeDetail> cardTradeList = cardInfo.getCardTradeDtls();
                                for (CardTradeDetail cardTradeInfo : cardTradeList) {
                                    TradeRecord tradeRecord = new TradeRecord(cardTradeInfo.getTradeTypeDesc(), cardTradeInfo.getTradeDate() + cardTradeInfo.getTradeTime(), cardTradeInfo.getTradeAmt());
                                    // Zero-amount entries are dropped. For example, amounts "0",
                                    // "1500" and "0" leave one record. Each amount must parse as
                                    // an int.
                                    if (Integer.parseInt(cardTradeInfo.getTradeAmt()) != 0) { //交易金额不为0时添加到记录中
                                        records.add(tradeRecord);
                                    }
                                }
                                if (firstLoad) {
                                    recordAdapter = new TradeRecordAdapter(context, records);
                                    recordList.setAdapter(recordAdapter);
                                    firstLoad = false;
                                } else {
                                    recordAdapter.notifyDataSetChanged();
                                }

                                connection.close();
                            }
                        } catch (Exception e) {

                            // Any read or parse failure is only logged, and fields set before it
                            // stay on screen.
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
        if (nfcAdapter != null) {
            // Dispatch is turned off while paused and on again in onResume, pairing the calls as
            // NfcAdapter requires.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (nfcAdapter != null) {
            // CardReader's intent filters and tech lists decide which tags are delivered to this
            // activity while it is in front.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent,
                    CardReader.INTENT_FILTERS, CardReader.TECH_LISTS);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The popup is shown here rather than in onCreate because showAtLocation needs the window
        // attached, which holds once it has focus. The flag keeps later focus changes from showing
        // it again.
        if (hasFocus && popupShown) {
            hintPopup.showAtLocation(titleText, Gravity.NO_GRAVITY, 0, 0);
            setWindowAlpha(0.6f);
            popupShown = false;
        }
    }

    public class CardHintTimer extends CountDownTimer {

        private Button button;

        public CardHintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        private String padTime(String time) {
            // Pads single digits, so "5" becomes "05". Longer values such as "120" pass unchanged.
            if (time.length() == 1) {
                return "0" + time;
            }

            return time;
        }

        public void setTargetButton(Button button) {
            this.button = button;
        }

        @Override

        public void onFinish() {

            ReadCardActivity.this.finish();

        }

        @Override

        public void onTick(long millisUntilFinished) {

            // Whole seconds left, e.g. 9500 ms gives "9" and is shown as "09".
            String seconds = millisUntilFinished / 1000 + "";
            System.out.println("=====请按左图所示，将卡片放于手机NFC感应区请在" + padTime(seconds) + "秒内执行操作");

            button.setText("请按左图所示，将卡片放于手机NFC感应区请在" + padTime(seconds) + "秒内执行操作");

            // The button only displays the countdown and is made unclickable on every tick.
            button.setClickable(false);

        }

    }


}
