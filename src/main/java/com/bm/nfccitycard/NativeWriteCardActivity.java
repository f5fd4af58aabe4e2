/*
 * Drives an online top-up of a contactless card. It waits up to 120 seconds for a card, connects
 * over IsoDep, then runs a request loop with the server: each accepted response carries a
 * comma-separated batch of APDUs, and the card's answers are sent back in the next request. The
 * counter rechargeOrderReqCount is the shared state for this loop. Once the server accepts the
 * request sent with counter 2, the card is read again and its number, balance and records go to
 * the JS callback. Every failure goes through genErrMessage and serviceHandler, which shows the
 * error view and sets rechargeError so later tags are ignored.
 */
package com.bm.nfccitycard;

import android.annotation.SuppressLint;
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
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.jieyi.nfc.Iso7816;
import com.android.jieyi.nfc.form.CardBaseInfo;
import com.android.jieyi.nfc.form.CardTradeDtl;
import com.bm.nfccitycard.module.NavigatorActivityManager;
import com.bm.nfccitycard.utils.HebCardManager;
import com.bm.nfccitycard.utils.HebNetUtil;
import com.aldatra.weex.model.NFCResultInfoModel;
import com.aldatra.weex.uitil.LogUtil;
import com.aldatra.weex.uitil.NetworkTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NativeWriteCardActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView mNativeBg;
    LinearLayout mLoadingView;
    TextView mLoadingText;
    LinearLayout mErrorView;
    TextView mErrorDesc;
    TextView mCancelAction;
    TextView mOkAction;
    LinearLayout mBackLay;

    /**
     * Message codes understood by serviceHandler: SERVICE_ERROR carries the error text in obj, and
     * RECHARGE_SUCCESS triggers the card re-read.
     */
    private static final int SERVICE_ERROR = -99;
    private static final int RECHARGE_SUCCESS=1;

    /**
     * Cleared only on success or when an error message is handled; while it stays true,
     * onBackPressed refuses to leave.
     */
    boolean isRechargeNow=true;//当前正在充值扣款阶段

    private String metaData;
    private String orderId;
    private String dataCardNo;
    private NfcAdapter nfcAdapter;
    private PendingIntent mPendingIntent;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;
    ProgressDialog findCardDialog;
    Timer timer;
    /**
     * Seconds left for the find-card countdown. The first timer tick runs at once and decrements
     * it, so the dialog shows 120 and then 119, 118 and so on.
     */
    int count = 120;
    IsoDep isodep;
    private String customerno;// 会员号
    private String voucherno;// 稽核业务流水号
    private String attach;// 附加信息
    private String url;
    boolean isAttach;

    /**
     * Parsed with Integer.parseInt from "chargeamt", so a missing or non-integer value throws in
     * onCreate. It is sent to the server unchanged as "txmamt".
     */
    private int moneyCent;

    /**
     * Set as a side effect of genErrMessage and checked first in resolveIntent, so after any error
     * a newly tapped card is ignored.
     */
    boolean rechargeError;//充值过程中的异常，会屏蔽再扫码的行为
    /**
     * Sent as "reqseq". It starts at 0, goes up by one after each APDU batch is run, and goes back
     * to 0 in onError.
     */
    int rechargeOrderReqCount = 0;
    /**
     * Count and comma-joined responses of the last APDU batch, reported as lstapdunum and
     * lstapdulist on every request after the first.
     */
    private int apdunum = 0;
    private String apdulist = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_write_card);
        NavigatorActivityManager.addActivity("NativeWriteCardActivity", this);
        metaData = getIntent().getStringExtra("metaData");

        // Every order field comes from the metaData JSON supplied by the launching intent.
        JSONObject jsonObject = JSON.parseObject(metaData);

        orderId = jsonObject.getString("ordid");
        dataCardNo = jsonObject.getString("cardNo");

        customerno = jsonObject.getString("customerno");
        voucherno = jsonObject.getString("voucherno");

        attach = jsonObject.getString("attach");
        url = jsonObject.getString("url");
        moneyCent = Integer.parseInt(jsonObject.getString("chargeamt"));

        // getBooleanValue yields false when the key is absent, so the ok button then takes the
        // goToOrderList path.
        isAttach=jsonObject.getBooleanValue("isAttach");

        initViews();

        // initNFC only prepares the foreground-dispatch arguments. initNfcParse may post an error
        // (no NFC, or NFC off) before the search dialog appears.
        initNFC();
        initNfcParse();
        // A card that launched the screen is read here, which already asks for the order.
        resolveIntent(getIntent());

        // The card search and countdown start only when resolveIntent did not already connect to a
        // card from the launching intent.
        if (isodep == null || !isodep.isConnected()) {
            //接着开始搜索卡片
            showFindCardDialog();
            timer = new Timer();
            // Zero delay and a 1000 ms period, so one tick per second drives the countdown text.
            timer.schedule(timerTask, 0, 1000);

        }
    }

    private void initViews() {
        mBackLay = (LinearLayout) findViewById(R.id.back_lay);

        mNativeBg = (ImageView) findViewById(R.id.native_bg);

        mLoadingView = (LinearLayout) findViewById(R.id.loading_view);

        mLoadingText = (TextView) findViewById(R.id.loading_text);

        mErrorView = (LinearLayout) findViewById(R.id.error_view);

        mErrorDesc = (TextView) findViewById(R.id.error_desc);

        mCancelAction = (TextView) findViewById(R.id.cancel_action);

        mOkAction = (TextView) findViewById(R.id.ok_action);

        mBackLay.setOnClickListener(this);

        mCancelAction.setOnClickListener(this);

        mOkAction.setOnClickListener(this);
    }

    private void initNFC() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP delivers a tapped card to this running instance through onNewIntent instead
        // of creating a new activity.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, NativeWriteCardActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            // Accepts NDEF messages of any MIME type.
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        intentFiltersArray = new IntentFilter[]{ndef,};

        // Tags that expose NfcA are also dispatched here, which covers ISO-DEP cards that carry no
        // NDEF data.
        techListsArray = new String[][]{new String[]{NfcA.class.getName()}};

    }

    private void initNfcParse() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            serviceHandler.sendMessage(genErrMessage("您的手机不支持NFC功能"));
        } else if (!nfcAdapter.isEnabled()) {
            // genErrMessage sets rechargeError to true, so the reset on the next line has to come
            // after this call.
            serviceHandler.sendMessage(genErrMessage("请打开NFC功能"));
            rechargeError = false;// 打开NFC后返回仍可贴卡
            Intent intentNfc = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivity(intentNfc);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        resolveIntent(intent);
    }

    private void resolveIntent(Intent intent) {
        // After any error has been raised, every further tag is dropped.
        if (rechargeError) return;
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (tag != null) {
                // A found tag ends the search. Dismissing the dialog fires its OnDismissListener,
                // which also cancels the countdown timer.
                dismissFindCardDialog();
            } else {
                return;
            }

            // MifareClassic.get returns non-null only for Mifare Classic tags. Those are rejected,
            // and only ISO-DEP cards go on to the top-up.
            MifareClassic mc = MifareClassic.get(tag);
            if (mc != null) {
                serviceHandler.sendMessage(genErrMessage("不支持M1卡"));
                return;
            }

            // Kept in a field because the APDU loop and reReadCard both use this same connection
            // later.
            isodep = IsoDep.get(tag);

            Iso7816.Tag mTag = new Iso7816.Tag(isodep);

            mTag.connect();

            mLoadingView.setVisibility(View.VISIBLE);
            //刷卡成功，调用后台接口获取充值订单，然后交易
            getRechargeOrder();

        }

    }

    /**
     * Each successful callback runs the returned APDUs and then calls this method again, so one
     * card tap produces a chain of requests. With counter values 0, 1 and 2 there are three
     * requests and two APDU batches, and the third success ends the loop.
     */
    private void getRechargeOrder() {
        LogUtil.i("[" + rechargeOrderReqCount + "]");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("txncode", "ChargeNew");
        jsonObject.put("ordid", orderId);
        jsonObject.put("txmamt", moneyCent);
        jsonObject.put("reqseq", rechargeOrderReqCount);
        jsonObject.put("cardno", dataCardNo);
        jsonObject.put("chargetype", "0");
        jsonObject.put("voucherno", voucherno);
        jsonObject.put("customerno", customerno);
        if (!TextUtils.isEmpty(attach))
            jsonObject.put("attach", attach);
        // The first request has no previous batch to report, so these two fields are left out.
        if (rechargeOrderReqCount > 0) {
            jsonObject.put("lstapdunum", "" + apdunum);
            jsonObject.put("lstapdulist", "" + apdulist);
        }
        HebNetUtil.net(NativeWriteCardActivity.this, url, jsonObject, new NetworkTools.NetResult() {
            @Override
            public void onSuccess(int code, String content, String signCode) {
                LogUtil.i(content);
                JSONObject result = JSON.parseObject(content);
                String responseCode = result.getString("responsecode");
                if (!TextUtils.isEmpty(responseCode)) {
                    if (responseCode.equals("000000")) {
                        // Success is declared only on the response to reqseq 2. The responses to 0
                        // and 1 must carry an "apdulist" to run.
                        if (rechargeOrderReqCount == 2) {
                            mLoadingView.setVisibility(View.GONE);
                            isRechargeNow=false;
                            LogUtil.i("充值成功");
                            serviceHandler.sendEmptyMessage(RECHARGE_SUCCESS);
                        } else {
                            apdulist = "";
                            // For example, an "apdulist" of "A1,B2" gives apdunum 2, and apdulist
                            // becomes the two card responses joined by a comma.
                            String[] apdus = result.getString("apdulist").split(",");
                            apdunum = apdus.length;
                            String resp = "";
                            for (int i = 0; i < apdus.length; i++) {
                                resp = "";
                                // If an APDU throws, resp stays empty and that slot is left blank
                                // (for example "r1,,r3"), but the remaining APDUs are still sent.
                                try {
                                    resp = HebCardManager.sendAPDU(isodep, apdus[i]);
                                    LogUtil.i("apdu:" + apdus[i] + ",resp:" + resp);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The comma goes only between entries, so the joined list never
                                // ends with one.
                                if (i == apdus.length - 1)
                                    apdulist += resp;
                                else
                                    apdulist += resp + ",";
                            }
                            rechargeOrderReqCount++;
                            getRechargeOrder();
                        }

                    } else {
                        // Any non-success code ends the flow and shows the server's own
                        // "responsedesc" text.
                        String errorDesc = result.getString("responsedesc");
                        serviceHandler.sendMessage(genErrMessage(errorDesc));
                    }
                } else {
                    // A response with no "responsecode" is shown as a network error.
                    serviceHandler.sendMessage(genErrMessage("网络异常"));
                }
            }

            @Override
            public void onError(int code, String msg) {
                // On a transport failure the counter goes back to 0 and the error view is shown.
                rechargeOrderReqCount = 0;
                mLoadingView.setVisibility(View.GONE);
                System.out.println("[error]:[" + msg + "]");
                serviceHandler.sendMessage(genErrMessage("网络异常"));
            }
        });
    }

    /**
     * Reads the card again after a successful top-up and maps the card info and trade records into
     * NFCResultInfoModel. That model is sent as JSON to the JS callback. A null read sends a plain
     * error text instead, and an exception is only printed, so no callback happens.
     */
    private void reReadCard() {
        NFCResultInfoModel nfcResultInfoModel = new NFCResultInfoModel();
        try {

            CardBaseInfo cardBaseInfo = HebCardManager
                    .readCard(isodep);

            if (cardBaseInfo == null) {
                HRBCSTApplication.mJSCallback.invoke("读卡错误，请重试");
                return;
            }
            nfcResultInfoModel.setCardNo(cardBaseInfo.getCardNo());
            nfcResultInfoModel.setBalance(cardBaseInfo.getCardSrc());
            nfcResultInfoModel.setCardUseState(cardBaseInfo.getCardStatus());
            nfcResultInfoModel.setCardDeposit(cardBaseInfo.getCardDeposit());
            List<CardTradeDtl> cardTradeDtls = cardBaseInfo.getCardTradeDtls();
            List<NFCResultInfoModel.Record> recordList = new ArrayList<>();
            for (CardTradeDtl cardTradeDtl : cardTradeDtls) {
                NFCResultInfoModel.Record record = new NFCResultInfoModel.Record();
                record.setSerial(cardTradeDtl.getTradeNo());
                record.setMoney(cardTradeDtl.getTradeAmt());
                record.setTime(
                        cardTradeDtl.getTradeDate()
                                + cardTradeDtl.getTradeTime());
                record.setType(cardTradeDtl.getTradeTypeDesc());
                recordList.add(record);
            }
            nfcResultInfoModel.setRecordList(recordList);
            String result = JSON.toJSONString(nfcResultInfoModel);
            Toast.makeText(NativeWriteCardActivity.this,"充值成功",Toast.LENGTH_SHORT).show();
            HRBCSTApplication.mJSCallback.invoke(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //服务异常提示及充值成功后重新读卡
    @SuppressLint("HandlerLeak")
    private Handler serviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is built while the activity is constructed, so it is bound to the main
            // looper and these view updates run on the UI thread.
            switch (msg.what) {
                case SERVICE_ERROR:
                    String errorDesc = (String) msg.obj;
                    // Any error lets the user leave with the back key.
                    isRechargeNow=false;
                    mLoadingView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.VISIBLE);
                    mErrorDesc.setText(errorDesc);

                    System.out.println("--->error:[" + errorDesc + "]");
                    break;
                case RECHARGE_SUCCESS:
                    reReadCard();
                    break;

            }
        }
    };

    /**
     * rechargeError is set when the message is built, not when it is handled, so resolveIntent
     * blocks new tags even before the error view shows.
     */
    private Message genErrMessage(String errorDesc) {
        Message errorMessage = serviceHandler.obtainMessage();
        errorMessage.what = SERVICE_ERROR;
        errorMessage.obj = errorDesc;
        rechargeError=true;
        return errorMessage;
    }

    @Override
    public void onBackPressed() {
        if (!isRechargeNow)
        {
            close();
        }else {
            Toast.makeText(NativeWriteCardActivity.this,"充值过程中请勿退出",Toast.LENGTH_SHORT).show();
        }
    }

    private void close() {
        // Also finishes the activity registered as "cardRecharge" in NavigatorActivityManager, so
        // both screens close together.
        NavigatorActivityManager.finishActivity("cardRecharge");
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_lay:
                onBackPressed();
                break;
            case R.id.cancel_action:
                close();
                break;
            case R.id.ok_action:
                // When isAttach is false, the JS side is first told "goToOrderList", and the
                // screen closes 2000 ms later.
                if (isAttach)
                {
                    close();
                }else {
                    HRBCSTApplication.mJSCallback.invoke("goToOrderList");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    },2000);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Gives this activity first claim on matching tags while it is in front, routing them
            // through onNewIntent.
            nfcAdapter.enableForegroundDispatch(this, mPendingIntent, intentFiltersArray, techListsArray);
        }
    }

    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // TimerTask runs on the Timer's background thread, so the count and the dialog are
            // updated on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    count--;
                    if (count > 0) {
                        if (findCardDialog != null) {
                            findCardDialog.setMessage("请贴卡，" + count
                                    + "秒后退出");
                        }
                    } else {
                        // When the count reaches zero the search ends: the dialog closes, the
                        // timer stops and a no-card error is shown.
                        dismissFindCardDialog();
                        timer.cancel();
                        serviceHandler.sendMessage(genErrMessage("未找寻到卡片"));
                    }
                }
            });
        }
    };

    /*
     * 显示寻卡窗口.
     */
    private void showFindCardDialog() {

        // The dialog is built once and reused. It cannot be cancelled by the user, so only a found
        // card or the timeout closes it.
        if (findCardDialog == null) {
            findCardDialog = new ProgressDialog(this, R.style.updateDialog);
            findCardDialog.setMessage("请贴卡，" + count + "秒后退出");
            findCardDialog.setCancelable(false);
            findCardDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Every way of dismissing the dialog also stops the countdown.
                            dismissFindCardDialog();
                            timer.cancel();
                        }
                    });
        }

        findCardDialog.show();
    }

    /*
     * 关闭寻卡窗口.
     */
    private void dismissFindCardDialog() {

        if (findCardDialog != null) {
            findCardDialog.dismiss();
            // Cleared so the next showFindCardDialog builds a fresh dialog.
            findCardDialog = null;
        }
    }
}
