/*
 * Exposes four Weex JS methods that send HTTP requests for the page and report back once through
 * the JSCallback. fetch adds fixed merchant and date fields to the caller's body, signs the
 * resulting JSON with the static key fields and posts it as a single form field. queryCardInsideNo
 * and netGet forward every other top-level key as request parameters, and uploadFile sends one
 * local file. Each call parses its params string as a JSON object, and the result arrives either
 * as a map with ok, status and data or as raw response text.
 */
package com.bm.nfccitycard.module;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.utils.HebNetUtil;
import com.aldatra.weex.uitil.DateTimeUtils;
import com.aldatra.weex.uitil.LogUtil;
import com.aldatra.weex.uitil.NetworkTools;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;

public class HebStreamModule extends WXModule {
    /** Settings: the signing key (hex modulus and private exponent) and the WeChat app secret. */
    public static String signModulus = "YOUR_SIGN_MODULUS";
    public static String signExponent = "YOUR_SIGN_PRIVATE_EXPONENT";
    /**
     * Read only by netGet, which adds it as the secret parameter when the page passes type weChat.
     */
    public static String weChatAppSecret = "YOUR_WECHAT_APP_SECRET";

    /**
     * Expects params to hold a url and a body that is itself a JSON string. The posted form has
     * one field, data, holding txninfo and signcode, where signcode is computed over exactly the
     * txninfo text.
     */
    @JSMethod
    public void fetch(String params, final JSCallback callback) {
        JSONObject paramsJO = JSON.parseObject(params);
        //链接
        String url = paramsJO.getString("url");
        //body参数
        JSONObject body = JSON.parseObject(paramsJO.getString("body"));
        // The fixed fields are put after the page's body is parsed, so they overwrite any keys of
        // the same name the page sent.
        body.put("instid", "10000002");
        body.put("mchntid", "100000020000001");
        body.put("city", "1500");

        // Sequence value is the current time string followed by a random 0 to 999 with no padding,
        // so the suffix is one to three digits long and the total length varies.
        body.put("syssesq", DateTimeUtils.getCurrentTime24SSS() + new Random().nextInt(1000));
        // txndate takes characters 0 to 7 and txntime characters 8 to 13, so the time string must
        // be at least 14 characters; each half comes from its own getCurrentTime24 call.
        body.put("txndate", DateTimeUtils.getCurrentTime24().substring(0, 8));
        body.put("txntime", DateTimeUtils.getCurrentTime24().substring(8, 14));
        body.put("version", "1.0.7");
        body.put("systemver", "0");
        // The same string is both signed and sent, which keeps the signature input and the
        // transmitted payload identical.
        String txninfo = JSON.toJSONString(body);
        JSONObject param = new JSONObject();
        param.put("txninfo", txninfo);
        try {
            // If signing throws, the stack trace is printed and the request still goes out, with
            // no signcode key in param.
            param.put("signcode", HebNetUtil.signParam(txninfo, signModulus, signExponent));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> form = new HashMap<>();
        form.put("data", JSON.toJSONString(param));
        NetworkTools.netPost(url, form, new NetworkTools.NetResult() {
            @Override
            public void onSuccess(int statusCode, String responseString, String signCode) {
                Map<String, Object> map = new HashMap<>();
                map.put("ok", true);
                // On this path status is always 200 and the statusCode passed in is not forwarded;
                // data is the response text parsed as a JSON object.
                map.put("status", 200);
                JSONObject result = JSONObject.parseObject(responseString);

                map.put("data", result);
                callback.invoke(map);
            }

            @Override
            public void onError(int statusCode, String errorStr) {
                Map<String, Object> map = new HashMap<>();
                map.put("ok", false);
                // Every failure reported by NetworkTools becomes status 500 with a fixed message
                // under data.responsedesc, so the page reads the error from the same place it
                // reads data on success.
                map.put("status", 500);
                Map<String, Object> result = new HashMap<>();
                result.put("responsedesc", "网络异常");
                map.put("data", result);
                callback.invoke(map);
            }
        });

    }

    /**
     * Posts every top-level key except url as a form parameter, using each value's string form, so
     * a nested object is sent as its JSON text.
     */
    @JSMethod
    public void queryCardInsideNo(String params, final JSCallback callback) {
        JSONObject paramsMap = JSON.parseObject(params);
        String url = paramsMap.getString("url");
        Iterator<String> it = paramsMap.keySet().iterator();
        Map<String, String> param = new HashMap<>();
        while (it.hasNext()) {
            String key = it.next();
            String value = paramsMap.getString(key);
            if (!key.equals("url")) {
                param.put(key, value);
            }
        }

        LogUtil.i("request:" + param.toString());
        OkHttpUtils.post()
                .url(url)
                .params(param)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // 网络错误
                        Map<String, Object> map = new HashMap<>();
                        map.put("ok", false);
                        map.put("status", 500);
                        callback.invoke(map);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        LogUtil.i("responseString:" + response);
                        Map<String, Object> map = new HashMap<>();
                        try {
                            JSONObject responseJO = JSON.parseObject(response);
                            // getBooleanValue treats a missing flag as false, so only an explicit
                            // true flag yields ok with data passed on as a string. Any parse
                            // failure lands in the catch, so the callback is invoked exactly once
                            // for every response.
                            if (responseJO.getBooleanValue("flag")) {
                                String data = responseJO.getString("data");
                                map.put("ok", true);
                                map.put("status", 200);
                                map.put("data", data);

                            } else {
                                map.put("ok", false);
                                map.put("status", 500);
                            }


                        } catch (Exception e) {
                            map.put("ok", false);
                            map.put("status", 500);
                        }
                        callback.invoke(map);

                    }
                });
    }

    /**
     * Sends the file at the given local path as a part named photo with no other fields. The
     * callback receives the raw response text, or the literal string error on failure, not the map
     * used by fetch.
     */
    @JSMethod
    public void uploadFile(String params, final JSCallback callback) {
        JSONObject paramsJO = JSON.parseObject(params);
        String url = paramsJO.getString("url");
        String filePath = paramsJO.getString("file");
        File file = new File(filePath);
        Map<String, String> param = new HashMap<>();
        NetworkTools.netUpload(url, param, file, "photo", new NetworkTools.NetResult() {
            @Override
            public void onSuccess(int statusCode, String responseString, String signCode) {
                LogUtil.i("[res]:" + responseString);
                callback.invoke(responseString);
            }

            @Override
            public void onError(int statusCode, String errorStr) {

                LogUtil.i("[err]:" + errorStr);
                callback.invoke("error");
            }
        });
    }

    /**
     * Works like queryCardInsideNo but as a GET, and strips both url and type from the forwarded
     * parameters; type only decides whether credentials are added.
     */
    @JSMethod
    public void netGet(String params, final JSCallback callback) {
        JSONObject paramsMap = JSON.parseObject(params);
        String url = paramsMap.getString("url");
        String type = paramsMap.getString("type");
        Iterator<String> it = paramsMap.keySet().iterator();
        Map<String, String> param = new HashMap<>();
        while (it.hasNext()) {
            String key = it.next();
            String value = paramsMap.getString(key);
            if (!key.equals("url") && !key.equals("type")) {
                param.put(key, value);
            }
        }
        // appid and secret are put after the copy loop, so they replace any appid or secret the
        // page sent.
        if (!TextUtils.isEmpty(type) && type.equals("weChat")) {
            param.put("appid", HRBCSTApplication.weChatAppId);
            param.put("secret", weChatAppSecret);
        }
        NetworkTools.netGet(url, param, new NetworkTools.NetResult() {
            @Override
            public void onSuccess(int statusCode, String responseString, String signCode) {
                LogUtil.i("responseString:" + responseString);
                callback.invoke(responseString);
            }

            @Override
            public void onError(int statusCode, String errorStr) {
                LogUtil.i("errorStr:" + errorStr);
                callback.invoke("error");
            }
        });
    }


}
