/*
 * Weex module that gives JavaScript four native operations: launching the OCR camera activity,
 * collecting network addresses, reporting device identity and root/emulator status, and pulling a
 * number out of nested TLV card data. start stores its callback in the static globalCallback. The
 * OCR callbacks read that field when results arrive, so a later start call replaces the callback
 * an earlier scan would report to. getDeviceInfo writes the ip, mac and outIp fields and finishes
 * on a background thread. The other methods answer through their own callback before returning.
 */
package com.bm.nfccitycard.modules;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.tools.Tlv;
import com.bm.nfccitycard.tools.TlvUtils;
import com.kernal.passportreader.sdk.FetchOcrInfoCallback;
import com.kernal.passportreader.sdk.OCRActivity;
import com.kernal.passportreader.sdk.OCRBuilder;
import com.kernal.passportreader.sdk.utils.DeviceTool;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.List;
import java.util.Map;

public class OCRModule extends WXModule {
    private String ip;
    private String mac;
    private String outIp;
    /**
     * Static, so every instance of this module shares it, and only the most recent start call's
     * callback receives OCR results.
     */
    public static JSCallback globalCallback;


    @JSMethod
    public void start(final String params, final JSCallback callback) {
        globalCallback = callback;

        Log.e("111111", "start: "+"调用到原生插件OCRModule" );

        OCRBuilder ocrBuilder = new OCRBuilder();
        ocrBuilder.setFetchOcrInfoCallback(new FetchOcrInfoCallback() {
            @Override
            public void callbackSuccess(Map<String, Object> map) {
                // Success passes the OCR field map straight through to JavaScript, while failure
                // passes only the message string, so the caller tells the two apart by type.
                globalCallback.invoke(map);
            }

            @Override
            public void callbackFailed(String s) {
                globalCallback.invoke(s);
            }
        });
        // The Weex context is cast to Activity, so start requires the module to be hosted in an
        // Activity.
        ocrBuilder.startActivity((Activity) mWXSDKInstance.getContext(), OCRActivity.class);
    }

    @JSMethod
    public void getDeviceInfo(final JSCallback callback) {
        ip = DeviceTool.getIPAddress(mWXSDKInstance.getContext());
        mac = DeviceTool.getMacFromDevice(3, mWXSDKInstance.getContext());
        // The public address needs a network request, so it runs on a new thread; ip and mac are
        // read first, on the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                outIp = DeviceTool.getNetIp();//手机外网ip
                // Null or empty values become "", so the result always holds the three keys ip,
                // mac and outip as strings.
                if (TextUtils.isEmpty(ip)) ip = "";
                if (TextUtils.isEmpty(mac)) mac = "";
                if (TextUtils.isEmpty(outIp)) outIp = "";
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("ip", ip);
                deviceInfo.put("mac", mac);
                deviceInfo.put("outip", outIp);
                callback.invoke(deviceInfo);
            }
        }).start();
    }

    @JSMethod
    public void checkIsRootAVD(final JSCallback callback) {
        String runStatus =DeviceTool.isEmulator(mWXSDKInstance.getContext())?"模拟器":"真机";
        // Root takes priority, so a rooted emulator is reported as a ROOT device rather than as an
        // emulator.
        if(DeviceTool.isRoot()){
            runStatus="ROOT设备";
        }
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("runstatus", runStatus);
        deviceInfo.put("deviceid", DeviceTool.getDeviceId(mWXSDKInstance.getContext()));
        deviceInfo.put("devicename", DeviceTool.getPhoneBrand(mWXSDKInstance.getContext()));
        deviceInfo.put("devicemodel", DeviceTool.getPhoneModel(mWXSDKInstance.getContext()));
        deviceInfo.put("useragent", DeviceTool.getUserAgent());
        callback.invoke(deviceInfo);
    }

    /**
     * Runs off the UI thread. The tlvdata string is parsed, and the first element's value is
     * parsed again as nested TLV. The first child tagged 57 whose value exceeds 20 characters
     * yields the result; with no such child, "fail" is returned.
     */
    @JSMethod(uiThread = false)
    public void ReadCardTlvData(final JSONObject param, final JSCallback callback) {
        List<Tlv> tlvList = TlvUtils.builderTlvList(param.getString("tlvdata"));
        String s = tlvList.isEmpty() ? "" : tlvList.get(0).getValue();
        List<Tlv> childTlvs = TlvUtils.builderTlvList(s);
        if(childTlvs.size()>0){
            for (int i = 0; i < childTlvs.size(); i++) {
                Tlv childTlv = childTlvs.get(i);
                if(childTlv.getTag().equals("57")){
                    if(childTlv.getValue().length()>20){
                        // Keeps the first 19 characters and cuts at the first D. For example,
                        // value 6228480012345678D2812... gives 6228480012345678D28, then
                        // 6228480012345678. A value of 20 characters or fewer is skipped.
                        String cardNo=childTlv.getValue().substring(0,19);
                        if (cardNo.contains("D")) {
                            callback.invoke(cardNo.substring(0, cardNo.indexOf("D")));
                        }else {
                            callback.invoke(cardNo);
                        }
                        return;
                    }
                }
            }
        }
        callback.invoke("fail");
    }

}
