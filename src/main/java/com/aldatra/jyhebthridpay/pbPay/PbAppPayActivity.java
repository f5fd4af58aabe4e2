/*
 * Runs one payment through the cmbapi SDK. onCreate merges optional JSON from the "orderInfo"
 * extra into default parameters, creates the CMBApi for the resulting app id and, once the storage
 * permission step is settled, calls autoJump to send a request carrying both the app jump URL and
 * the H5 URL. The SDK's outcome comes back through handleIntent, called from onCreate, onNewIntent
 * or onActivityResult, and reaches onResp. onResp reports success or failure to the static
 * ThirdPayBuilder.bestPayCallback and finishes the activity. The cmbApi field is set in onCreate
 * before any other handler uses it, and onDestroy calls CMBApiFactory.destroyCMBAPI.
 */
package com.aldatra.jyhebthridpay.pbPay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cmbapi.CMBApi;
import cmbapi.CMBApiFactory;
import cmbapi.CMBConstants;
import cmbapi.CMBEventHandler;
import cmbapi.CMBRequest;
import cmbapi.CMBResponse;

import com.aldatra.jyhebthridpay.ThirdPayBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class PbAppPayActivity extends Activity implements CMBEventHandler {

    private static final int MAX_LOG_LENGTH = 4;
    //Storage Permission 在请求跳转相关的时候将请求各种文件读写权限
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    //默认参数，可被orderInfo覆盖
    private String APPID = "YOUR_CMB_APPID";

    /**
     * SDK method name passed as CMBRequest.method; the "method" key of orderInfo overrides it.
     */
    private String method = "pay";

    /**
     * Default payload, sent unchanged as CMBRequest.requestData unless orderInfo supplies
     * "requestData".
     */
    private String requestdata = "charset=UTF-8&jsonRequestData=%7B%22reqData%22%3A%7B%22dateTime%22%3A%2220210601181416%22%2C%22date%22%3A%2220210601%22%2C%22amount%22%3A%220.1%22%2C%22orderNo%22%3A%2220210601181416467312%22%2C%22expireTimeSpan%22%3A%2215%22%2C%22payNoticeUrl%22%3A%22https%3A%2F%2Fpay.test.example%2FmobileService%2Fpaygateway%2Fnotify%2FunconpayNotify%2FV1%22%2C%22branchNo%22%3A%220451%22%2C%22merchantNo%22%3A%22000010%22%7D%2C%22sign%22%3A%221adee33a89fdf0c4beb0db187391b4884ef2d5add2f1d705a8210093a157e527%22%2C%22signType%22%3A%22SHA-256%22%2C%22version%22%3A%221.0%22%7D";

    /**
     * The h5url field copies this value when the instance is constructed, so changing H5_URL
     * afterwards does not affect an activity that already exists.
     */
    public static String H5_URL = "http://203.0.113.10:801/netpayment/BaseHttp.dll?H5NPSignJsonSDK";

    private String h5url = H5_URL;

    /**
     * Deep link handed to the SDK as CMBJumpAppUrl; the "CMBJumpUrl" key overrides it.
     */
    private String mCMBJumpUrl = "cmbmobilebank://CMBLS/FunctionJump?action=gofuncid&funcid=0027016&requesttype=post&cmb_app_trans_parms_start=here";

    /**
     * Created in onCreate only after the parameters are merged, so it uses the final APPID; every
     * callback below dereferences it.
     */
    CMBApi cmbApi = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        String orderInfo = intent.getStringExtra("orderInfo");
        // A null or empty extra skips parsing, and all five defaults stay.
        if (!TextUtils.isEmpty(orderInfo)) {
            try {
                // Only this constructor can throw JSONException here, because optString does not
                // throw, so malformed JSON leaves every field at its default rather than
                // half-applied. Example: {"appid":"A1"} sets APPID to A1 and keeps the other four
                // defaults.
                JSONObject jsonObject = new JSONObject(orderInfo);
                // An absent key keeps its default.
                APPID = jsonObject.optString("appid", APPID);
                method = jsonObject.optString("method", method);
                requestdata = jsonObject.optString("requestData", requestdata);
                h5url = jsonObject.optString("h5Url", h5url);
                mCMBJumpUrl = jsonObject.optString("CMBJumpUrl", mCMBJumpUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 通过Facotory方法创建APPID对应的CMBAPI实例
        cmbApi = CMBApiFactory.createCMBAPI(this, APPID);
        //处理启动本App的Intent
        cmbApi.handleIntent(getIntent(), this);
        Log.e("1231", "APPID: " + APPID);
        Log.e("1231", "payurl: " + mCMBJumpUrl);
        Log.e("1231", "requestdata: " + requestdata);

        // 校验Android6.0的Storage读写权限
        if (Build.VERSION.SDK_INT >= 23) {
            // Only the write permission is checked, though both are requested.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // autoJump is deferred until onRequestPermissionsResult receives the same request
                // code 100.
                requestPermissions(PERMISSIONS_STORAGE, 100);//请求外部存储权限
            } else {
                autoJump();
            }
        } else {
            autoJump();
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent);
        //处理支付返回信息
        cmbApi.handleIntent(intent, this);
        Log.e(CMBConstants.TAG,"onNewIntent: ");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(CMBConstants.TAG,"PbAppPayActivity-onActivityResult data:"+(data == null ? null : data.getDataString()));
        // Only a result intent with a data URI is handed to the SDK, which may then call onResp;
        // otherwise the activity finishes without invoking bestPayCallback.
        if(data != null && data.getDataString()!=null){
            cmbApi.handleIntent(data,this);
        }else{
            finish();
            return;
        }
    }

    @Override
    public void onResp(CMBResponse respData) {
        Log.e(CMBConstants.TAG, "PbAppPayActivity-onResp 进入:");
        //判断中间件调用是否成功
        if (respData.respCode == 0) {
            Log.e(CMBConstants.TAG, "PbAppPayActivity-onResp responseMSG:" + respData.respMsg + "responseCODE= " + respData.respCode);
            if (ThirdPayBuilder.bestPayCallback != null) {
                ThirdPayBuilder.bestPayCallback.bestPayCallback("支付成功");
            }
        } else {
            //调用失败
            Log.e(CMBConstants.TAG, "PbAppPayActivity-onResp 调用失败:");
            if (ThirdPayBuilder.bestPayCallback != null) {
                ThirdPayBuilder.bestPayCallback.bestPayCallback("支付失败");
            }
        }
        // The callback fires before finish is requested, and the log lines after it still run
        // because finish does not return from this method.
        finish();
        String resMsg = String.format("onResp：respcode:%s.respmsg:%s", respData.respCode, respData.respMsg);
        Log.d(CMBConstants.TAG, "PbAppPayActivity-onResp-resMsg= " + resMsg);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CMBApiFactory.destroyCMBAPI();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not examined, so autoJump runs whether or not the permission was
        // granted.
        if (requestCode == 100) {
            autoJump();
        }
    }

    /**
     * 由当前参数拼装获得CMBRequest对象
     *
     * @return
     */
    private CMBRequest getCMBRequestByInput() {
        // A new request is built on every call, so the jump helpers can blank one URL on their
        // copy without touching the activity's fields.
        CMBRequest cmbRequest = new CMBRequest();
        cmbRequest.requestData = requestdata;
        cmbRequest.CMBJumpAppUrl = mCMBJumpUrl;
        cmbRequest.CMBH5Url = h5url;
        cmbRequest.method = method;
        cmbRequest.isShowNavigationBar = true;
        return cmbRequest;
    }

    /**
     * 仅使用CMBJumpAppUrl跳转招行App
     */
    private void jumpToCMBApp() {

        CMBRequest cmbRequest = getCMBRequestByInput();

        // Checked before the H5 URL is blanked, so an empty jump URL is reported by a toast
        // instead of producing a request with no target.
        if (TextUtils.isEmpty(cmbRequest.CMBJumpAppUrl)) {
            Toast.makeText(this, "调用失败,cmbJumpUrl不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        //H5Url传空，表示不使用H5页面
        cmbRequest.CMBH5Url = "";
        try {
            cmbApi.sendReq(cmbRequest);         //调用了CMBApi的sendReq接口
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from sendReq is only shown as a toast, and
            // bestPayCallback is not called.
            Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 仅使用H5Url进行页面跳转
     */
    private void jumpToH5web() {
        CMBRequest cmbRequest = getCMBRequestByInput();
        if (TextUtils.isEmpty(cmbRequest.CMBH5Url)) {
            Toast.makeText(this, "调用失败,h5Url不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Blanking the app URL leaves the H5 page as the only route.
        cmbRequest.CMBJumpAppUrl = "";
        try {
            cmbApi.sendReq(cmbRequest);         //调用了CMBApi的sendReq接口
        } catch (IllegalArgumentException ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 同时传入H5Url和CMBJumpAppUrl，由SDK选择跳转方式；两者皆空时回调支付失败
     */
    private void autoJump() {
        CMBRequest cmbRequest = getCMBRequestByInput();

        // Failure is reported here only when both URLs are empty; one non-empty URL is enough to
        // send. Example: h5Url "" with a CMBJumpUrl set still reaches sendReq.
        if (TextUtils.isEmpty(cmbRequest.CMBH5Url) && TextUtils.isEmpty(cmbRequest.CMBJumpAppUrl)) {
            if (ThirdPayBuilder.bestPayCallback != null) {
                ThirdPayBuilder.bestPayCallback.bestPayCallback("支付失败");
            }
            return;
        }

        try {
            cmbApi.sendReq(cmbRequest);         //调用了CMBApi的sendReq接口
        } catch (IllegalArgumentException ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void checkCMBApp() {
        // Shows the install status as a toast, then hands the same text to LogManager's addFirst
        // with an "isCMBAppInstalled:" prefix and a trailing newline.
        boolean installStatus = cmbApi.isCMBAppInstalled();
        if (installStatus == true) {
            Toast.makeText(this, "招行App已经安装", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "还没有安装招行App", Toast.LENGTH_SHORT).show();
        }

        StringBuffer buffer = new StringBuffer();
        String result = installStatus ? "招行App已经安装" : "还没有安装招行App";
        buffer.append("isCMBAppInstalled:").append(result).append("\n");
        LogManager.getInstance().addFirst(buffer.toString());
    }

    private void getApiVersion() {
        // getApiVersion is queried twice: once for the toast and once for the log line.
        Toast.makeText(this, cmbApi.getApiVersion(), Toast.LENGTH_SHORT).show();
        StringBuffer buffer = new StringBuffer();
        buffer.append("getApiVersion:").append(cmbApi.getApiVersion()).append("\n");
        LogManager.getInstance().addFirst(buffer.toString());
    }
}
