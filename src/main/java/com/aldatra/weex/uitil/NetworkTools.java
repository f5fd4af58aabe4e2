/*
 * Static shortcuts over OkHttpUtils that report through NetResult with a request id, a response
 * string and a sign code. netPost unpacks a JSON reply whose txninfo field is itself JSON text.
 * netGet passes the raw body, and netUpload extracts one photo value. Parse failures inside the
 * response handlers are caught and turned into onError.
 */
package com.aldatra.weex.uitil;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.Map;

import okhttp3.Call;

public class NetworkTools {

    public static void netPost(String url, Map<String, String> params, final NetResult netResult) {
        OkHttpUtils.post().url(url).params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // e.getMessage() can be null, so onError may receive a null error text.
                        netResult.onError(id, e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {

                        try {
                            LogUtil.i("[resp]:" + response);
                            // The reply must be a JSON object; a missing txninfo makes the nested
                            // parse yield no object, and the getString call on it then throws into
                            // the catch below.
                            JSONObject reply = JSONObject.parseObject(response);
                            String signcode = reply.getString("signcode");
                            String txninfo = reply.getString("txninfo");
                            String responseCode = JSONObject.parseObject(txninfo).getString("responsecode");
                            if (!TextUtils.isEmpty(responseCode) && responseCode.equals("000000")) {
                                // onSuccess receives txninfo as its JSON text, plus signcode,
                                // which is null when that field is absent.
                                netResult.onSuccess(id, txninfo, signcode);
                            } else {
                                netResult.onSuccess(id, txninfo, signcode);
                            }
                        } catch (Exception e) {
                            // Any failure while reading the reply, including malformed JSON, is
                            // reported through onError with the exception message.
                            e.printStackTrace();
                            netResult.onError(id, e.getMessage());
                        }

                    }
                });
    }

    public static void netGet(String url, Map<String, String> params, final NetResult netResult) {
        OkHttpUtils.get().url(url).params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        netResult.onError(id, e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // The raw body is passed with an empty sign code and is not parsed or
                        // checked.
                        netResult.onSuccess(id, response, "");
                    }
                });
    }

    public static void netUpload(String url, Map<String, String> params, File file, String filetype, final NetResult netResult) {

        // filetype is the multipart field name and file.getName() the file name sent; file must be
        // non-null.
        OkHttpUtils.post().addFile(filetype, file.getName(), file).url(url).params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        netResult.onError(id, e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject reply = JSON.parseObject(response);
                            // Success requires msg equal to "ok". Only putInData.photo is returned.
                            // Any other msg reports "上传失败"; a reply that is not such JSON, the exception.
                            if (reply.getString("msg").equals("ok")) {
                                String photo = reply.getJSONObject("putInData").getString("photo");
                                netResult.onSuccess(id, photo, "");
                            } else {
                                netResult.onError(id, "上传失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            netResult.onError(id, e.getMessage());
                        }
                    }
                });
    }

    /**
     * Only netPost fills signCode; netGet and netUpload pass an empty one. onError gets either an
     * exception message or the fixed upload-failure text.
     */
    public interface NetResult {
        void onSuccess(int id, String response, String signCode);

        void onError(int id, String error);
    }
}
