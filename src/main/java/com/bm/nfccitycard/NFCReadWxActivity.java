/*
 * Reads a contactless city card for a Weex page and answers the page's JavaScript through the
 * shared HRBCSTApplication.mJSCallback, either with a JSON-serialised NFCResultInfoModel or with a
 * plain error string. onCreate builds the foreground-dispatch data, checks that NFC exists and is
 * on, handles the launch intent, then shows a waiting dialog driven by a once-a-second Timer.
 * Later taps arrive through onNewIntent, and resolveIntent turns the tag into card number,
 * balance, status, deposit, type label, trade records and validity date. The dialog, the countdown
 * and the page's lifetime are tied together: any dismissal of the dialog cancels the timer and
 * finishes the activity.
 */
package com.bm.nfccitycard;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.jieyi.nfc.Iso7816;
import com.android.jieyi.nfc.form.CardBaseInfo;
import com.android.jieyi.nfc.form.CardTradeDtl;
import com.bm.nfccitycard.module.NavigatorActivityManager;
import com.bm.nfccitycard.utils.HebCardManager;
import com.aldatra.weex.model.NFCResultInfoModel;
import com.aldatra.weex.uitil.LogUtil;
import com.aldatra.weex.views.JyAbsWxActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Weex page that waits for a card tap, reads it over IsoDep and passes the result, or an error
 * text, to HRBCSTApplication.mJSCallback. A 120-tick countdown dialog closes the page if no card
 * arrives.
 */
public class NFCReadWxActivity extends JyAbsWxActivity {

    private static final String mJSPath = "weex/js/nfcRead.js";

    private PendingIntent mPendingIntent;

    private IntentFilter[] intentFiltersArray;

    private String[][] techListsArray;

    private CardBaseInfo cardBaseInfo;

    ProgressDialog findCardDialog;
    Timer timer;
    /**
     * Seconds left on the countdown; the dialog text shows it and only the timer task decrements
     * it.
     */
    int count = 120;
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // Each tick hops to the UI thread because the dialog and finish() must be touched
            // there, while Timer runs its tasks on its own background thread. With no initial
            // delay, the first tick lowers 120 to 119 at once, so the page closes about 119
            // seconds later, when count reaches 0.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    count--;
                    if(count > 0) {
                        if(findCardDialog != null) {
                            findCardDialog.setMessage("请贴卡，" + count + "秒后退出");
                        }
                    } else {
                        dismissFindCardDialog();
                        timer.cancel();
                        finish();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //呈现weex页面
        super.onCreate(savedInstanceState, mJSPath,this);

        NavigatorActivityManager.addActivity("NFCReadWxActivity",this);

        initNFC();

        initNfcParse();

        // Handles the intent that started the page, so a launch from a tag discovery reads the
        // card at once; the dialog does not exist yet, so the dismiss inside resolveIntent does
        // nothing here, and the dialog is shown afterwards.
        resolveIntent(getIntent());

        showFindCardDialog();

        timer = new Timer();
        timer.schedule(timerTask, 0, 1000);
    }

    private void initNFC() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // FLAG_ACTIVITY_SINGLE_TOP makes a tag dispatched while this page is on top reach
        // onNewIntent of the same instance instead of starting a new one.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, NFCReadWxActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            // Accepts NDEF messages of any MIME type; the tech list below adds any NfcA tag.
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        intentFiltersArray = new IntentFilter[]{ndef,};
        techListsArray = new String[][]{new String[]{NfcA.class.getName()}};
    }

    /**
     * Ends the page when the phone has no NFC adapter, telling the JS side, or when NFC is off,
     * sending the user to the system NFC settings. finish() only schedules the close, so the lines
     * after it still run.
     */
    private void initNfcParse() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            finish();
            HRBCSTApplication.mJSCallback.invoke("您的手机不支持NFC功能");
        } else {
            if (!nfcAdapter.isEnabled()) {
                finish();
                Toast.makeText(this, "请先打开NFC功能", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
            }
        }
    }

    private NfcAdapter nfcAdapter;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        resolveIntent(intent);
    }

    private void resolveIntent(Intent intent) {

        String action = intent.getAction();
        // Only tag, tech and NDEF discovery intents are handled; any other action is ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                MifareClassic mfc = MifareClassic.get(tag);
                // When the dialog is showing, any detected tag closes it, and its dismiss listener
                // then stops the countdown and finishes the page, whether the read below succeeds
                // or not.
                dismissFindCardDialog();
                // A tag that exposes MifareClassic is rejected with an error string before any
                // IsoDep work.
                if (mfc != null) {
                    finish();
                    HRBCSTApplication.mJSCallback.invoke("不支持M1卡");
                } else {
                    IsoDep isoDep = IsoDep.get(tag);
                    Iso7816.Tag isoDepTag = new Iso7816.Tag(isoDep);
                    // The wrapper's connection is opened before HebCardManager sends commands, and
                    // the IsoDep is kept in a static field of HRBCSTApplication, where other code
                    // can reach it.
                    isoDepTag.connect();
                    HRBCSTApplication.isoDep = isoDep;
                    NFCResultInfoModel result = new NFCResultInfoModel();
                    try {
                        cardBaseInfo = HebCardManager.readCard(isoDep);
                        // A null read answers JS with the error string and returns without
                        // building a result.
                        if(cardBaseInfo == null) {
                            HRBCSTApplication.mJSCallback.invoke("读卡错误，请重试");
                            return;
                        }
                        result.setCardNo(cardBaseInfo.getCardNo());
                        result.setBalance(cardBaseInfo.getCardSrc());
                        result.setCardUseState(cardBaseInfo.getCardStatus());
                        result.setCardDeposit(cardBaseInfo.getCardDeposit());
                        // Maps the four-character card type code to a display label; any code not
                        // listed gets the last label, and a null code throws into the catch.
                        switch (cardBaseInfo.getCardType()) {
                            case "0100" :
                                result.setCardType("学生卡");
                                break;
                            case "0000" :
                                result.setCardType("普通卡");
                                break;
                            case "0200" :
                                result.setCardType("老年卡");
                                break;
                            case "0300" :
                                result.setCardType("优待卡");
                                break;
                            case "0400" :
                                result.setCardType("特惠卡");
                                break;
                            case "0500" :
                                result.setCardType("优惠卡");
                                break;
                            case "0700" :
                                result.setCardType("敬老卡");
                                break;
                            default :
                                result.setCardType("无效卡");
                                break;
                        }
                        List<CardTradeDtl> cardTradeDtls = cardBaseInfo.getCardTradeDtls();
                        List<NFCResultInfoModel.Record> resultList = new ArrayList<>();
                        // A null list throws here, and the catch answers JS with the error text.
                        for(CardTradeDtl cardTradeDtl : cardTradeDtls) {
                            NFCResultInfoModel.Record record = new NFCResultInfoModel.Record();
                            record.setSerial(cardTradeDtl.getTradeNo());
                            record.setMoney(cardTradeDtl.getTradeAmt());
                            // Date and time strings are joined with no separator.
                            record.setTime(cardTradeDtl.getTradeDate() + cardTradeDtl.getTradeTime());
                            record.setType(cardTradeDtl.getTradeTypeDesc());
                            resultList.add(record);
                        }
                        result.setRecordList(resultList);
                        result.setConvkey("FFFFFFFFFFFF");
                        // A second read on the same connection fetches the validity date and type
                        // code; an empty or null reply returns before the callback, so no result
                        // is sent for this tap.
                        String cardTypeValidDateStr = HebCardManager.sendAPDU(isoDep,"00B0951806");
                        if(TextUtils.isEmpty(cardTypeValidDateStr)) {
                            return;
                        }
                        // The reply needs at least 12 characters: 0–7 are the validity end date
                        // and 8–11 the type code. A shorter reply throws into the catch.
                        String validEndDate = cardTypeValidDateStr.substring(0,8);
                        String cardTypeCode = cardTypeValidDateStr.substring(8,12);
                        LogUtil.i("=====卡类型和卡有效期=====" + cardTypeCode + "," + validEndDate);
                        // The index stays -1 for code 0000 or any unlisted code, and then no
                        // validity date is set. For example, code 0300 gives index 2, so the date
                        // is shown; the fixed end-date value compared below is sent as a label
                        // instead of its digits.
                        int cardTypeIndex = -1;
                        switch (cardTypeCode) {
                            case "0100":
                                cardTypeIndex = 0;
                                break;
                            case "0200":
                                cardTypeIndex = 1;
                                break;
                            case "0300":
                                cardTypeIndex = 2;
                                break;
                            case "0400":
                                cardTypeIndex = 3;
                                break;
                            case "0500":
                                cardTypeIndex = 4;
                                break;
                            case "0700":
                                cardTypeIndex = 5;
                                break;
                        }
                        if(cardTypeIndex == 0 || cardTypeIndex == 1 || cardTypeIndex == 2 || cardTypeIndex == 3 || cardTypeIndex == 4 || cardTypeIndex == 5) {
                            result.setValidDateShow(true);
                            result.setValidDate((validEndDate.equals("20991231")) ? "长期" : validEndDate);
                        }
                        String jsonStr = JSON.toJSONString(result);
                        HRBCSTApplication.mJSCallback.invoke(jsonStr);
                    }catch (Exception e) {
                        e.printStackTrace();
                        HRBCSTApplication.mJSCallback.invoke("读卡错误，请重试");
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch is enabled on each resume so that taps come to this page first; it
        // uses the PendingIntent and filters built in initNFC and is skipped when the device has
        // no adapter.
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, mPendingIntent, intentFiltersArray, techListsArray);
    }

    /**
     * Creates the dialog once and reuses it while the field is non-null; the timer task refreshes
     * its count text.
     */
    private void showFindCardDialog() {
        if (findCardDialog == null) {
            findCardDialog = new ProgressDialog(this,R.style.updateDialog);
            findCardDialog.setMessage("请贴卡，" + count + "秒后退出");
            // Whatever dismisses the dialog, whether the countdown, a card tap or the user, this
            // listener cancels the timer and finishes the page.
            findCardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dismissFindCardDialog();
                    timer.cancel();
                    finish();
                }
            });
        }
        findCardDialog.show();
    }

    /**
     * Nulling the field makes later calls no-ops and lets showFindCardDialog build a fresh dialog.
     */
    private void dismissFindCardDialog() {
        if (findCardDialog != null) {
            findCardDialog.dismiss();
            findCardDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Wrapped so that a failure while dismissing the dialog during teardown cannot escape
        // onDestroy.
        try {
            dismissFindCardDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
