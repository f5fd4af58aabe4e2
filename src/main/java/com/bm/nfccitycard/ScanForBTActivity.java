/*
 * Scans a QR code for a Bluetooth card reader's address, connects to the reader, reads the city
 * card and hands the result to script code as JSON. onCreate builds the scanner view and asks for
 * permissions, and the camera preview starts only once needsPermission runs with them held.
 * onScannerCompletion checks the scanned text, then opens the device on a Timer thread and reports
 * back to the main-thread handler with message 1 or 2. Message 1 runs readCardInfo, which uses the
 * cardUtil and mMacAddress set during that scan. Message 2 returns the screen to scanning.
 */
package com.bm.nfccitycard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bm.nfccitycard.module.NavigatorActivityManager;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.aldatra.helper.card.bean.impl.SBTConnectInput;
import com.aldatra.helper.card.impl.ScanBTCardHelper;
import com.aldatra.weex.card.CardInfo;
import com.aldatra.weex.card.CardUtil;
import com.aldatra.weex.model.NFCResultInfoModel;
import com.aldatra.weex.uitil.CommUtils;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;
import com.mylhyl.zxing.scanner.ScannerOptions;
import com.mylhyl.zxing.scanner.ScannerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ScanForBTActivity extends AppCompatActivity implements View.OnClickListener,
        OnScannerCompletionListener {

    private ScannerView mQRCodeView;
    private LinearLayout back_lay;
    private LinearLayout mLoadingView;
    private TextView loading_text;
    /**
     * Address taken from the last valid scan. readCardInfo reads it back as the result's convkey,
     * so it must be set before the connect can succeed.
     */
    String mMacAddress;

    /**
     * Receives the connect outcome from the timer thread so the views are touched only on the main
     * thread: 1 means openDevice returned true, 2 means it returned false or threw.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(ScanForBTActivity.this, "连接成功", Toast.LENGTH_SHORT).show();
                    // The text is changed before readCardInfo because the read runs right here on
                    // the main thread.
                    loading_text.setText("正在读取卡片信息...");
                    readCardInfo();
                    break;
                case 2:
                    Toast.makeText(ScanForBTActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
                    mLoadingView.setVisibility(View.GONE);
                    // A failed connect drops back to scanning so another code can be tried.
                    mQRCodeView.restartPreviewAfterDelay(10L);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_4_bt);
        NavigatorActivityManager.addActivity("ScanForBTActivity", this);
        initView();

        // Bluetooth is switched on here, before any scan can lead to a connect attempt.
        BluetoothAdapter.getDefaultAdapter().enable();

        // Starts the preview at once if all four permissions are already held. Otherwise it
        // requests them, and the preview starts only from the grant callback.
        ScanForBTActivityPermissionsDispatcher.needsPermissionWithCheck(this);
    }

    /**
     * Created anew on each valid scan and shared with readCardInfo through the handler.
     */
    CardUtil cardUtil;

    private void initView() {
        back_lay = (LinearLayout) findViewById(R.id.back_lay);
        back_lay.setOnClickListener(this);
        mQRCodeView = (ScannerView) findViewById(R.id.scan_view);
        mQRCodeView.setOnScannerCompletionListener(this);
        ScannerOptions options = new ScannerOptions.Builder()
                .setScanMode("QR_CODE")
                .setTipText("将二维码放入框内")
                .setTipTextColor(Color.WHITE)
                .setLaserStyle(ScannerOptions.LaserStyle.RES_GRID, R.drawable.grid_scan_line)
                .setFrameCornerColor(getResources().getColor(R.color.colorPrimaryDark))
                .setFrameTopMargin(100)
                .build();
        mQRCodeView.setScannerOptions(options);
        mLoadingView = (LinearLayout) findViewById(R.id.loading_view);
        loading_text = (TextView) mLoadingView.findViewById(R.id.loading_text);
    }

    @NeedsPermission(value = {Manifest.permission.CAMERA, Manifest.permission.VIBRATE,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION})
    protected void needsPermission() {
        // The camera preview is started here rather than in onCreate, so it runs only after the
        // permissions are granted.
        mQRCodeView.restartPreviewAfterDelay(10L);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_lay) {
            finish();
        }
    }

    /**
     * 震动一下
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200);
        }
    }

    /**
     * Forwards the results to the dispatcher, which calls needsPermission only when every
     * requested permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ScanForBTActivityPermissionsDispatcher.onRequestPermissionsResult(ScanForBTActivity.this, requestCode, grantResults);
    }

    /**
     * Checks the scanned text before connecting. Empty text, or text for which CommUtils.isNumeric
     * returns false, shows a toast and restarts the preview after 10 ms. Text longer than 12
     * characters is cut to its first 12 before the check, so "12345678901234" becomes
     * "123456789012".
     */
    @Override
    public void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode) {
        String result = rawResult.getText();
        System.out.println("result:[" + result + "]");
        vibrate();
        mLoadingView.setVisibility(View.VISIBLE);
        loading_text.setText("正在连接设备...");

        if (TextUtils.isEmpty(result)) {
            mLoadingView.setVisibility(View.GONE);
            Toast.makeText(this, "获取设备mac失败", Toast.LENGTH_SHORT).show();
            mQRCodeView.restartPreviewAfterDelay(10L);
            return;
        }
        if (result.length() > 12) {
            result = result.substring(0, 12);
        }
        if (!CommUtils.isNumeric(result)) {
            mLoadingView.setVisibility(View.GONE);
            Toast.makeText(this, "请扫描屏幕内二维码！", Toast.LENGTH_SHORT).show();
            mQRCodeView.restartPreviewAfterDelay(10L);
            return;
        }

        final SBTConnectInput input = new SBTConnectInput();
        input.setDeviceMacAddress(result);
        mMacAddress = result;
        cardUtil = new CardUtil(new ScanBTCardHelper(HRBCSTApplication.bleBusiness));
        // openDevice runs on a one-shot Timer thread after 1 ms, so the connect call stays off the
        // main thread. Any exception is reported as failure (message 2).
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    handler.sendEmptyMessage(cardUtil.openDevice(input) ? 1 : 2);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                }
            }
        }, 1);
    }

    /**
     * Reads the card number and balance, then the records. A failed read shows a toast and
     * finishes the activity. Records are added only when readCardRecords succeeds, so if it fails
     * the model is sent without setRecordList being called. The JSON text goes to
     * mJSCallback.invoke.
     */
    private void readCardInfo() {
        boolean result = cardUtil.readCardInfo();
        if (result) {
            //读取成功，返回数据
            mLoadingView.setVisibility(View.GONE);

            CardInfo cardInfo = cardUtil.getCardInfo();
            NFCResultInfoModel info = new NFCResultInfoModel();
            info.setCardNo(cardInfo.getCardNo());
            info.setBalance(cardInfo.getCardBal());

            if (cardUtil.readCardRecords()) {
                LinkedHashMap<String, String> recordsMap = cardUtil.getCardInfo().getRecordsMap();
                List<NFCResultInfoModel.Record> list = new ArrayList<>();

                if (recordsMap.isEmpty()) {
                    info.setRecordList(list);
                } else {
                    Set<String> keySet = recordsMap.keySet();
                    for (String key : keySet) {
                        String record = recordsMap.get(key);
                        System.out.println("[" + key + "]:[" + record + "]");
                        NFCResultInfoModel.Record recordModel = new NFCResultInfoModel.Record();
                        // Each record is a hex string read at fixed offsets, so it needs at least
                        // 46 characters. The first 4 hex digits are the serial, shown in decimal
                        // and left-padded with zeros: "000A" gives 10, then "000010". Four hex
                        // digits never exceed 65535, so the padding always yields six digits.
                        String serial = String.valueOf(Integer.parseInt(record.substring(0, 4), 16));
                        int serialLen = serial.length();
                        int serialRepLen = 6 - serialLen;
                        for (int i = 0; i < serialRepLen; i++) {
                            serial = "0" + serial;
                        }
                        // Characters 10 to 18 are the amount as 8 hex digits. It is parsed as a
                        // long so values above Integer.MAX_VALUE still fit: "000003E8" gives
                        // "1000".
                        String money = String.valueOf(Long.parseLong(record.substring(10, 18), 16));
                        String type = record.substring(18, 20);
                        // The type code sits at characters 18 to 20. "02" maps to the recharge
                        // label, "06" or "09" to the consumption label, and anything else to the
                        // other label.
                        if (type.equals("02")) {
                            type = "充值";
                        } else if (type.equals("06") || type.equals("09")) {
                            type = "消费";
                        } else {
                            type = "其他";
                        }
                        // The date is 8 characters from index 32 and the time 6 from index 40.
                        // They are joined with no separator into one 14-character value.
                        String date = record.substring(32, 40);
                        String time = record.substring(40, 46);
                        recordModel.setSerial(serial);
                        recordModel.setMoney(money);
                        recordModel.setTime(date + time);
                        recordModel.setType(type);
                        list.add(recordModel);
                    }
                    info.setRecordList(list);
                }
            }

            // The scanned address goes back to the script as convkey alongside the card data.
            info.setConvkey(mMacAddress);

            String s = JSON.toJSONString(info);
            System.out.println("--->" + s);
            HRBCSTApplication.mJSCallback.invoke(s);

        } else {
            Toast.makeText(this, "读取失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        // The scanner view resumes here and pauses in onPause, so the camera follows the
        // activity's foreground state.
        mQRCodeView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mQRCodeView.onPause();
        super.onPause();
    }
}
