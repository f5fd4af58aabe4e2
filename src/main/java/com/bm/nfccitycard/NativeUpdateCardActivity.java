/*
 * Runs a transit-card audit over NFC. After launch it shows a 120-second "present card" countdown
 * and waits for an IsoDep tag. It reads the card and decides whether an audit applies, then asks
 * the user to confirm. On confirmation it runs a chain of server calls, each posted to
 * cardModifyUrl and told apart by txncode: cardModifyRqst, cardRecordModify, cardModifyResp, and
 * optionally Card0005ModifyNotify. Between these calls it writes commands the server returns to
 * the card. A successful chain re-reads the card and hands a JSON summary to the application's
 * JavaScript callback. The steps share isodep, readCardData, upgradeReqResponse, upgradeResult,
 * canUpdate and processError, and every failure or prompt is shown through serviceHandler's error
 * view.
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
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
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
import com.bm.nfccitycard.utils.HebCardManager;
import com.bm.nfccitycard.utils.HebNetUtil;
import com.aldatra.weex.model.NFCResultInfoModel;
import com.aldatra.weex.uitil.ByteUtils;
import com.aldatra.weex.uitil.LogUtil;
import com.aldatra.weex.uitil.NetworkTools;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lanvavik.tools.util.StringUtil;

/**
 * Handles its own clicks for the back area, the cancel button and the OK button; what OK does
 * depends on canUpdate at the moment of the click.
 */
public class NativeUpdateCardActivity extends AppCompatActivity implements View.OnClickListener {
    /** Setting: the card-audit server. */
    public static String cardModifyUrl = "http://app.example:60000/?platform=ZHQZ";

    /**
     * Bound in initViews. The error view is used both for real errors and for yes/no prompts, so
     * mErrorDesc can hold a question as well as a failure text.
     */
    LinearLayout mBackLay;
    ImageView mNativeBg;
    LinearLayout mLoadingView;
    TextView mLoadingText;
    LinearLayout mErrorView;
    TextView mErrorDesc;
    TextView mCancelAction;
    TextView mOkAction;

    /**
     * Starts as the application-wide IsoDep and is replaced by the one from each resolved tag.
     * Every APDU and the card-random read go through this object, and close() releases it.
     */
    IsoDep isodep;
    /**
     * Created fresh for each tag. resolveIntent stores the ATS in it and readCard fills in the
     * rest; doUpdateRequest, doUpdateRecordsRequest and doUpdateResponse read from it.
     */
    ReadCardData readCardData;
    /**
     * Parsed reply to cardModifyRqst, used through the rest of the chain. doCardType overwrites
     * its apdu field with the command that is then sent to cardRecordModify, and its txnuniquekey
     * links the later requests to this transaction.
     */
    UpgradeReqResponse upgradeReqResponse;
    /**
     * Parsed reply to cardModifyResp. Its apdu field is the command modify0005 sends to the card.
     */
    UpgradeResResponse upgradeResResponse;
    ModifyRecordsReqResponse modifyRecordsReqResponse;
    /**
     * Decides the OK button: true starts the audit, false closes the activity. Only readCard sets
     * it to true; every failure path clears it, so after an error OK just closes.
     */
    boolean canUpdate;
    /**
     * Outcome of the card writes. Its code is sent to the server as "cardoprrest" in
     * cardModifyResp.
     */
    private enum UpgradeResult{
        SUCCESS("1","全部成功"),
        FAIL_0015("2","0015文件改失败"),
        FAIL_0016("3","0016文件改失败"),
        ERROR_0015("4","0015文件改异常，与预期不一致");
        UpgradeResult(String code,String desc){
            this.code = code;
            this.desc =desc;
        }

        String code;
        String desc;
    }
    /**
     * Assigned by doCardType and by the cardRecordModify callback. It must hold a value before
     * doUpdateResponse runs, because that method reads its code.
     */
    UpgradeResult upgradeResult ;

    /**
     * The only message type serviceHandler reacts to. It carries both error texts and confirmation
     * questions in msg.obj.
     */
    private static final int SERVICE_ERROR = -99;

    private NfcAdapter nfcAdapter;

    /**
     * Built in initNFC with SINGLE_TOP, so foreground dispatch hands tags back to this same
     * instance through onNewIntent.
     */
    private PendingIntent mPendingIntent;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;
    /**
     * Non-null only while the countdown dialog exists; dismissFindCardDialog resets it to null.
     */
    ProgressDialog findCardDialog;

    /**
     * Seconds left in the countdown. The timer task lowers it once per second, starting from 120.
     */
    int count = 120;
    Timer timer;
    /**
     * Starts true and is only ever set to false, which happens when a card write fails. While it
     * is false, the cardModifyResp success callback does nothing, so the failure message stays on
     * screen and the card is not re-read.
     */
    boolean processError = true;

    @SuppressLint("HandlerLeak")
    private Handler serviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SERVICE_ERROR) {
                String serviceErrorMsg = (String) msg.obj;
                mLoadingView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
                mErrorDesc.setText(serviceErrorMsg);
                dismissFindCardDialog();
            }
        }
    };

    /**
     * Views must be bound before the NFC checks, because those may queue error messages that write
     * into the views. The launch intent is resolved at the end, so a tag that started the activity
     * is handled at once.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_update_card);
        // A placeholder connection from the application. resolveIntent replaces it as soon as a
        // tag arrives.
        isodep = HRBCSTApplication.isoDep;


        initViews();

        initNFC();
        initNfcParse();

        resolveIntent(getIntent());

    }

    private void initViews() {
        mBackLay =  findViewById(R.id.back_lay);
        mNativeBg =  findViewById(R.id.native_bg);
        mLoadingView =  findViewById(R.id.loading_view);
        mLoadingText =  findViewById(R.id.loading_text);
        mErrorView =  findViewById(R.id.error_view);
        mErrorDesc =  findViewById(R.id.error_desc);
        mCancelAction =  findViewById(R.id.cancel_action);
        mOkAction =  findViewById(R.id.ok_action);

        mBackLay.setOnClickListener(this);
        mCancelAction.setOnClickListener(this);
        mOkAction.setOnClickListener(this);
    }
    /**
     * Prepares the three arguments that onResume passes to enableForegroundDispatch: a pending
     * intent back to this activity, an NDEF filter that accepts any MIME type, and a tech list
     * with NfcA.
     */
    private void initNFC() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, NativeUpdateCardActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Setup NFC Intent filter and NFC tech lists.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            // addDataType declares a checked MalformedMimeTypeException. The pattern here is
            // fixed, so the exception is only rewrapped as an unchecked one.
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        intentFiltersArray = new IntentFilter[]{ndef,};
        techListsArray = new String[][]{new String[]{NfcA.class.getName()}};
    }

    /**
     * Chooses the starting state. With no adapter or NFC switched off, the error view shows the
     * reason and no countdown runs. Otherwise the countdown dialog appears and the timer starts
     * ticking at once, then every 1000 ms.
     */
    private void initNfcParse() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            serviceHandler.sendMessage(genErrMessage("您的手机不支持NFC功能"));
        } else {
            if (!nfcAdapter.isEnabled()) {
                serviceHandler.sendMessage(genErrMessage("请打开NFC功能"));
            } else {
                showFindCardDialog();
                timer = new Timer();
                // A TimerTask can be scheduled only once, and timerTask is a single field, so this
                // branch must run at most once per activity instance.
                timer.schedule(timerTask, 0, 1000);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        resolveIntent(intent);
    }


    /**
     * Acts only on the three NFC discovery actions and ignores other intents. A tag that also
     * supports MifareClassic is refused with an error. Any other tag is connected as IsoDep and
     * read right away.
     */
    private void resolveIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (null != tag) {
                MifareClassic m1 = MifareClassic.get(tag);
                if (null != m1) {
                    serviceHandler.sendMessage(genErrMessage("不支持M1卡"));
                } else {
                    // Dismissing fires the dialog's OnDismissListener, which cancels the timer, so
                    // the countdown stops once a card is found.
                    dismissFindCardDialog();
                    isodep = IsoDep.get(tag);
                    Iso7816.Tag iso7816Tag = new Iso7816.Tag(isodep);
                    iso7816Tag.connect();

                    readCardData = new ReadCardData();
                    byte[] ATS = isodep.getHistoricalBytes();
                    String atsStr = StringUtil.bytesToHexString(ATS);
                    // Keeps at most the last 16 hex characters (8 bytes) of the historical bytes.
                    // For example, 20 hex characters become substring(4, 20); shorter strings are
                    // kept whole because Math.max stops the start index from going negative.
                    atsStr = atsStr.substring(Math.max(0, atsStr.length()-16),atsStr.length()).toUpperCase();
                    readCardData.setAts(atsStr);
                    mLoadingView.setVisibility(View.VISIBLE);
                    readCard();
                }
            }
        }
    }

    /**
     * Reads the card's basic info, the stored card type and the validity date, then decides
     * whether to offer the audit. The result is always shown through serviceHandler, with
     * canUpdate set to match. Any exception, including a reply too short to cut, shows a toast and
     * closes the activity.
     */
    private void readCard() {
        try {
            mLoadingView.setVisibility(View.GONE);
            CardBaseInfo cardInfo = HebCardManager.readCard(isodep);
            readCardData.setCardNo(cardInfo.getCardNo());
            String cardType = cardInfo.getCardType();
            readCardData.setCardType(cardType);
            readCardData.setCardBalance(cardInfo.getCardSrc());
            String cardTypeResp = "";
            // 读取卡内存储的卡类型
            String read0015Resp = HebCardManager.sendAPDU(isodep, "00B0960000");
            // cardTypeResp stays empty unless the reply is non-empty and ends in the 9000 status.
            // In that case it is the first four hex characters.
            if (!TextUtils.isEmpty(read0015Resp)) {
                if (read0015Resp.endsWith("9000")) {
                    cardTypeResp = read0015Resp.substring(0, 4);
                }
            }
            // 读卡片有效期
            String validDateStr = HebCardManager.sendAPDU(isodep, "00B0950000");
            // The date is taken as hex characters 48 to 56 of the reply, so a reply shorter than
            // 56 characters throws and ends in the catch block below.
            validDateStr = validDateStr.substring(48, 56);
            readCardData.setValidDate(validDateStr);
            // An empty or different stored type never equals the type from the basic read, so such
            // a card is always offered the audit.
            if(!cardTypeResp.equals(cardType)){
                canUpdate = true;
                serviceHandler.sendMessage(genErrMessage("是否进行卡片审验？"));
                return;
            }
            // Example traces: type "0200" with validity "20251231" gives validYear "2025", which
            // is not "2099", so the audit is offered. "0300" with "2099..." needs no audit. "0700"
            // is offered the audit even with "2099...". Any other type needs no audit.
            switch (cardType) {
                case "0200"://老年卡
                case "0300"://优待卡
                case "0700"://敬老卡
                    String validYear = validDateStr.substring(0, 4);
                    if(!validYear.equals("2099")){
                        canUpdate = true;
                        serviceHandler.sendMessage(genErrMessage("是否进行卡片审验？"));
                        return;
                    }else{
                        if(cardType.equals("0700")){
                            canUpdate = true;
                            serviceHandler.sendMessage(genErrMessage("是否进行卡片审验？"));
                            return;
                        }else{
                            canUpdate = false;
                            serviceHandler.sendMessage(genErrMessage("此卡无需审验"));
                            return;
                        }
                    }
                default:
                    canUpdate = false;
                    serviceHandler.sendMessage(genErrMessage("此卡无需审验"));
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "读卡异常", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Takes a pooled Message from serviceHandler and tags it as SERVICE_ERROR. The same helper
     * carries prompts such as the audit question.
     */
    private Message genErrMessage(String msg) {
        Message msgObj = serviceHandler.obtainMessage();
        msgObj.what = SERVICE_ERROR;
        msgObj.obj = msg;
        return msgObj;
    }

    /**
     * A failure while closing the connection is only logged, so the activity still finishes.
     */
    private void close() {
        try {
            if (null != isodep) {
                isodep.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * OK starts the audit only if canUpdate is set and the card is still connected. If the card
     * was removed, only the text changes; canUpdate stays set, so the user can present the card
     * again and press OK again to retry.
     */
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
                if(canUpdate){
                    if(isodep!=null&&isodep.isConnected()){
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoadingText.setText("审验中,请勿将卡片移走");
                        mErrorView.setVisibility(View.GONE);
                        doUpdateRequest();
                    }else{
                        mErrorDesc.setText("未找到卡片，请重新靠卡");
                    }
                }else{
                    close();
                }

                break;
        }
    }



    /**
     * Holds the values from the first card read that go into the server requests.
     */
    private class ReadCardData{
        private String ats;
        private String cardNo;
        private String cardType;
        //卡片有效期
        private String validDate;
        //卡里金额
        private String cardBalance;
        //卡内存储的身份证
        private String cardIdNo;
        //卡内存储的用户名
        private String cardUsername;

        public String getCardNo() {
            return cardNo;
        }

        public void setCardNo(String cardNo) {
            this.cardNo = cardNo;
        }

        public String getCardType() {
            return cardType;
        }

        public void setCardType(String cardType) {
            this.cardType = cardType;
        }

        public String getValidDate() {
            return validDate;
        }

        public void setValidDate(String validDate) {
            this.validDate = validDate;
        }

        public String getCardBalance() {
            return cardBalance;
        }

        public void setCardBalance(String cardBalance) {
            this.cardBalance = cardBalance;
        }

        public String getCardIdNo() {
            return cardIdNo;
        }

        public void setCardIdNo(String cardIdNo) {
            this.cardIdNo = cardIdNo;
        }

        public String getCardUsername() {
            return cardUsername;
        }

        public void setCardUsername(String cardUsername) {
            this.cardUsername = cardUsername;
        }

        public String getAts() {
            return ats;
        }

        public void setAts(String ats) {
            this.ats = ats;
        }
    }

    /**
     * Reads a fresh card random and sends the first-read card data to the server as
     * cardModifyRqst. Without a random it stops with an error before any network call. A reply
     * with responsecode "000000" moves on to doCardType. Any other reply or a network error clears
     * canUpdate and shows a message, so OK then closes.
     */
    private void doUpdateRequest(){
        upgradeReqResponse = new UpgradeReqResponse();
        String cardRandom = getCardRandom();
        if(TextUtils.isEmpty(cardRandom)){
            canUpdate = false;
            serviceHandler.sendMessage(genErrMessage("审验异常，请重新靠卡"));
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("txncode", "cardModifyRqst");
        jsonObject.put("cardno", readCardData.getCardNo());
        jsonObject.put("cardtype",readCardData.getCardType());
        jsonObject.put("cardvaldate",readCardData.getValidDate());
        jsonObject.put("befamt",readCardData.getCardBalance());
        jsonObject.put("cardrandom",cardRandom);
        jsonObject.put("ats",readCardData.getAts());
        HebNetUtil.net(this, cardModifyUrl, jsonObject, new NetworkTools.NetResult() {
            @Override
            public void onSuccess(int code, String response, String signCode) {
                LogUtil.i("[cardModifyRqst] responseString:"+response);
                // fastjson fills UpgradeReqResponse by matching the JSON keys to its setters.
                upgradeReqResponse = JSON.parseObject(response,UpgradeReqResponse.class);
                LogUtil.i(upgradeReqResponse.toString());
                if(upgradeReqResponse.getResponsecode().equals("000000")){
                    // Pads the server values to width 4 and width 2, the widths doCardType
                    // switches on and concatenates into the card command.
                    upgradeReqResponse.setCardtype(StringUtil.addLeftZero(upgradeReqResponse.getCardtype(),4));
                    upgradeReqResponse.setCardoprtype(StringUtil.addLeftZero(upgradeReqResponse.getCardoprtype(),2));
                    doCardType();
                }else {
                    canUpdate = false;
                    String cardType = readCardData.getCardType();
                    // A rejected request for one of these four card types is shown as "no audit
                    // needed"; every other type gets the upgrade-error text.
                    switch (cardType){
                        case "0400":
                        case "0100":
                        case "0500":
                        case "0000":
                            serviceHandler.sendMessage(genErrMessage("此卡无需审验"));
                            break;
                        default:
                            serviceHandler.sendMessage(genErrMessage("卡片升级异常，请咨询客服"));
                            break;
                    }
                }
            }

            @Override
            public void onError(int code, String errorInfo) {
                LogUtil.i("[cardModifyRqst] errorStr:"+errorInfo);
                canUpdate = false;
                serviceHandler.sendMessage(genErrMessage("网络异常，请咨询客服"));
            }
        });
    }


    /**
     * Reports the outcome of the card writes as cardModifyResp. It sends the server-assigned card
     * type and validity date, upgradeResult's code, and the decoded identity fields. It runs after
     * both successful and failed writes, and processError decides whether the reply is acted on.
     */
    private void doUpdateResponse(final String txnuniquekey){
        try {
            // A fixed command is sent first, and its reply and any failure are ignored, so the
            // random below is read only after it.
            HebCardManager.sendAPDU(isodep,"00A40000023F00");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String cardRandom = getCardRandom();
        if(TextUtils.isEmpty(cardRandom)){
            canUpdate = false;
            serviceHandler.sendMessage(genErrMessage("审验异常，请重新靠卡"));
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("txncode", "cardModifyResp");
        jsonObject.put("cardno", readCardData.getCardNo());
        jsonObject.put("cardtype",upgradeReqResponse.getCardtype());
        jsonObject.put("befamt",readCardData.getCardBalance());
        jsonObject.put("cardrandom",cardRandom);
        jsonObject.put("cardvaldate",upgradeReqResponse.getCardvaldate());
        jsonObject.put("cardoprrest",upgradeResult.code);

        try {
            if(!TextUtils.isEmpty(upgradeReqResponse.getIdno())){
                // The identity fields arrive as hex and are decoded as GBK bytes, then trimmed;
                // for example "3132" decodes to "12". The username is sent only when an idno is
                // present. If the encoding is unsupported, the error is logged and the request
                // goes out without these fields.
                String idno = new String(StringUtil.hexStringToBytes(upgradeReqResponse.getIdno()),"GBK").trim();
                jsonObject.put("idno",idno);
                if(!TextUtils.isEmpty(upgradeReqResponse.getUsername())){
                    String userName = upgradeReqResponse.getUsername();
                    userName = new String(StringUtil.hexStringToBytes(userName),"GBK").trim();
                    jsonObject.put("username",userName);
                }
            }
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }

        if(!TextUtils.isEmpty(txnuniquekey)){
            jsonObject.put("txnuniquekey",txnuniquekey);
        }
        HebNetUtil.net(this, cardModifyUrl, jsonObject, new NetworkTools.NetResult() {
            @Override
            public void onSuccess(int code, String response, String signCode) {
                LogUtil.i("[cardModifyResp] responseString:"+response);
                // When a write has failed, processError is false and the reply is ignored.
                // Otherwise, the extra 0005 step runs only when the writes fully succeeded and the
                // operation type was "02"; every other case goes straight to re-reading the card.
                if(processError){
                    upgradeResResponse = JSON.parseObject(response,UpgradeResResponse.class);
                    LogUtil.i(upgradeResResponse.toString());
                    if(upgradeResResponse.getResponsecode().equals("000000")){
                        if(upgradeResult==UpgradeResult.SUCCESS
                                &&upgradeReqResponse.getCardoprtype().equals("02")){
                            modify0005();
                        }else reReadCard();
                    }else reReadCard();
                }
            }

            @Override
            public void onError(int code, String errorInfo) {
                LogUtil.i("[cardModifyResp] errorStr:"+errorInfo);
                canUpdate = false;
                serviceHandler.sendMessage(genErrMessage("网络异常，请咨询客服"));
            }
        });
    }

    /**
     * Acts on the padded operation type from the cardModifyRqst reply. "04" and "03" skip the
     * first card write. "01" and "02" first send the server's apdu to the card. "00" ends with "no
     * audit needed". Each path that goes on stores a command in upgradeReqResponse.apdu for
     * cardRecordModify. Any other value does nothing.
     */
    private void doCardType(){
        String cardoprtype = upgradeReqResponse.getCardoprtype();
        switch (cardoprtype){
            case "04":
                upgradeResult = UpgradeResult.SUCCESS;
                // Built by joining the server's card type, username hex and idno hex between fixed
                // hex pieces, with no length check. It replaces the apdu the server sent earlier.
                String apdu = "04D696003B"+upgradeReqResponse.getCardtype()
                        +upgradeReqResponse.getUsername()
                        +upgradeReqResponse.getIdno()
                        +"00";
                upgradeReqResponse.setApdu(apdu);
                doUpdateRecordsRequest();
                break;
            case "00"://无功能
                canUpdate = false;
                serviceHandler.sendMessage(genErrMessage("卡片无需审验"));
                break;
            case "02":
            case "01":
                try {
                    String resp = "";
                    LogUtil.i("apdu->"+upgradeReqResponse.getApdu());
                    resp = HebCardManager.sendAPDU(isodep, upgradeReqResponse.getApdu());
                    LogUtil.i("resp->"+resp);
                    // A reply ending in 9000 counts as success; any other reply counts as
                    // FAIL_0015.
                    if (resp.endsWith("9000")) {
                        upgradeResult = UpgradeResult.SUCCESS;
                    }else {
                        upgradeResult = UpgradeResult.FAIL_0015;
                    }
                    if(upgradeResult==UpgradeResult.FAIL_0015) {
                        serviceHandler.sendMessage(genErrMessage("卡片审验失败"));
                        canUpdate = false;
                        // processError is cleared before the report is sent, so the report's reply
                        // is ignored and the failure message stays on screen.
                        processError = false;
                        doUpdateResponse(upgradeReqResponse.getTxnuniquekey());
                        return;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // A thrown exception during the write is reported as ERROR_0015 rather than
                    // FAIL_0015. The rest of the handling is the same as for a failed write.
                    upgradeResult = UpgradeResult.ERROR_0015;
                    canUpdate = false;
                    processError = false;
                    serviceHandler.sendMessage(genErrMessage("卡片审验失败"));
                    doUpdateResponse(upgradeReqResponse.getTxnuniquekey());
                    return;
                }
                String apdu2 = "04D696003B"+upgradeReqResponse.getCardtype()
                        +upgradeReqResponse.getUsername()
                        +upgradeReqResponse.getIdno()
                        +"00";
                upgradeReqResponse.setApdu(apdu2);
                doUpdateRecordsRequest();
                break;
            case "03":
                upgradeResult = UpgradeResult.SUCCESS;
                // A fixed command is used instead of one built from server fields.
                upgradeReqResponse.setApdu("841E000004");
                doUpdateRecordsRequest();
                break;
            default:break;
        }
    }
    /**
     * Sends the command stored by doCardType to the server as cardRecordModify, along with a fresh
     * card random. It writes the server's reply, with its MAC appended, to the card, then always
     * reports through doUpdateResponse. upgradeResult is left as it is on success, or set to
     * FAIL_0016 on failure.
     */
    private void doUpdateRecordsRequest(){
        modifyRecordsReqResponse = new ModifyRecordsReqResponse();
        String cardRandom = getCardRandom();
        if(TextUtils.isEmpty(cardRandom)){
            canUpdate = false;
            serviceHandler.sendMessage(genErrMessage("审验异常，请重新靠卡"));

            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("txncode", "cardRecordModify");
        jsonObject.put("cardno", readCardData.getCardNo());
        jsonObject.put("cardtype",upgradeReqResponse.getCardtype());
        jsonObject.put("ats",readCardData.getAts());
        jsonObject.put("cardrandom",cardRandom);

        try {
            if(!TextUtils.isEmpty(upgradeReqResponse.getIdno())){
                String idno = new String(StringUtil.hexStringToBytes(upgradeReqResponse.getIdno()),"GBK").trim();
                jsonObject.put("idno",idno);
                if(!TextUtils.isEmpty(upgradeReqResponse.getUsername())){
                    String userName = upgradeReqResponse.getUsername();
                    userName = new String(StringUtil.hexStringToBytes(userName),"GBK").trim();
                    jsonObject.put("username",userName);
                }
            }
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }

        if(!TextUtils.isEmpty(upgradeReqResponse.getTxnuniquekey())){
            jsonObject.put("txnuniquekey",upgradeReqResponse.getTxnuniquekey());
        }
        jsonObject.put("apdu",upgradeReqResponse.getApdu());
        HebNetUtil.net(this, cardModifyUrl, jsonObject, new NetworkTools.NetResult() {
            @Override
            public void onSuccess(int code, String response, String signCode) {
                LogUtil.i("[cardRecordModify] responseString:"+response);
                modifyRecordsReqResponse = JSON.parseObject(response,ModifyRecordsReqResponse.class);
                LogUtil.i(modifyRecordsReqResponse.toString());
                if(modifyRecordsReqResponse.getResponsecode().equals("000000")){
                    String resp="";
                    // Only the first 8 hex characters (4 bytes) of the MAC are appended. For
                    // example, a 16-character MAC "1122334455667788" adds "11223344" after the
                    // apdu.
                    String apdu = modifyRecordsReqResponse.getApdu()+modifyRecordsReqResponse.getMac().substring(0,8);
                    try {
                        LogUtil.i("apdu->"+apdu);
                        resp = HebCardManager.sendAPDU(isodep, apdu);
                        LogUtil.i("resp->"+resp);
                        if (!resp.endsWith("9000")) {
                            upgradeResult = UpgradeResult.FAIL_0016;
                            serviceHandler.sendMessage(genErrMessage("卡片审验失败"));
                            canUpdate = false;
                            processError = false;
                        }
                        // Runs after both a successful and a failed write. After a failure
                        // processError is false, so this report's reply is not acted on.
                        doUpdateResponse(upgradeReqResponse.getTxnuniquekey());
                    }catch (Exception e){
                        e.printStackTrace();
                        upgradeResult = UpgradeResult.FAIL_0016;
                        serviceHandler.sendMessage(genErrMessage("卡片审验失败"));
                        canUpdate = false;
                        processError = false;
                        doUpdateResponse(upgradeReqResponse.getTxnuniquekey());
                    }
                }else {
                    canUpdate = false;
                    serviceHandler.sendMessage(genErrMessage("卡片升级异常，请咨询客服"));
                    upgradeResult = UpgradeResult.FAIL_0016;
                }


            }

            @Override
            public void onError(int code, String errorInfo) {
                LogUtil.i("[cardRecordModify] errorStr:"+errorInfo);
                canUpdate = false;
                serviceHandler.sendMessage(genErrMessage("网络异常，请咨询客服"));

            }
        });
    }
    /**
     * Sends a fixed read command with its reply ignored, then the apdu from the cardModifyResp
     * reply. An exception is turned into an empty reply, so the server is always notified.
     */
    private void modify0005() {
        try {
            HebCardManager.sendAPDU(this.isodep, "00B0850000");
            String resp;
            LogUtil.i("apdu->"+upgradeResResponse.getApdu());
            resp = HebCardManager.sendAPDU(isodep, upgradeResResponse.getApdu());
            LogUtil.i("resp->"+resp);
            modify0005Response(resp);
        } catch (Exception e) {
            e.printStackTrace();
            modify0005Response("");
        }
    }
    /**
     * Sends the card's raw reply as "lstapdulist" with the transaction key. The card is re-read
     * whether this call succeeds or fails.
     */
    private void modify0005Response(String resp){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("txncode", "Card0005ModifyNotify");
        jsonObject.put("cardno", readCardData.getCardNo());
        jsonObject.put("lstapdulist",resp);
        jsonObject.put("txnuniquekey", upgradeReqResponse.getTxnuniquekey());
        HebNetUtil.net(this, cardModifyUrl, jsonObject, new NetworkTools.NetResult() {
            @Override
            public void onSuccess(int code, String response, String signCode) {
                LogUtil.i("[Card0005ModifyNotify] success,[responseString]:"+response);
                reReadCard();
            }

            @Override
            public void onError(int code, String errorInfo) {
                LogUtil.i("[Card0005ModifyNotify] error,[error]:"+errorInfo);
                reReadCard();
            }
        });
    }
    /**
     * The dialog cannot be cancelled, so the only way out is the confirm button. That button
     * passes the JSON to the application's JavaScript callback and then finishes the activity.
     */
    private void showUpdateSuccessDialog(final String info){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.updateDialog).setTitle("提示").setCancelable(false).
                setMessage("卡片审验成功").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        HRBCSTApplication.mJSCallback.invoke(info);
                        finish();
                    }
                });
        builder.show();
    }
    /**
     * Builds the final result from a second read of the card. It takes the basic info, a label for
     * the type code, the trade records, the validity date, and the name and id from the stored
     * record. It serializes all of this to JSON and shows the success dialog. An exception shows
     * "读卡异常"; an empty reply to either of the two commands returns without showing anything.
     */
    private void reReadCard(){
        NFCResultInfoModel resultModel = new NFCResultInfoModel();
        try {
            CardBaseInfo cardInfo = HebCardManager.readCard(isodep);
            String cardNo = cardInfo.getCardNo();
            resultModel.setCardNo(cardNo);
            resultModel.setBalance(cardInfo.getCardSrc());
            // 使用状态
            resultModel.setCardUseState(cardInfo.getCardStatus());
            // 押金
            resultModel.setCardDeposit(cardInfo.getCardDeposit());
            String cardType = cardInfo.getCardType();
            // Any code not listed here is labelled "无效卡".
            switch (cardType) {
                case "0000":
                    resultModel.setCardType("普通卡");
                    break;
                case "0100":
                    resultModel.setCardType("学生卡");
                    break;
                case "0200":
                    resultModel.setCardType("老年卡");
                    break;
                case "0300":
                    resultModel.setCardType("优待卡");
                    break;
                case "0400":
                    resultModel.setCardType("特惠卡");
                    break;
                case "0500":
                    resultModel.setCardType("优惠卡");
                    break;
                case "0700":
                    resultModel.setCardType("敬老卡");
                    break;
                default:
                    resultModel.setCardType("无效卡");
                    break;
            }

            List<CardTradeDtl> cardTradeDtls = cardInfo.getCardTradeDtls();
            List<NFCResultInfoModel.Record> recordLogs = new ArrayList<>();
            for (CardTradeDtl tradeDtl : cardTradeDtls){
                NFCResultInfoModel.Record log = new NFCResultInfoModel.Record();
                log.setSerial(tradeDtl.getTradeNo());
                log.setMoney(tradeDtl.getTradeAmt());
                // The date and time strings are joined with no separator.
                String dateTime = tradeDtl.getTradeDate()+tradeDtl.getTradeTime();
                log.setTime(dateTime);
                log.setType(tradeDtl.getTradeTypeDesc());
                recordLogs.add(log);
            }
            resultModel.setRecordList(recordLogs);
            resultModel.setConvkey("FFFFFFFFFFFF");

            String validDateRespData = "";
            validDateRespData = HebCardManager.sendAPDU(isodep, "00B0951806");
            if (TextUtils.isEmpty(validDateRespData)) {
                return;
            }

            // This shorter read returns the date in its first 8 hex characters; the next 4 are
            // only logged. "20991231" is shown as the label "长期" instead of a date.
            String validDate = validDateRespData.substring(0, 8);
            LogUtil.i("=====卡类型和卡有效期=====" + validDateRespData.substring(8, 12) + "," + validDate);
            if (validDate.equals("20991231")) {
                validDate = "长期";
            }
            resultModel.setValidDate(validDate);
            String respData = HebCardManager.sendAPDU(isodep, "00B0960000");
            if (TextUtils.isEmpty(respData)) {
                return;
            }
            LogUtil.i("=====respData16=====" + respData);
            // Hex characters 4 to 44 (20 bytes) hold the name and 44 to 108 (32 bytes) hold the
            // id. The name is decoded as GBK and the id as UTF-8.
            String realName = respData.substring(4, 44).trim();
            String idNo = respData.substring(44, 108).trim();
            // 解析姓名和身份证
            realName = new String(ByteUtils.hexStringToBytes(realName), "GBK").trim();
            idNo = new String(ByteUtils.hexStringToBytes(idNo), "UTF-8").trim();
            LogUtil.i("=====姓名和身份证=====" + realName + "," + idNo);
            resultModel.setRealName(realName);
            resultModel.setIdNumber(idNo);
            resultModel.setUpdateCard(true);

            String infoJson = JSON.toJSONString(resultModel);
            LogUtil.i(infoJson);
            mLoadingView.setVisibility(View.GONE);
            showUpdateSuccessDialog(infoJson);
        } catch (Exception e) {
            e.printStackTrace();
            canUpdate = false;
            serviceHandler.sendMessage(genErrMessage("读卡异常"));
        }
    }
    /**
     * Sends a fixed command straight through IsoDep and returns the first 8 hex characters of the
     * uppercase reply, but only if the reply ends in 9000. For example, "A1B2C3D49000" gives
     * "A1B2C3D4". A failed status or an exception returns null, which callers treat as an error.
     * Each call reads a fresh value, so every server request carries the random read just before
     * it.
     */
    private String getCardRandom(){
        try {
            String resp = StringUtil.bytesToHexString(isodep.transceive(StringUtil.hexStringToBytes("0084000004"))).toUpperCase();
            if(!resp.substring(resp.length()-4,resp.length()).equals("9000")) {
                LogUtil.i("err:"+resp);
                return null;
            }else {
                String cardRandom = resp.substring(0,8);
                LogUtil.i("cardRandom:"+cardRandom);
                return cardRandom;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Foreground dispatch routes tags to this activity while it is resumed, using the filters
     * built in initNFC. Without an adapter the step is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, mPendingIntent, intentFiltersArray, techListsArray);
        }
    }
    /**
     * Builds the dialog only when none exists, then shows it with the current count. The back key
     * dismisses it and finishes the activity. Every dismissal, whichever path causes it, cancels
     * the timer through the dismiss listener; that listener's own call to dismissFindCardDialog
     * does nothing once the field is null.
     */
    private void showFindCardDialog() {
        if (findCardDialog == null) {
            findCardDialog = new ProgressDialog(NativeUpdateCardActivity.this,R.style.updateDialog);
            findCardDialog.setMessage("请贴卡，" + count + "秒后退出");
            findCardDialog.setCancelable(false);
            findCardDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        dismissFindCardDialog();
                        finish();
                    }
                    return false;
                }
            });
            findCardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissFindCardDialog();
                    timer.cancel();
                }
            });
        }
        findCardDialog.show();
    }

    /**
     * The null check lets it be called repeatedly, and clearing the field makes showFindCardDialog
     * build a new dialog next time.
     */
    private void dismissFindCardDialog() {
        if (findCardDialog != null) {
            findCardDialog.dismiss();
            findCardDialog = null;
        }
    }


    /**
     * Removes a dialog that is still showing when the activity goes away. Exceptions here are only
     * logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            dismissFindCardDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer's background thread and moves each tick to the UI thread, because it
     * changes the dialog and count. The first tick at delay 0 lowers 120 to 119. After 120 ticks,
     * about 119 seconds, count reaches 0, and the dialog is removed, the timer is cancelled and
     * "未找寻到卡片" is shown.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    count--;
                    if (count > 0) {
                        if (findCardDialog != null) {
                            findCardDialog.setMessage("请贴卡，" + count + "秒后退出");// 对话框倒计时
                        }
                    } else {
                        dismissFindCardDialog();
                        timer.cancel();
                        serviceHandler.sendMessage(genErrMessage("未找寻到卡片"));
                    }

                }
            });
        }
    };

    /**
     * fastjson target for the cardRecordModify reply. Its apdu and the first 8 characters of its
     * mac are joined into the command sent to the card.
     */
    public static class ModifyRecordsReqResponse{
        private String apdu;
        private String mac;
        private String txnuniquekey;
        private String responsecode;
        private String responsedesc;

        public String getApdu() {
            return apdu;
        }

        public void setApdu(String apdu) {
            this.apdu = apdu;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getTxnuniquekey() {
            return txnuniquekey;
        }

        public void setTxnuniquekey(String txnuniquekey) {
            this.txnuniquekey = txnuniquekey;
        }

        public String getResponsecode() {
            return responsecode;
        }

        public void setResponsecode(String responsecode) {
            this.responsecode = responsecode;
        }

        public String getResponsedesc() {
            return responsedesc;
        }

        public void setResponsedesc(String responsedesc) {
            this.responsedesc = responsedesc;
        }

        @Override
        public String toString() {
            return "ModifyRecordsReqResponse{" +
                    "apdu='" + apdu + '\'' +
                    ", mac='" + mac + '\'' +
                    ", txnuniquekey='" + txnuniquekey + '\'' +
                    ", responsecode='" + responsecode + '\'' +
                    ", responsedesc='" + responsedesc + '\'' +
                    '}';
        }
    }
    /**
     * fastjson target for the cardModifyResp reply. Only responsecode and apdu are read; apdu is
     * what modify0005 sends to the card.
     */
    public static class UpgradeResResponse{
        private String apdu;
        private String mac;
        private String txnuniquekey;
        private String responsecode;
        private String responsedesc;

        public String getApdu() {
            return apdu;
        }

        public void setApdu(String apdu) {
            this.apdu = apdu;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getTxnuniquekey() {
            return txnuniquekey;
        }

        public void setTxnuniquekey(String txnuniquekey) {
            this.txnuniquekey = txnuniquekey;
        }

        public String getResponsecode() {
            return responsecode;
        }

        public void setResponsecode(String responsecode) {
            this.responsecode = responsecode;
        }

        public String getResponsedesc() {
            return responsedesc;
        }

        public void setResponsedesc(String responsedesc) {
            this.responsedesc = responsedesc;
        }

        @Override
        public String toString() {
            return "upgradeResResponse{" +
                    "apdu='" + apdu + '\'' +
                    ", mac='" + mac + '\'' +
                    ", txnuniquekey='" + txnuniquekey + '\'' +
                    ", responsecode='" + responsecode + '\'' +
                    ", responsedesc='" + responsedesc + '\'' +
                    '}';
        }
    }
    /**
     * fastjson target for the cardModifyRqst reply. Its card type and operation type are padded
     * after parsing. Its apdu is first sent to the card for types "01" and "02" and then replaced
     * by doCardType. Its txnuniquekey, idno and username are repeated in each later request.
     */
    public static class UpgradeReqResponse {
        private String idno;
        private String username;
        private String cardtype;
        private String cardvaldate;
        private String cardoprtype;
        private String apdu;
        private String mac;
        private String txnuniquekey;
        private String responsecode;
        private String responsedesc;

        public String getIdno() {
            return idno;
        }

        public void setIdno(String idno) {
            this.idno = idno;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getCardtype() {
            return cardtype;
        }

        public void setCardtype(String cardtype) {
            this.cardtype = cardtype;
        }

        public String getCardvaldate() {
            return cardvaldate;
        }

        public void setCardvaldate(String cardvaldate) {
            this.cardvaldate = cardvaldate;
        }

        public String getCardoprtype() {
            return cardoprtype;
        }

        public void setCardoprtype(String cardoprtype) {
            this.cardoprtype = cardoprtype;
        }

        public String getApdu() {
            return apdu;
        }

        public void setApdu(String apdu) {
            this.apdu = apdu;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getTxnuniquekey() {
            return txnuniquekey;
        }

        public void setTxnuniquekey(String txnuniquekey) {
            this.txnuniquekey = txnuniquekey;
        }

        public String getResponsecode() {
            return responsecode;
        }

        public void setResponsecode(String responsecode) {
            this.responsecode = responsecode;
        }

        public String getResponsedesc() {
            return responsedesc;
        }

        public void setResponsedesc(String responsedesc) {
            this.responsedesc = responsedesc;
        }

        @Override
        public String toString() {
            return "UpgradeReqResponse{" +
                    "idno='" + idno + '\'' +
                    ", username='" + username + '\'' +
                    ", cardtype='" + cardtype + '\'' +
                    ", cardvaldate='" + cardvaldate + '\'' +
                    ", cardoprtype='" + cardoprtype + '\'' +
                    ", apdu='" + apdu + '\'' +
                    ", mac='" + mac + '\'' +
                    ", txnuniquekey='" + txnuniquekey + '\'' +
                    ", responsecode='" + responsecode + '\'' +
                    ", responsedesc='" + responsedesc + '\'' +
                    '}';
        }
    }
}
