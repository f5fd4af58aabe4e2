/*
 * Posts a signed JSON request for the Weex page and reports the result through a JSCallback. The
 * constructor builds one HttpTool whose validator accepts a response only when its result field is
 * 0000. fetch wraps the caller's body as data inside the fields from httpBaseParams, signs the
 * whole map with httpDataSign and sends it as JSON. HttpTool then routes the outcome to success,
 * httpSuccessButError or error, and each answers with an ok, status and data map.
 */
package com.bm.nfccitycard.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldatra.offline_qrcode_lib.util.EncryptTool;
import com.aldatra.weex.uitil.DateTimeUtils;
import com.aldatra.weex.uitil.HttpTool;
import com.aldatra.weex.uitil.LogUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class HebTicketStreamModule extends WXModule {



    private HttpTool httpTool;

    public HebTicketStreamModule(){
        System.out.println(" ---------- httptool init ----------");

        // Run on each response body: any result other than 0000, including a missing one, is
        // marked invalid, with resultdesc as the error text and result as the error code.
        this.httpTool = new HttpTool(new HttpTool.HttpValidInterface() {
            @Override
            public HttpTool.HttpValidResult valid(String responseJsonStr) {

                HttpTool.HttpValidResult httpValidResult = new HttpTool.HttpValidResult();

                JSONObject respJson = JSONObject.parseObject(responseJsonStr);
                String result = respJson.getString("result");

                if("0000".equals(result)){
                    httpValidResult.setValid(true);
                }else{
                    httpValidResult.setValid(false);
                    httpValidResult.setError(respJson.getString("resultdesc"));
                    httpValidResult.setErrorCode(result);
                }

                LogUtil.i(responseJsonStr);

                return httpValidResult;
            }
        });
    }

    private final String joininstid = "10000002";
    private final String mchntid = "100000000000001";

    //签名的 modulus exponent
    public static String modulus = "YOUR_SIGN_MODULUS";

    public static String exponent = "YOUR_SIGN_PRIVATE_EXPONENT";

    /**
     * A new map is built per call, so each request gets a fresh joininstssn made of the time
     * string plus a random 0 to 999. reqdate and reqtime split the first 14 characters of the time
     * string at index 8.
     */
    private Map<String, Object> httpBaseParams(){
        Map<String, Object> result = new HashMap<>();

        result.put("joininstid",this.joininstid);
        result.put("joininstssn",DateTimeUtils.getCurrentTime24SSS() + new Random().nextInt(1000));
        result.put("reqdate",DateTimeUtils.getCurrentTime24().substring(0, 8));
        result.put("reqtime",DateTimeUtils.getCurrentTime24().substring(8, 14));
        result.put("mchntid",this.mchntid);
        result.put("reqchanneltype","10");

        result.put("sign_type","RSA");

        return result;
    }

    /**
     * Signs the JSON text of the map as it stands, so it must run before sign is added. Returns
     * null if signing throws, and fetch then stores null under sign.
     */
    private String httpDataSign(Map<String, Object> param){
        try {

            String jsonStr = JSON.toJSONString(param);
            return EncryptTool.RSA.signWithPrivateKey(jsonStr,modulus,exponent);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @JSMethod
    public void fetch(String paramStr, final JSCallback callback) {

        JSONObject paramsJO = JSON.parseObject(paramStr);
        // 链接
        String url = paramsJO.getString("url");

        // body is a JSON string nested inside params; when it is absent, parseObject yields null
        // and data is sent as an empty map.
        Map<String, String> requestBody = JSON.parseObject(paramsJO.getString("body"),Map.class);

        Map<String, Object> param = this.httpBaseParams();

        Map<String, Object> data = new HashMap<>();

        if(requestBody != null)
            data.putAll(requestBody);

        param.put("data",data);

        // The signature covers the base fields plus data, serialized before sign exists; the
        // request text is serialized afterwards, so it carries those same fields plus sign.
        String dataSign = this.httpDataSign(param);
        param.put("sign",dataSign);

        String jsonParam = JSONObject.toJSONString(param);

        LogUtil.i(jsonParam);

        this.httpTool.post(url, jsonParam, new HttpTool.HttpResult() {
            @Override
            public void success(int httpCode, String body) {

                LogUtil.i(body);
                Map<String, Object> map = new HashMap<>();
                map.put("ok", true);
                map.put("status", 200);
                JSONObject result = JSONObject.parseObject(body);

                map.put("data", result);
                callback.invoke(map);

            }

            // Passes resultMsg to the page as data.responsedesc with status 500, the same shape as
            // the network-error case below.
            @Override
            public void httpSuccessButError(int code, String body, String errorCode, String resultMsg) {

                LogUtil.i(body);

                Map<String, Object> map = new HashMap<>();
                map.put("ok", false);
                map.put("status", 500);
                Map<String, Object> result = new HashMap<>();
                result.put("responsedesc", resultMsg);
                map.put("data", result);
                callback.invoke(map);

            }

            @Override
            public void error(int code, Exception e) {
                e.printStackTrace();

                Map<String, Object> map = new HashMap<>();
                map.put("ok", false);
                map.put("status", 500);
                Map<String, Object> result = new HashMap<>();
                result.put("responsedesc", "网络异常");
                map.put("data", result);
                callback.invoke(map);
            }
        });

    }

}
