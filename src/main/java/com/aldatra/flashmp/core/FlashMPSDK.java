/*
 * Fetches the list of light apps for a member and opens one in a web screen. fetchFlashMPList
 * checks and stores the three ids, then builds and signs a request body and posts it. On success
 * it unwraps a communication key into SharedPreferences, then turns the "applist" array into
 * FlashMPBean objects for the callback. Every failure path ends in callback.onResult(null).
 * loadFlashMP starts a caller-supplied FlashMPAbsWebActivity subclass with one of those beans.
 */
package com.aldatra.flashmp.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldatra.flashmp.core.bean.FlashMPBean;
import com.aldatra.flashmp.core.bean.FlashMPPermissionBean;
import com.aldatra.flashmp.core.callback.FetchCallback;
import com.aldatra.flashmp.core.define.Constants;
import com.aldatra.flashmp.core.tools.EncryptTool;
import com.aldatra.weex.uitil.HttpTool;
import com.aldatra.flashmp.core.tools.StringTool;
import com.aldatra.flashmp.core.views.FlashMPAbsWebActivity;
import com.aldatra.securitylib.SecuritySDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK单例入口
 */
public class FlashMPSDK {
    /**
     * Volatile, so the double-checked lock in getInstance hands other threads a fully built
     * object. The first test skips the lock once the instance exists, and the second stops two
     * racing threads from both constructing it.
     */
    private static volatile FlashMPSDK instance;
    /**
     * Taken from whichever caller created the instance; later getInstance calls ignore their own
     * context argument.
     */
    private Context context;

    public static FlashMPSDK getInstance(Context context) {
        if (instance == null) {
            synchronized (FlashMPSDK.class) {
                if (instance == null) {
                    instance = new FlashMPSDK(context);
                }
            }
        }
        return instance;
    }

    private FlashMPSDK(Context context) {
        // Holding the application context means the long-lived singleton never keeps an Activity
        // alive. This is also why loadFlashMP must add FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    private String joinInstId;
    private String appId;
    private String memberNo;

    public String getJoinInstId() {
        return joinInstId == null ? "" : joinInstId;
    }

    public String getAppId() {
        return appId == null ? "" : appId;
    }

    public String getMemberNo() {
        return memberNo == null ? "" : memberNo;
    }

    /**
     * 加载轻应用
     *
     * @param joinInstIdParam 联盟机构号
     * @param appIdParam      机构应用编号
     * @param memberNoParam   会员编号
     * @param currPage        当前页
     * @param recNumPerPage   每页展示记录数
     * @param appGroup        应用分组编号
     * @param callback        回调
     * @param timeouts        超时时间（毫秒）
     */
    public void fetchFlashMPList(String joinInstIdParam, String appIdParam, String memberNoParam, String currPage, String recNumPerPage, String appGroup,
                                 final FetchCallback callback, long... timeouts) {
        // Each id is checked and then stored in turn, so a later failed check leaves the earlier
        // ids already updated. Each failure answers the callback with null at once, on the calling
        // thread.
        if (TextUtils.isEmpty(joinInstIdParam)) {
            Log.e("[ LanvaVikFlashMP ]", "[joinInstId 不得为空]:");
            callback.onResult(null);
            return;
        }
        this.joinInstId = joinInstIdParam;

        if (TextUtils.isEmpty(appIdParam)) {
            Log.e("[ LanvaVikFlashMP ]", "[appId 不得为空]:");
            callback.onResult(null);
            return;
        }
        this.appId = appIdParam;

        if (TextUtils.isEmpty(memberNoParam)) {
            Log.e("[ LanvaVikFlashMP ]", "[memberNo 不得为空]:");
            callback.onResult(null);
            return;
        }
        this.memberNo = memberNoParam;

        //发起请求
        HttpTool httpTool = new HttpTool(new HttpTool.HttpValidInterface() {
            @Override
            public HttpTool.HttpValidResult valid(String bodyContent) {
                // Tells HttpTool whether a body counts as success. It is valid only when "result"
                // is exactly "0000"; otherwise the "resultdesc" text and the code become the
                // error.
                HttpTool.HttpValidResult result = new HttpTool.HttpValidResult();
                Map respMap = new Gson().fromJson(bodyContent, Map.class);
                String resultCode = (String) respMap.get("result");
                if (resultCode != null && resultCode.equals("0000")) {
                    result.setValid(true);
                } else {
                    result.setValid(false);
                    result.setError((String) respMap.get("resultdesc"));
                    result.setErrorCode(resultCode);
                }
                return result;
            }
        }, timeouts.length > 0 ? timeouts[0] : 15 * 1000, timeouts.length > 0 ? timeouts[0] : 15 * 1000);
        // Only the first timeouts value is used, for both of HttpTool's timeout arguments, and
        // extra values are ignored. With no value both are 15 * 1000 = 15000 ms.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("joininstid", joinInstIdParam);
        // joininstssn is a fresh StringTool.randomStr(3) per call, and reqdate and reqtime come
        // from the device clock. These four top-level fields are the ones the signature covers.
        paramMap.put("joininstssn", StringTool.randomStr(3));
        paramMap.put("reqdate", StringTool.getNowTimeStr("yyyyMMdd"));
        paramMap.put("reqtime", StringTool.getNowTimeStr("HHmmss"));
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("currpage", currPage);
        dataMap.put("instid", appIdParam);
        dataMap.put("memberno", memberNoParam);
        dataMap.put("recnumperpage", recNumPerPage);
        // An empty or null appGroup is left out of the request entirely.
        if (!TextUtils.isEmpty(appGroup)) {
            dataMap.put("appgroup", appGroup);
        }
        paramMap.put("data", dataMap);
        try {
            // Each field name is followed by its value, in fixed order. For example, joininstid
            // J1, joininstssn abc, reqdate D and reqtime T give
            // "joininstidJ1joininstssnabcreqdateDreqtimeT".
            String source = "joininstid" + paramMap.get("joininstid") + "joininstssn" + paramMap.get("joininstssn") + "reqdate" + paramMap.get("reqdate") + "reqtime" + paramMap.get("reqtime");
            String signature = EncryptTool.RSA.signWithPublicKey(EncryptTool.SHA.sha1(source), SecuritySDK.getValue("KEY_HTTP_RSA_MODULE"));
            paramMap.put("sign", signature);
        } catch (Exception e) {
            e.printStackTrace();
        }
        httpTool.post(Constants.Restful.getCloudUrl("lightapp/app/getApps"), new Gson().toJson(paramMap), new HttpTool.HttpResult() {
            @Override
            public void success(int code, String respBody) {
                // This body has already passed the "0000" check, and its "data" object must carry
                // commkey, apppublickey and applist.
                JsonObject resultJson = new JsonParser().parse(respBody).getAsJsonObject();
                JsonObject dataJson = resultJson.getAsJsonObject("data");
                String commKey = dataJson.get("commkey").getAsString();
                String appPublicKey = dataJson.get("apppublickey").getAsString();

                /// -----------------------  密钥缓存至本地  -----------------------
                String appPublicKeyOrigin;
                // apppublickey is Base64-decoded without padding and 3DES-decrypted with
                // SecuritySDK's KEY_CLOUD_ROOT_KEY value. Its hex form is the RSA public key that
                // unwraps commkey.
                try {
                    //构建公钥的部分
                    appPublicKeyOrigin = StringTool.bytesToHexString(EncryptTool.DES3.decrypt(Base64.decode(appPublicKey, Base64.NO_PADDING), SecuritySDK.getValue("KEY_CLOUD_ROOT_KEY")));
                    Log.i("[ LanvaVikFlashMP ]", "[apppublickeyOrigin]:" + appPublicKeyOrigin);

                    //通信密钥的部分
                    String commKeyOrigin = StringTool.bytesToHexString(EncryptTool.RSA.decryptWithPublicKey(Base64.decode(commKey, Base64.NO_PADDING), appPublicKeyOrigin));
                    // The unwrapped key is cached in private preferences twice: as its SHA-1, and
                    // as a hex copy re-encrypted with 3DES under KEY_LOCAL_CACHE_ROOT_KEY. apply()
                    // writes in the background.
                    SharedPreferences.Editor sp = context.getSharedPreferences("LanvaVikFlashMP_SP_KEY", Context.MODE_PRIVATE).edit();
                    sp.putString("Method_Request_Body_Key_SHA1", EncryptTool.SHA.sha1(commKeyOrigin));
                    sp.putString("Method_Request_Body_Key", StringTool.bytesToHexString(EncryptTool.DES3.encrypt(StringTool.hexStringToBytes(commKeyOrigin), SecuritySDK.getValue("KEY_LOCAL_CACHE_ROOT_KEY"))));
                    sp.apply();
                } catch (Exception e) {
                    // Any failure in the key chain reports null and skips the list, so a list is
                    // returned only after the key was cached.
                    Log.i("[ LanvaVikFlashMP ]", "[密钥处理异常]:", e);
                    callback.onResult(null);
                    return;
                }


                JsonArray appList = dataJson.getAsJsonArray("applist");
                List<FlashMPBean> flashMPList = new ArrayList<>();
                for (int j = 0; j < appList.size(); j++) {
                    // A permission flag is true only when its field is present and exactly "Y"; a
                    // missing field, "N" or "y" all give false.
                    JsonObject appJson = appList.get(j).getAsJsonObject();
                    //权限是否允许
                    FlashMPPermissionBean flashMPPermissionBean = new FlashMPPermissionBean(
                            appJson.get("ifnfcenable") != null && appJson.get("ifnfcenable").getAsString().equals("Y"),
                            appJson.get("iflocationenable") != null && appJson.get("iflocationenable").getAsString().equals("Y"),
                            appJson.get("ifcameraenable") != null && appJson.get("ifcameraenable").getAsString().equals("Y"),
                            appJson.get("ifsyssettingenable") != null && appJson.get("ifsyssettingenable").getAsString().equals("Y"),
                            appJson.get("ifmediaenable") != null && appJson.get("ifmediaenable").getAsString().equals("Y"));
                    // id, name, onlineappurl and icon are read with no presence check, so each
                    // entry is expected to carry all four.
                    FlashMPBean flashMPBean = new FlashMPBean(
                            appJson.get("id").getAsString(),
                            appJson.get("name").getAsString(),
                            appJson.get("onlineappurl").getAsString(),
                            appJson.get("icon").getAsString(),
                            flashMPPermissionBean);
                    flashMPList.add(flashMPBean);
                }
                // An empty applist gives an empty list, not null, which keeps null for the failure
                // paths.
                callback.onResult(flashMPList);
            }

            @Override
            public void httpSuccessButError(int httpCode, String respBody, String errorCode, String errorMsg) {
                // Both HTTP failure paths log and report null, so the caller cannot tell a
                // rejected request from a network error.
                Log.e("[ LanvaVikFlashMP ]", "[请求错误]:" + errorMsg);
                callback.onResult(null);
            }

            @Override
            public void error(int httpCode, Exception e) {
                Log.e("[ LanvaVikFlashMP ]", "[请求错误]", e);
                callback.onResult(null);
            }
        });
    }

    public void loadFlashMP(FlashMPBean flashMPBean, Class<? extends FlashMPAbsWebActivity> flashMPWebActivity) {
        // The bean travels as a Serializable extra under LOAD_PARAM_KEY for the started activity
        // to read back. NEW_TASK is needed because context is the application context, not an
        // Activity.
        Intent intent = new Intent(context, flashMPWebActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LOAD_PARAM_KEY", flashMPBean);
        context.startActivity(intent);
    }
}
