/*
 * Weex module that drives a QRCodeHelper for a page and renders codes as Base64 image strings. The
 * page gets a public key from getPublicKey, hands the code data to initQRCodeData, then calls
 * generateCode for each code, all on the one helper kept in qrCodeHelper; genOnlineQRCode and
 * clearData build a new helper instead. QR images are SIZE pixels square, barcodes take their size
 * from the page, and drawing happens off the calling thread through GenCodeTask or a plain Thread.
 * Results, or "error", go back through the page's callback.
 */
package com.bm.nfccitycard.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.aldatra.plugins.heb_qrcode.QRCodeHelper;
import com.aldatra.plugins.heb_qrcode.util.BitmapUtil;
import com.aldatra.plugins.heb_qrcode.util.QRCodeUtil;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;

public class HebQRCodeModule extends WXSDKEngine.DestroyableModule {
    /**
     * Made on first use by helper(), then kept, so the key pair from getPublicKey stays for
     * initQRCodeData and generateCode.
     */
    QRCodeHelper qrCodeHelper;
    /**
     * Edge length in pixels of every QR image made here.
     */
    private static final int SIZE = 400;
    /**
     * Passed to each QRCodeHelper and returned to the page alongside the public key.
     */
    String appId = "123456";

    @JSMethod(uiThread = false)
    public void getEnableQRCodeNum(JSONObject params, JSCallback callback){
        // Goes through helper(), so it reads the same helper that initQRCodeData filled.
        int result = helper().getEnableQRCodeNum();
        callback.invoke( result);
    }
    /**
     * Builds the helper from the instance's context and appId on the first call and returns that
     * same object on every later call.
     */
    private QRCodeHelper helper(){
        if (qrCodeHelper == null) {
            qrCodeHelper = new QRCodeHelper(mWXSDKInstance.getContext(),appId);
        }
        return qrCodeHelper;
    }
    @JSMethod(uiThread = false)
    public void getPublicKey(JSONObject params, JSCallback callback){
        try{
            String result = helper().getPublicKey();
            Map<String, String> map = new HashMap<>();
            // The page receives a map with pubKey and appId; any exception answers the string
            // "error" instead.
            map.put("pubKey",result);
            map.put("appId",appId);
            callback.invoke(map);
        }catch (Exception e){
            e.printStackTrace();
            callback.invoke("error");
        }
    }
    @JSMethod(uiThread = false)
    public void initQRCodeData(JSONObject params, JSCallback callback){
        try {
            String txndate = params.getString("txndate");
            String txntime = params.getString("txntime");
            String expdate = params.getString("expdate");
            String qrnums = params.getString("qrnums");
            String qrgeneratemode = params.getString("qrgeneratemode");
            String qrgeneratetime = params.getString("qrgeneratetime");
            // A missing qrdatalist makes getJSONArray return null, so array.size() throws and the
            // catch answers "error".
            JSONArray array = params.getJSONArray("qrdatalist");
            String[] qrdatalist = new String[array.size()];
            for(int i=0;i<array.size();i++){
                qrdatalist[i] = array.getString(i);
            }
            String md5 = params.getString("md5");
            // The callback reports "success" only after the helper returns without throwing.
            helper().initQRCodeData(txndate,txntime,expdate,qrnums,qrgeneratemode,qrgeneratetime,qrdatalist,md5);
            callback.invoke("success");
        }catch (Exception e){
            e.printStackTrace();
            callback .invoke("error");
        }
    }
    @JSMethod(uiThread = false)
    public void generateCode(JSONObject params, JSCallback callback){
        try {
            // A code is taken from the helper before paycode is read, so one is fetched whatever
            // the paycode is.
            String result = helper().generateCode();
            String paycode = params.getString("paycode");
            // 0080, 0091 and every other value each decode the same qrcode_app logo and start the
            // same task, so the image does not depend on paycode.
            if(!TextUtils.isEmpty(paycode) && paycode.equals("0080")){
                Bitmap bitmap = BitmapFactory.decodeResource(mWXSDKInstance.getContext().getResources(),
                        R.mipmap.qrcode_app);
                // GenCodeTask draws the image with the logo in the background and delivers the
                // Base64 from onPostExecute; invokeAndKeepAlive leaves the callback usable for
                // later answers.
                new GenCodeTask(result, bitmap, new TaskResponse() {
                    @Override
                    public void onReceived(String base64) {
                        callback.invokeAndKeepAlive(base64);
                    }
                }).execute();
            }else if(!TextUtils.isEmpty(paycode) && paycode.equals("0091")){
                Bitmap bitmap = BitmapFactory.decodeResource(mWXSDKInstance.getContext().getResources(),
                        R.mipmap.qrcode_app);
                new GenCodeTask(result, bitmap, new TaskResponse() {
                    @Override
                    public void onReceived(String base64) {
                        callback.invokeAndKeepAlive(base64);
                    }
                }).execute();
            }else{
                //默认二维码
                Bitmap bitmap = BitmapFactory.decodeResource(mWXSDKInstance.getContext().getResources(),
                        R.mipmap.qrcode_app);
                new GenCodeTask(result, bitmap, new TaskResponse() {
                    @Override
                    public void onReceived(String base64) {
                        callback.invokeAndKeepAlive(base64);
                    }
                }).execute();
            }

        }catch (Exception e){
            e.printStackTrace();
            callback.invoke("error");
        }

    }
    @JSMethod(uiThread = false)
    public void genOnlineQRCode(JSONObject params, JSCallback callback){
        String qrCodeBase64 = params.getString("QRCodeBase64");
        // A fresh helper is used instead of the field.
        QRCodeHelper qrCodeHelper = new QRCodeHelper(mWXSDKInstance.getContext(),appId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole render runs on this new thread, the image carries no logo, and the
                // result goes back through a plain invoke.
                String result = qrCodeHelper.genOnlineQRCode(qrCodeBase64);
                Bitmap bitmap = QRCodeUtil.createImage(result,SIZE,SIZE,null);
                String bitmapStr = BitmapUtil.bitmap2Base64(bitmap);
                callback.invoke(bitmapStr);
            }
        }).start();
    }
    @JSMethod(uiThread = false)
    public void clearData(JSONObject params ,JSCallback callback){
        QRCodeHelper qrCodeHelper = new QRCodeHelper(mWXSDKInstance.getContext(),appId);
        // Clears the data through a new helper and sends nothing back to the page.
        qrCodeHelper.clearData();
    }
    @JSMethod(uiThread = false)
    public void creatQrCode(JSONObject param, JSCallback callback){
        String qrcode = param.getString("qrcode");
        Log.e("1111111111", "creatQrCode: " + qrcode );
        // An empty or missing qrcode answers "error" at once; otherwise the image is drawn on a
        // new thread.
        if (!TextUtils.isEmpty(qrcode)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String stringBase64 = BitmapUtil.bitmap2Base64(QRCodeUtil.createImage(qrcode,SIZE,SIZE,null));
                    callback.invoke(stringBase64);
                }
            }).start();
        }else {
            callback.invoke("error");
        }
    }

    @JSMethod(uiThread = false)
    public void creatBrCode(JSONObject param, JSCallback callback){
        String brcode = param.getString("brcode");
        Log.e("2222222222", "creatQrCode: " + brcode);
        String width = param.getString("width");
        String height = param.getString("height");
        // width and height are only checked for emptiness here. They are parsed later, on the
        // worker thread, where a size that is not a positive whole number answers "error".
        if (!TextUtils.isEmpty(brcode) && !TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String stringBase64 = BitmapUtil.bitmap2Base64(createBarcode(brcode, Integer.parseInt(width), Integer.parseInt(height)));
                        callback.invoke(stringBase64);
                    }catch (Exception e){
                        e.printStackTrace();
                        callback.invoke("error");
                    }
                }
            }).start();
        }else {
            callback.invoke("error");
        }
    }

    /**
     * Encodes contents as CODE_128 into a BitMatrix of the requested size and paints it pixel by
     * pixel; empty contents or a WriterException return null.
     */
    public Bitmap createBarcode(String contents, int widths, int heights){
        if (TextUtils.isEmpty(contents)) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        //容错级别
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.  H);
        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            //生成条形码矩阵信息
            BitMatrix result = writer.encode(contents, BarcodeFormat.CODE_128, widths, heights, hints);
            // The array holds widths * heights ints and is filled row by row at index y * widths +
            // x. With widths 300, the point x=5, y=2 lands at 605.
            int[] pixels = new int[widths * heights];
            for (int y = 0; y < heights; y++) {
                for (int x = 0; x < widths; x++) {
                    if (result.get(x, y)) {
                        // Set bits become opaque black and clear bits opaque white.
                        pixels[y * widths + x] = 0xff000000;
                    } else {
                        pixels[y * widths + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(widths, heights, Bitmap.Config.ARGB_8888);
            // The stride equals widths because each row in pixels is exactly widths long.
            bitmap.setPixels(pixels, 0, widths, 0, 0, widths, heights);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    //条形码
    private Bitmap bitMatrix2Bitmap(BitMatrix matrix) {
        // Sizes the bitmap from the matrix itself; the loop runs x outermost but still writes
        // row-major indexes, so the result matches a row-by-row fill.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }






    /**
     * Static, so it holds no reference to the module; it carries the code text, the logo and the
     * response that receives the Base64.
     */
    private static class GenCodeTask extends AsyncTask<Void, Void, String> {

        private String code;
        private TaskResponse response;
        private Bitmap logo;
        public GenCodeTask(String qrCode, Bitmap logo, TaskResponse response) {
            this.code = qrCode;
            this.response = response;
            this.logo = logo;
        }
        @Override
        protected String doInBackground(Void... voids) {
            // Runs on the AsyncTask worker thread, with the logo passed into
            // QRCodeUtil.createImage.
            return BitmapUtil.bitmap2Base64(QRCodeUtil.createImage(code, SIZE, SIZE, logo));
        }

        @Override
        protected void onPostExecute(String base64) {
            // onPostExecute runs on the main thread, so the response and the page callback are
            // invoked from there.
            response.onReceived(base64);
        }
    }

    /**
     * Lets GenCodeTask hand back its Base64 without depending on Weex callbacks.
     */
    interface TaskResponse {
        void onReceived(String base64);
    }

    @Override
    public void destroy() {

    }
}
