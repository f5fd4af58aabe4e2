/*
 * Weex module that exposes the offline QR code flow to JavaScript. helper() keeps one QRCodeHelper
 * per module, so the key pair made by getPublicKey is still held when initQRCodeData stores the
 * code data and when generateCode signs a code. Pages must therefore call them in that order.
 * generateCode and genOnlineQRCode render the resulting text as a SIZE by SIZE bitmap and return
 * it as Base64. clearData and genOnlineQRCode build a fresh helper, which reads the same
 * preferences file because the file name comes from appId.
 */
package com.aldatra.plugins.heb_qrcode;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aldatra.plugins.heb_qrcode.util.BitmapUtil;
import com.aldatra.plugins.heb_qrcode.util.QRCodeUtil;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;

public class HebQRCodeModule extends WXSDKEngine.DestroyableModule {

    /**
     * Sent to the page together with the public key, and used by QRCodeHelper both to name its
     * preferences file and inside the digest check.
     */
    String appId = "123456";
    QRCodeHelper qrCodeHelper;

    /**
     * A missing field, a failed digest check or a missing key pair all reach the catch and are
     * reported to the page as the string "error".
     */
    @JSMethod(uiThread = false)
    public void initQRCodeData (JSONObject options, JSCallback callback) {

        try {
            String txnDate = options.getString("txndate");
            String txnTime = options.getString("txntime");
            String expDate = options.getString("expdate");
            String qrNums = options.getString("qrnums");
            String qrgeneratemode = options.getString("qrgeneratemode");
            String qrgeneratetime = options.getString("qrgeneratetime");
            JSONArray qrdatalist = options.getJSONArray("qrdatalist");
            // The fastjson array is copied into a plain String array, because that is the form
            // QRCodeHelper takes.
            String[] qrDataList = new String[qrdatalist.size()];
            for (int i = 0; i < qrdatalist.size(); i++) {
                qrDataList[i] = qrdatalist.getString(i);
            }
            String md5 = options.getString("md5");

            helper().initQRCodeData(txnDate, txnTime, expDate, qrNums, qrgeneratemode, qrgeneratetime,
                    qrDataList, md5);
            callback.invoke("success");

        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke("error");
        }


    }

    @JSMethod(uiThread = false)
    public void getPublicKey (JSONObject options, JSCallback callback) {

        try {
            // On success the page receives a map such as {pubKey: hex string, appId: "123456"}.
            String publicKey = helper().getPublicKey();

            Map<String, String> map = new HashMap<>();
            map.put("pubKey", publicKey);
            map.put("appId", appId);

            callback.invoke(map);

        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke("error");
        }

    }

    @JSMethod(uiThread = false)
    public void getEnableQRCodeNum (JSONObject options, JSCallback callback) {
        // This is 0 when nothing is stored, when the data has expired or when it cannot be read,
        // so 0 means no code can be made.
        int enableQRCodeNum = helper().getEnableQRCodeNum();
        callback.invoke(enableQRCodeNum);
    }

    /**
     * The helper is created lazily and then reused, because the key pair lives only in that
     * instance's memory.
     */
    private QRCodeHelper helper () {
        if (qrCodeHelper == null) {
            qrCodeHelper = new QRCodeHelper(mWXSDKInstance.getContext(), appId);
        }
        return qrCodeHelper;
    }

    interface TaskResponse {
        void onReceived(String base64);
    }

    /**
     * Renders the image in doInBackground and hands the Base64 text to TaskResponse in
     * onPostExecute.
     */
    private static class GenCodeTask extends AsyncTask<Void, Void,String> {

        private String code;
        private TaskResponse response;

        public GenCodeTask(String code, TaskResponse response) {
            this.code = code;
            this.response = response;
        }

        @Override
        protected String doInBackground(Void ... params) {
            Bitmap image = QRCodeUtil.createImage(code, SIZE, SIZE, null);
            return BitmapUtil.bitmap2Base64(image);
        }

        @Override
        protected void onPostExecute(String base64) {
            response.onReceived(base64);
        }

    }

    @JSMethod(uiThread = false)
    public void generateCode (JSONObject options, JSCallback callback) {

        try {
            // Signing and the count decrement happen here, synchronously, so their exceptions
            // reach the catch; the image is made later by the task.
            String data = helper().generateCode();

            GenCodeTask task = new GenCodeTask(data, new TaskResponse() {
                @Override
                public void onReceived(String base64) {
                    // invokeAndKeepAlive keeps the callback alive after delivery.
                    callback.invokeAndKeepAlive(base64);
                }
            });
            task.execute();

        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke("error");
        }
    }

    @JSMethod(uiThread = false)
    public void clearData (JSONObject options, JSCallback callback) {
        // A fresh helper is enough here, because clearData touches only the shared preferences.
        new QRCodeHelper(mWXSDKInstance.getContext(), appId).clearData();
    }

    private static final int SIZE = 400;
    @JSMethod(uiThread = false)
    public void genOnlineQRCode (JSONObject options, JSCallback callback) {
        String data = options.getString("QRCodeBase64");
        QRCodeHelper qrCodeHelper = new QRCodeHelper(mWXSDKInstance.getContext(), appId);

        // The content is decoded and rendered on a plain background thread, and the callback is
        // invoked from that thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If the Base64 input cannot be decoded, the content is the empty string.
                String qrCodeContent = qrCodeHelper.genOnlineQRCode(data);


                Bitmap image = QRCodeUtil.createImage(qrCodeContent, SIZE, SIZE, null);
                String base64 = BitmapUtil.bitmap2Base64(image);
                callback.invoke(base64);
            }
        });
        thread.start();
    }

    @Override
    public void destroy () {

    }
}
