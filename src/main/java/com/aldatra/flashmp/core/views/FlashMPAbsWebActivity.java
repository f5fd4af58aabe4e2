/*
 * Hosts a web light app in a WebView and bridges its JavaScript to native features: HTTP requests
 * sent inside an encrypted, signed envelope, NFC card APDU exchange, Alipay payment and account
 * authorization, and photo capture. Subclasses supply the layout, the WebView, the activity class
 * used for NFC dispatch, and hooks for page events. onCreate reads a FlashMPBean from the
 * launching intent, and its permission flags decide whether NFC is set up, which runtime
 * permissions are asked for and whether photos may be taken. Scripts call the methods exposed
 * under the name LanvaVikFlashMP with JSON that carries a callId, and each result returns by
 * loading a javascript: URL that calls that callId with a CallbackBean serialized to JSON.
 * Asynchronous results are tied back through shared fields: nfcConnectedCallBackId and isodep link
 * initNFC(String), tag discovery and execNFCApdu, and takePhotoCallBackId links takePhoto to
 * onActivityResult.
 */
package com.aldatra.flashmp.core.views;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import android.support.v7.app.AppCompatActivity;

import com.alipay.sdk.app.OpenAuthTask;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.aldatra.flashmp.core.FlashMPSDK;
import com.aldatra.weex.model.AliPayResult;
import com.aldatra.flashmp.core.bean.CallbackBean;
import com.aldatra.flashmp.core.bean.FlashMPBean;
import com.aldatra.flashmp.core.bean.FlashMPPermissionBean;
import com.aldatra.flashmp.core.bean.MethodAliAuthBean;
import com.aldatra.flashmp.core.bean.MethodAliPayBean;
import com.aldatra.flashmp.core.bean.MethodExecNFCApduBean;
import com.aldatra.flashmp.core.bean.MethodInitNFCBean;
import com.aldatra.flashmp.core.bean.MethodRequestBean;
import com.aldatra.flashmp.core.bean.MethodTakePhotoBean;
import com.aldatra.flashmp.core.define.Constants;
import com.android.jieyi.nfc.Iso7816;
import com.aldatra.flashmp.core.tools.EncryptTool;
import com.aldatra.weex.uitil.HttpTool;
import com.aldatra.flashmp.core.tools.StringTool;
import com.aldatra.securitylib.SecuritySDK;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base activity for every light-app screen. A subclass must implement the abstract hooks, and must
 * be launched with a FlashMPBean extra under "LOAD_PARAM_KEY", because onCreate reads it and its
 * permission without a null check.
 */
public abstract class FlashMPAbsWebActivity extends AppCompatActivity {
    /**
     * webview容器
     */
    private WebView webView;
    /**
     * Launch parameters. getUrl() is both the first page loaded and the reference site whose
     * scheme and authority decide which links stay inside the WebView.
     */
    private FlashMPBean flashMPBean;
    /**
     * Set to this activity at the start of onCreate, before anything else runs.
     */
    public Context mContext;
    /**
     * 是否支持NFC
     */
    private boolean supportNFC = true;

    /**
     * Stays null when NFC is not enabled in the permission, because initNFC() then never runs, and
     * also when the device has no NFC adapter.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Foreground-dispatch target built in initNFC(). It reopens the subclass activity with
     * SINGLE_TOP, so a tag is delivered to onNewIntent of the running instance.
     */
    private PendingIntent mPendingIntent;
    /**
     * Single NDEF filter that accepts every MIME type. It is passed to enableForegroundDispatch in
     * onResume.
     */
    private IntentFilter[] intentFiltersArray;
    /**
     * Tech list passed to foreground dispatch. It holds only NfcA, so any NfcA tag also matches.
     */
    private String[][] techListsArray;
    /**
     * Card handle set when a tag is discovered in resolveIntent and read by execNFCApdu. It is
     * replaced whenever another tag is tapped.
     */
    private IsoDep isodep;
    /**
     * 初始化NFC的回调ID
     */
    private String nfcConnectedCallBackId;

    /**
     * Copied from flashMPBean in onCreate. onNewIntent, onResume and takePhoto read it again, so
     * it must be set before those run.
     */
    private FlashMPPermissionBean permission;

    /**
     * 相机回调ID
     */
    private String takePhotoCallBackId;
    /**
     * 拍照确认
     */
    public static final int TAKE_PHOTO = 1001;

    /**
     * Created with the no-argument Handler constructor while the activity is being built on the
     * main thread, so it hands payment results from the aliPay worker thread back to the main
     * thread, where loadUrl may be called.
     */
    private Handler aliPayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // aliPay posts a map with exactly two keys: "payResult", an AliPayResult, and "bean",
            // the MethodAliPayBean whose callId receives the answer.
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) msg.obj;
            AliPayResult payResult = (AliPayResult) map.get("payResult");
            MethodAliPayBean tmpBean = (MethodAliPayBean) map.get("bean");
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                CallbackBean tmpCallbackBean = CallbackBean.buildSuccess(new HashMap<String, Object>());
                String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                webView.loadUrl("javascript:" + tmpBean.getCallId() + "('" + tmpCallbackBeanJson + "')");
            } else {
                // Any other status is passed to the page as the error code, with the SDK's result
                // string as the message, so the page sees the raw payment status.
                CallbackBean tmpCallbackBean = CallbackBean.buildError(resultStatus, payResult.getResult());
                String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                webView.loadUrl("javascript:" + tmpBean.getCallId() + "('" + tmpCallbackBeanJson + "')");
            }

        }
    };

    private HttpTool.HttpValidInterface httpValidInterface = new HttpTool.HttpValidInterface() {
        @Override
        public HttpTool.HttpValidResult valid(String response) {
            return null;
        }
    };

    /**
     * Runs the setup steps in a fixed order: content view, launch parameters, WebView, then NFC
     * and runtime permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        // The layout must be set before getWebView() is called, so that a subclass can look the
        // WebView up in the inflated layout.
        setContentView(getLayoutId());
        //获取参数
        Intent intent = getIntent();
        this.flashMPBean = (FlashMPBean) intent.getSerializableExtra("LOAD_PARAM_KEY");
        this.permission = flashMPBean.getPermission();
        webView = getWebView();
        // When the subclass returns null, the page is never loaded, but NFC and permission setup
        // still go ahead.
        if (webView != null) {
            initWebView();
        } else {
            Log.e("[ LanvaVikFlashMP ]", "webview容器不得为空！");
        }

        /**
         * 初始化NFC
         */
        if (this.permission.isNfcEnable()) {
            // Only prepares the adapter and the dispatch parameters. Dispatch starts in onResume,
            // and the page's connect callback is sent from resolveIntent.
            initNFC();
        }

        // Collects runtime permissions from the configured flags. Location adds the coarse and
        // fine permissions, and camera adds external storage read and write along with camera.
        List<String> permissionList = new ArrayList<String>();

        if (this.permission.isLocationEnable()) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (this.permission.isCameraEnable()) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.CAMERA);
        }

        // The request outcome is only logged and a denial is ignored. takePhoto later checks the
        // configured camera flag, not whether the user granted the permission.
        XXPermissions.with(this)
                .permission(permissionList)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        Log.i("[ LanvaVikFlashMP ]", "all = " + all);
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean never) {

                    }
                });

    }

    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.addJavascriptInterface(this, "LanvaVikFlashMP");

        //页面监听
        webView.setWebViewClient(new WebViewClient() {

            // Keeps a link inside the WebView only when its scheme and authority both match the
            // launch URL. The authority includes the port, so the same host with a different port,
            // or https against http, counts as foreign.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //JS桥只对轻应用自己的站点开放，其他站点交给浏览器打开
                Uri own = Uri.parse(flashMPBean.getUrl()), target = Uri.parse(url);
                // Returning false lets the WebView load the page itself, so same-site navigation
                // keeps the JavaScript bridge available.
                if (TextUtils.equals(own.getScheme(), target.getScheme()) && TextUtils.equals(own.getAuthority(), target.getAuthority())) {
                    return false;
                }
                // Foreign links are offered to an external browsable activity. When none can
                // handle them, the link is dropped, and true is still returned, so the WebView
                // never loads it either way.
                Intent browser = new Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE);
                if (browser.resolveActivity(getPackageManager()) != null) {
                    startActivity(browser);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Page events are only forwarded to the abstract hooks; nothing else is done with
                // them here.
                FlashMPAbsWebActivity.this.onWebPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                FlashMPAbsWebActivity.this.onWebPageFinished(view, url);
            }
        });

        //js 监听
        webView.setWebChromeClient(new WebChromeClient() {
            // Title and progress changes are forwarded as they are, so the subclass can update its
            // toolbar or progress bar.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                FlashMPAbsWebActivity.this.onWebReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                FlashMPAbsWebActivity.this.onWebProgressChanged(view, newProgress);
            }

        });

        //加载URL
        webView.loadUrl(this.flashMPBean.getUrl());
    }

    /**
     * Layout resource inflated in onCreate. It must contain the view that getWebView() returns.
     */
    protected abstract int getLayoutId();

    /**
     * 获取webView容器
     */
    protected abstract WebView getWebView();


    /**
     * The four onWeb* hooks are called from the WebView clients set in initWebView, only when
     * getWebView() returned a view.
     */
    protected abstract void onWebReceivedTitle(WebView view, String title);

    protected abstract void onWebProgressChanged(WebView view, int newProgress);

    protected abstract void onWebPageFinished(WebView view, String url);

    protected abstract void onWebPageStarted(WebView view, String url, Bitmap favicon);


    /**
     * Leaves supportNFC false when the device has no adapter, and initNFC(String) reports that
     * case to the page. Otherwise it builds the three dispatch arguments that onResume uses.
     */
    private void initNFC() {
        //初始化NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        //检测设备是否支持NFC功能
        if (nfcAdapter == null) {
            supportNFC = false;
            return;
        } else {
            // The target is the concrete subclass, not this abstract type. SINGLE_TOP makes the
            // tag arrive through onNewIntent instead of starting a second copy of the screen.
            Intent intent = new Intent(this, getSubClazz()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            IntentFilter indef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                indef.addDataType("*/*");
                intentFiltersArray = new IntentFilter[]{indef};
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
            techListsArray = new String[][]{new String[]{NfcA.class.getName()}};
        }
    }

    /**
     * Concrete activity class used as the target of the NFC PendingIntent. It must be the class
     * that is actually running, or tags will start a different activity.
     */
    protected abstract Class<? extends Activity> getSubClazz();

    /**
     * Tag intents arrive here because of foreground dispatch. They are only handled when the
     * launch permission enables NFC.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (this.permission.isNfcEnable()) {
            resolveIntent(intent);
        }
    }

    /**
     * 解析连接NFC
     */
    private void resolveIntent(Intent intent) {

        // Accepts tag, tech and NDEF discovery alike, since the tech list and the NDEF filter can
        // each produce a different action for the same card.
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                // Keeps the IsoDep handle in the field so that later execNFCApdu calls reuse this
                // card connection.
                isodep = IsoDep.get(tag);
                Iso7816.Tag tag7816 = new Iso7816.Tag(isodep);
                //连接卡片
                tag7816.connect();
                // Reports a successful connection to the callId saved by initNFC(String). The page
                // therefore has to call initNFC before tapping a card, or the callback goes to
                // whatever id was stored last.
                try {
                    CallbackBean tmpCallbackBean = CallbackBean.buildSuccess(new HashMap<String, Object>());
                    String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                    webView.loadUrl("javascript:" + nfcConnectedCallBackId + "('" + tmpCallbackBeanJson + "')");
                } catch (Exception e) {
                    Log.e("[ LanvaVikFlashMP ]", "NFC连接回调错误！");
                }
            }
        }

    }

    /**
     * Foreground dispatch is enabled on every resume, so while this screen is visible, tags go to
     * this activity rather than to other apps.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (this.permission.isNfcEnable()) {
                // nfcAdapter is null on devices without NFC, and dispatch is then skipped. Any
                // failure from the framework call is printed and ignored.
                if (nfcAdapter != null)
                    nfcAdapter.enableForegroundDispatch(this, mPendingIntent, intentFiltersArray, techListsArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bridge method for server calls. It encrypts the page's data with a communication key, wraps
     * it in a signed envelope, posts it to the cloud endpoint, and decrypts the reply. Bridge
     * methods run on a WebView background thread, which is why its own error path switches to the
     * UI thread before calling loadUrl. Unlike the other bridge methods, every callback from
     * request carries the CallbackBean JSON encoded as UTF-8 Base64 without line breaks, so the
     * page must decode it first.
     */
    @JavascriptInterface
    public void request(String reqJson) {
        try {
            MethodRequestBean requestBean = new Gson().fromJson(reqJson, MethodRequestBean.class);
            Log.d("[ LanvaVikFlashMP ]", "[requestBean]:" + reqJson);
            final String tmpCallBackId = requestBean.getCallId();
            final String servicePath = requestBean.getUrl();
            // An empty or missing url is answered at once with error code "300", and no request is
            // built.
            if (TextUtils.isEmpty(servicePath)) {
                CallbackBean tmpCallbackBean = CallbackBean.buildError("300", "参数错误:请求路径不得为空");
                String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                Log.e("[ LanvaVikFlashMP ]", "[参数错误]:请求路径不得为空");
                final String tmpCallbackBeanBase64 = new String(Base64.encode(tmpCallbackBeanJson.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + tmpCallBackId + "('" + tmpCallbackBeanBase64 + "')");
                    }
                });
                return;
            }
            // The same timeout value is passed as both timeout arguments of HttpTool.
            long timeout = requestBean.getTimeout();
            //请求头
            Map<String, String> tmpHeadParam = requestBean.getHeader();
            //请求参数
            Map<String, Object> reqParamData = requestBean.getData();
            // Private preferences hold the stored communication key as hex under
            // "Method_Request_Body_Key", and a digest of it under the "_SHA1" key, which is sent
            // along so the server can identify which key was used.
            final SharedPreferences sp = getSharedPreferences("LanvaVikFlashMP_SP_KEY", Context.MODE_PRIVATE);
            String key = sp.getString("Method_Request_Body_Key", "///");
            // The page's data map is serialized to JSON and encoded as GBK. The response is
            // decoded with the same charset, so both sides must agree on it.
            byte[] data = new Gson().toJson(reqParamData).getBytes("GBK");
            byte[] cachedKey = StringTool.hexStringToBytes(key);
            // The stored key is itself encrypted. It is decrypted with the root key from
            // SecuritySDK, and the plain key is turned back into hex because
            // EncryptTool.DES3.encrypt takes the key as a hex string.
            byte[] commKey = EncryptTool.DES3.decrypt(cachedKey, SecuritySDK.getValue("KEY_LOCAL_CACHE_ROOT_KEY"));
            key = StringTool.bytesToHexString(commKey);
            byte[] result = EncryptTool.DES3.encrypt(data, key);
            // NO_PADDING drops the '=' padding but, without NO_WRAP, still breaks long output into
            // lines, so reqdata can contain newlines. The response is decoded with the same flag.
            String encodeBase64 = Base64.encodeToString(result, Base64.NO_PADDING);
            Log.d("[ LanvaVikFlashMP ]", "encodeBase64 = " + encodeBase64);
            //响应校验：result为0000视为成功
            HttpTool tmpHttpTool = new HttpTool(new HttpTool.HttpValidInterface() {
                @Override
                public HttpTool.HttpValidResult valid(String response) {
                    // A response counts as valid only when its "result" field is the string
                    // "0000". Otherwise "resultdesc" becomes the error text and the result code
                    // becomes the error code. The result must be a JSON string, because Gson reads
                    // a JSON number as a Double and the String cast would then throw.
                    HttpTool.HttpValidResult validResult = new HttpTool.HttpValidResult();
                    Map responseMap = new Gson().fromJson(response, Map.class);
                    String resultCode = (String) responseMap.get("result");
                    if (resultCode != null && resultCode.equals("0000")) {
                        validResult.setValid(true);
                    } else {
                        validResult.setValid(false);
                        validResult.setError((String) responseMap.get("resultdesc"));
                        validResult.setErrorCode(resultCode);
                    }
                    return validResult;
                }
            }, timeout, timeout);
            // Envelope header: the joining institution id, a 3-character random serial, and the
            // current date and time as yyyyMMdd and HHmmss.
            Map<String, Object> reqParamBean = new HashMap<String, Object>();
            FlashMPSDK tmpSdk = FlashMPSDK.getInstance(this);
            reqParamBean.put("joininstid", tmpSdk.getJoinInstId());
            reqParamBean.put("joininstssn", StringTool.randomStr(3));
            reqParamBean.put("reqdate", StringTool.getNowTimeStr("yyyyMMdd"));
            reqParamBean.put("reqtime", StringTool.getNowTimeStr("HHmmss"));


            // Payload section: app and member identifiers, the light-app id, the key digest, the
            // encrypted page data, and the service path the server should call.
            Map<String, Object> tmpData = new HashMap<String, Object>();
            tmpData.put("instid", tmpSdk.getAppId());
            tmpData.put("memberno", tmpSdk.getMemberNo());
            tmpData.put("appid", this.flashMPBean.getId());
            tmpData.put("commkeydigest", sp.getString("Method_Request_Body_Key_SHA1", "///"));
            tmpData.put("reqdata", encodeBase64);
            tmpData.put("requrl", servicePath);

            reqParamBean.put("data", tmpData);
            //进行摘要和签名运算
            try {
                // The signed text joins each header name directly to its value in a fixed order.
                // For example, joininstid J1, serial ab3, date D and time T give
                // "joininstidJ1joininstssnab3reqdateDreqtimeT". The server has to rebuild exactly
                // this order.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("joininstid").append(reqParamBean.get("joininstid"));
                stringBuilder.append("joininstssn").append(reqParamBean.get("joininstssn"));
                stringBuilder.append("reqdate").append(reqParamBean.get("reqdate"));
                stringBuilder.append("reqtime").append(reqParamBean.get("reqtime"));

                //[1]:摘要运算
                String sha1 = EncryptTool.SHA.sha1(stringBuilder.toString());

                //[2]:数字签名
                String rsaSigned = EncryptTool.RSA.signWithPublicKey(sha1, SecuritySDK.getValue("KEY_HTTP_RSA_MODULE"));

                // If hashing or signing throws, the exception is printed and the envelope is still
                // posted, only without a "sign" field.
                reqParamBean.put("sign", rsaSigned);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every service path goes to this single cloud endpoint. The real target travels
            // inside the payload as requrl.
            String url = Constants.Restful.getCloudUrl("lightapp/req/reqWithJson");

            // Headers from the page are passed through unchanged. Exactly one of the three
            // callbacks below answers the page's callId.
            tmpHttpTool.post(url, new Gson().toJson(reqParamBean), tmpHeadParam, new HttpTool.HttpResult() {
                @Override
                public void success(int statusCode, String responseBody) {
                    // Expects the reply to be a JSON object whose data.respdata holds the
                    // encrypted answer. If it is missing or is not a string, the exception is only
                    // logged and the page gets no callback.
                    Log.i("[ LanvaVikFlashMP ]", "[请求成功] = " + responseBody);
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject root = parser.parse(responseBody).getAsJsonObject();
                        JsonElement tmpData = root.getAsJsonObject("data").get("respdata");
                        String tmpDataStr = tmpData.getAsString();
                        // Preferences are read again and the key is decrypted again, instead of
                        // reusing the earlier value, so the reply is decrypted with whatever key
                        // is stored when the response arrives.
                        byte[] cachedKey = StringTool.hexStringToBytes(sp.getString("Method_Request_Body_Key", "///"));
                        byte[] commKey = EncryptTool.DES3.decrypt(cachedKey, SecuritySDK.getValue("KEY_LOCAL_CACHE_ROOT_KEY"));
                        String keyHex = StringTool.bytesToHexString(commKey);
                        byte[] encrypted = Base64.decode(tmpDataStr, Base64.NO_PADDING);
                        byte[] result = EncryptTool.DES3.decrypt(encrypted, keyHex);
                        // The decrypted bytes are GBK text holding a JSON object, which becomes
                        // the data of the success CallbackBean.
                        String resultStr = new String(result, Charset.forName("GBK"));
                        Log.i("[ LanvaVikFlashMP ]", "[响应报文] = " + resultStr);
                        //回调结果
                        CallbackBean tmpCallbackBean = CallbackBean.buildSuccess(new Gson().fromJson(resultStr, Map.class));
                        String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                        Log.i("[ LanvaVikFlashMP ]", "[callback] = " + tmpCallbackBeanJson);
                        // Base64 with NO_WRAP keeps the payload to one line of letters, digits,
                        // '+', '/' and '=', so it fits inside the single-quoted JavaScript
                        // argument.
                        tmpCallbackBeanJson = new String(Base64.encode(tmpCallbackBeanJson.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
                        Log.i("[ LanvaVikFlashMP ]", "[callback] = " + tmpCallbackBeanJson);
                        webView.loadUrl("javascript:" + tmpCallBackId + "('" + tmpCallbackBeanJson + "')");
                    } catch (Exception e) {
                        Log.e("[ LanvaVikFlashMP ]", "[处理错误]:", e);
                    }

                }

                // Reached when HTTP succeeded but the validator rejected the body. The page gets
                // error code "500" with the validator's message; the server's result code is not
                // passed on.
                @Override
                public void httpSuccessButError(int errorCode, String body, String resultDesc, String message) {
                    try {
                        CallbackBean tmpCallbackBean = CallbackBean.buildError("500", "请求错误:" + message);
                        String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                        Log.e("[ LanvaVikFlashMP ]", "[请求错误]:" + message);
                        tmpCallbackBeanJson = new String(Base64.encode(tmpCallbackBeanJson.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
                        webView.loadUrl("javascript:" + tmpCallBackId + "('" + tmpCallbackBeanJson + "')");
                    } catch (Exception e) {
                        Log.e("[ LanvaVikFlashMP ]", "[处理错误]:", e);
                    }

                }

                // Transport failures also map to "500", with a fixed message. The exception detail
                // goes only to the log.
                @Override
                public void error(int errorCode, Exception error) {
                    try {
                        CallbackBean tmpCallbackBean = CallbackBean.buildError("500", "[请求错误]");
                        String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                        Log.e("[ LanvaVikFlashMP ]", "[请求错误]", error);
                        tmpCallbackBeanJson = new String(Base64.encode(tmpCallbackBeanJson.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
                        webView.loadUrl("javascript:" + tmpCallBackId + "('" + tmpCallbackBeanJson + "')");
                    } catch (Exception e) {
                        Log.e("[ LanvaVikFlashMP ]", "[处理错误]:", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("[ LanvaVikFlashMP ]", "[request] 错误", e);
        }

    }

    /**
     * 初始化NFC
     */
    @JavascriptInterface
    public void initNFC(String jsonStr) {
        // Bridge method that stores the callId used to report a tag connection. When NFC can be
        // used, it returns without any callback, and the success is sent later by resolveIntent
        // once a card is tapped.
        try {
            final MethodInitNFCBean tmpBean = new Gson().fromJson(jsonStr, MethodInitNFCBean.class);
            nfcConnectedCallBackId = tmpBean.getCallId();
            //未打开NFC功能
            if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
                // The disabled-adapter check comes first and needs a non-null adapter, so a device
                // without NFC falls through to the supportNFC check below.
                final CallbackBean tmpCallbackBean = CallbackBean.buildError("404", "未打开NFC功能:");
                final String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                Log.e("[ LanvaVikFlashMP ]", "未打开NFC功能");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + nfcConnectedCallBackId + "('" + tmpCallbackBeanJson + "')");
                        // With autoOpenNFC set, the system NFC settings screen opens right after
                        // the error has been delivered.
                        if (tmpBean.isAutoOpenNFC()) {
                            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                        }
                    }
                });
                return;
            }
            //不支持NFC功能
            if (!supportNFC) {
                // supportNFC only becomes false when initNFC() ran and found no adapter. When the
                // permission disables NFC, neither branch fires and the page gets no answer.
                final CallbackBean tmpCallbackBean = CallbackBean.buildError("500", "不支持NFC功能:");
                final String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                Log.e("[ LanvaVikFlashMP ]", "不支持NFC功能");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + nfcConnectedCallBackId + "('" + tmpCallbackBeanJson + "')");
                    }
                });
                return;
            }
        } catch (Exception e) {
            Log.e("[ LanvaVikFlashMP ]", "[initNFC] 错误", e);
        }

    }

    /**
     * 打开NFC菜单
     */
    @JavascriptInterface
    public void openNFC() {
        // Opens the system NFC settings without any callback. The page can call initNFC again
        // afterwards to check the state.
        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    /**
     * 执行NFC命令
     */
    @JavascriptInterface
    public void execNFCApdu(String jsonStr) {
        // Bridge method that sends each hex APDU in the "apdu" array to the connected card in
        // order. Responses come back as hex strings at the same index under "resp". Because
        // transceive blocks, running on the bridge thread keeps this I/O off the UI thread.
        try {
            final MethodExecNFCApduBean tmpBean = new Gson().fromJson(jsonStr, MethodExecNFCApduBean.class);
            String[] reqApdu = tmpBean.getApdu();
            // A missing or empty command list is rejected with "500" before the card is touched.
            if (reqApdu == null || reqApdu.length <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackBean tmpCallbackBean = CallbackBean.buildError("500", "指令错误");
                        String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                        webView.loadUrl("javascript:" + tmpBean.getCallId() + "('" + tmpCallbackBeanJson + "')");
                    }
                });
                return;
            }
            // Requires a card connected through resolveIntent. Without one, or after it has been
            // removed, the page gets "404".
            if (isodep != null && isodep.isConnected()) {
                // For example, two commands give a two-element resp array, with result[0]
                // answering reqApdu[0].
                final String[] result = new String[reqApdu.length];
                try {
                    for (int i = 0; i < reqApdu.length; i++) {
                        String execApdu = reqApdu[i];
                        byte[] execApduBytes = StringTool.hexStringToBytes(execApdu);
                        // If the card is removed partway, the IOException discards every response
                        // already collected, and the page gets only the "404" error for the whole
                        // batch.
                        byte[] resultBytes = isodep.transceive(execApduBytes);
                        String tmpResult = StringTool.bytesToHexString(resultBytes);
                        result[i] = tmpResult;
                    }
                } catch (IOException e) {
                    //卡片在交换中被移开
                    Log.e("[ LanvaVikFlashMP ]", "[execNFCApdu] 错误", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CallbackBean tmpCallbackBean = CallbackBean.buildError("404", "卡片已失去连接");
                            String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                            webView.loadUrl("javascript:" + tmpBean.getCallId() + "('" + tmpCallbackBeanJson + "')");
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> resultData = new HashMap<String, Object>();
                        resultData.put("resp", result);
                        CallbackBean tmpCallbackBean = CallbackBean.buildSuccess(resultData);
                        String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                        webView.loadUrl("javascript:" + tmpBean.getCallId() + "('" + tmpCallbackBeanJson + "')");
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackBean tmpCallbackBean = CallbackBean.buildError("404", "卡片已失去连接");
                        String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                        webView.loadUrl("javascript:" + tmpBean.getCallId() + "('" + tmpCallbackBeanJson + "')");
                    }
                });
            }
        } catch (Exception e) {
            Log.e("[ LanvaVikFlashMP ]", "[execNFCApdu] 错误", e);
        }

    }

    /**
     * 执行支付宝付款
     */
    @JavascriptInterface
    public void aliPay(String jsonStr) {
        // Bridge method that starts payment with the order string from the page. Its result
        // reaches the page through aliPayHandler.
        try {
            final MethodAliPayBean tmpBean = new Gson().fromJson(jsonStr, MethodAliPayBean.class);
            // payV2 blocks until the payment flow finishes, so it runs on its own thread rather
            // than on the bridge thread.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(FlashMPAbsWebActivity.this);
                    Map<String, String> result = alipay.payV2(tmpBean.getOrderInfo(), true);
                    Map<String, Object> resultData = new HashMap<String, Object>();
                    resultData.put("payResult", new AliPayResult(result));
                    resultData.put("bean", tmpBean);

                    // The result and the request bean travel together in msg.obj, because the
                    // handler needs the bean's callId to answer. what is set to 0 and is not read.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = resultData;
                    aliPayHandler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();


        } catch (Exception e) {
            Log.e("[ LanvaVikFlashMP ]", "[aliPay] 错误", e);
        }

    }

    /**
     * 执行支付宝小程序登录
     */
    @JavascriptInterface
    public void aliAuth(String jsonStr) {
        // Bridge method for account authorization. It builds the auth URL from the page's aliAppId
        // and passes the page's scheme to OpenAuthTask.
        try {
            final MethodAliAuthBean tmpBean = new Gson().fromJson(jsonStr, MethodAliAuthBean.class);

            Map<String, String> authInfoMap = new HashMap<String, String>();
            authInfoMap.put("url", "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=" + tmpBean.getAliAppId() + "&scope=auth_user&state=init");

            String scheme = tmpBean.getScheme();
            OpenAuthTask task = new OpenAuthTask(FlashMPAbsWebActivity.this);
            task.execute(scheme, OpenAuthTask.BizType.AccountAuth,
                    authInfoMap, new OpenAuthTask.Callback() {
                        @Override
                        public void onResult(int i, String s, Bundle bundle) {
                            // Success needs three things: code 9000, result_code "SUCCESS" and a
                            // non-empty auth_code, which reaches the page as "authcode". Every
                            // other case reports the numeric code as text with the SDK message.
                            // For example, code 9000 with result_code "FAIL" is sent as error
                            // "9000".
                            if (i == 9000) {
                                String result_code = bundle.getString("result_code");
                                if (!TextUtils.isEmpty(result_code) && result_code.equals("SUCCESS")) {
                                    String auth_code = bundle.getString("auth_code");
                                    if (!TextUtils.isEmpty(auth_code)) {
                                        CallbackBean tmpCallbackBean;
                                        HashMap<String, Object> tmpDataMap = new HashMap<String, Object>();
                                        tmpDataMap.put("authcode", auth_code);
                                        tmpCallbackBean = CallbackBean.buildSuccess(tmpDataMap);
                                        String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                                        webView.loadUrl("javascript:" + tmpBean.getCallId() + "('" + tmpCallbackBeanJson + "')");
                                    } else {
                                        CallbackBean tmpCallbackBean = CallbackBean.buildError(i + "", s);
                                        String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                                        webView.loadUrl("javascript:" + tmpBean.getCallId() + "('" + tmpCallbackBeanJson + "')");
                                    }
                                } else {
                                    CallbackBean tmpCallbackBean = CallbackBean.buildError(i + "", s);
                                    String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                                    webView.loadUrl("javascript:" + tmpBean.getCallId() + "('" + tmpCallbackBeanJson + "')");
                                }
                            } else {
                                CallbackBean tmpCallbackBean = CallbackBean.buildError(i + "", s);
                                String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                                webView.loadUrl("javascript:" + tmpBean.getCallId() + "('" + tmpCallbackBeanJson + "')");
                            }
                        }
                    }, false);

        } catch (Exception e) {
            Log.e("[ LanvaVikFlashMP ]", "[aliAuth] 错误", e);
        }

    }

    /**
     * 关闭轻应用
     */
    @JavascriptInterface
    public void closeFlashMP() {
        finish();
    }

    /**
     * 初始化定位
     */
    @JavascriptInterface
    public void initLocation(String jsonStr) {
    }

    /**
     * 拍照
     */
    @JavascriptInterface
    public void takePhoto(String jsonStr) {
        // Bridge method that opens FlashMPCameraActivity for a picture. The image comes back
        // through onActivityResult with request code TAKE_PHOTO.
        try {
            final MethodTakePhotoBean tmpBean = new Gson().fromJson(jsonStr, MethodTakePhotoBean.class);
            // Checks only the configured camera flag from the launch permission, not the runtime
            // grant requested in onCreate.
            if (!this.permission.isCameraEnable()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackBean tmpCallbackBean = CallbackBean.buildError("500", "无拍照权限");
                        String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                        Log.e("[ LanvaVikFlashMP ]", "无拍照权限");
                        webView.loadUrl("javascript:" + tmpBean.getCallId() + "('" + tmpCallbackBeanJson + "')");
                    }
                });
                return;
            }
            // A single field holds the pending callId, so a second call before the first result
            // arrives redirects that result to the newer id.
            takePhotoCallBackId = tmpBean.getCallId();
            Intent tmpIntent = new Intent(FlashMPAbsWebActivity.this, FlashMPCameraActivity.class);
            tmpIntent.putExtra("MethodTakePhotoBean", tmpBean);
            startActivityForResult(tmpIntent, TAKE_PHOTO);
        } catch (Exception e) {
            Log.e("[ LanvaVikFlashMP ]", "[takePhoto] 错误", e);
        }
    }

    /**
     * The WebView is destroyed after the activity itself. If getWebView() returned null, the
     * resulting exception is caught and printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only TAKE_PHOTO. OK with data sends the camera's "imageBase64" under "base64", OK
     * without data sends "500", and any other result code is reported as cancelled.
     * onActivityResult already runs on the main thread, so runOnUiThread runs each callback at
     * once.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int result, final Intent data) {
        switch (requestCode) {
            case TAKE_PHOTO:
                if (result == Activity.RESULT_OK) {
                    if (data != null) {

                        final String base64 = data.getStringExtra("imageBase64");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, Object> tmpData = new HashMap<String, Object>();
                                tmpData.put("base64", base64);
                                CallbackBean tmpCallbackBean = CallbackBean.buildSuccess(tmpData);
                                String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                                webView.loadUrl("javascript:" + takePhotoCallBackId + "('" + tmpCallbackBeanJson + "')");
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CallbackBean tmpCallbackBean = CallbackBean.buildError("500", "错误");
                                String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                                webView.loadUrl("javascript:" + takePhotoCallBackId + "('" + tmpCallbackBeanJson + "')");
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CallbackBean tmpCallbackBean = CallbackBean.buildError("500", "已取消");
                            String tmpCallbackBeanJson = new Gson().toJson(tmpCallbackBean);
                            webView.loadUrl("javascript:" + takePhotoCallBackId + "('" + tmpCallbackBeanJson + "')");
                        }
                    });
                }
                break;

        }
    }
}
