/*
 * Weex module that runs the CloudWalk SDK's detection screen for a page and answers with a single
 * string: the Base64 of the captured image, "fail" or "cancel". start first asks for camera and
 * storage permission. Once both are granted, it reads its JSON parameters, initializes the SDK
 * with the auth code, configures a Builder and launches either the guide screen or the detection
 * screen directly. The SDK's callbacks answer through the static globalCallback after start has
 * returned, so only the page from the latest start call receives the result.
 */
package com.bm.nfccitycard.modules;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.cloudwalk.CloudwalkSDK;
import cn.cloudwalk.libproject.Builder;
import cn.cloudwalk.libproject.LiveActivity;
import cn.cloudwalk.libproject.LiveStartActivity;
import cn.cloudwalk.libproject.callback.FrontDetectCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.List;

public class CWFaceModule extends WXModule {
    /**
     * Set at the start of each start call and read later by the SDK callbacks and getFaceInfo; a
     * second start call replaces the page that will be answered.
     */
    public static JSCallback globalCallback;
    private String publicFilePath = "";

    @JSMethod
    public void start(final String params, final JSCallback callback) {
        globalCallback = callback;
        //动态权限申请
        XXPermissions.with((Activity) mWXSDKInstance.getContext())
                .permission("android.permission.CAMERA"
                ,"android.permission.WRITE_EXTERNAL_STORAGE")
                .request(new OnPermission() {

                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        // isAll is true only when every requested permission was granted; a
                        // partial grant answers "fail" below.
                        if(isAll){
                            Context context = mWXSDKInstance.getContext();

                            JSONObject paramObj = JSON.parseObject(params);
                            // The same authCode value serves as the key for cwInit and as the
                            // builder's licence.
                            String APP_KEY = paramObj.getString("authCode");
                            String showGuide = paramObj.getString("showGuide");
                            String showResult = paramObj.getString("showResult");
                            // A missing or empty showGuide or showResult becomes "N"; only the
                            // exact value "Y" later turns the guide screen or result page on.
                            showGuide = TextUtils.isEmpty(showGuide)?"N":showGuide;
                            showResult = TextUtils.isEmpty(showResult)?"N":showResult;
                            String lives = paramObj.getString("actions");
                            ArrayList<Integer> actionLists = new ArrayList<Integer>();
                            if(!TextUtils.isEmpty(lives)){
                                // Each comma-separated number from 1 to 4 maps to an SDK action
                                // code, and any other token leaves action at -1, which the second
                                // switch ignores. For example, "1,3,9" yields [1005, 1000], and an
                                // empty or missing actions string yields an empty list.
                                for(String tmp : lives.split(",")){
                                    int action = -1;
                                    // 动作编号转换为活体动作码
                                    switch (tmp){
                                        case "1":  action = 1005;break;
                                        case "2":  action = 1004;break;
                                        case "3":  action = 1000;break;
                                        case "4":  action = 1001;break;
                                    }
                                    switch (action){
                                        case 1005: actionLists.add(1005);break;
                                        case 1004: actionLists.add(1004);break;
                                        case 1000: actionLists.add(1000);break;
                                        case 1001: actionLists.add(1001);break;
                                    }
                                }
                            }
                            // The init result is only printed; configuration and launch go ahead
                            // whatever it is.
                            int cwInitResult = new CloudwalkSDK().cwInit(mWXSDKInstance.getContext(), APP_KEY);//SDK初始化
                            System.out.println("SDK初始化结果 >>> "+cwInitResult);
                            final Builder builder = new Builder();
                            Builder liveBuilder = builder
                                    .setLicence(APP_KEY)
                                    .setFrontDetectCallback(new FrontDetectCallback() {
                                        @Override
                                        public void onLivenessSuccess( byte[] bytes, String faceId, byte[] videoBytes,
                                                                      String videoId, byte[] permit) {
                                            Log.e("---onLivenessSuccess","startLiveFront--onLivenessSuccess");
                                            // Success needs both results: each byte array must be
                                            // non-null and each id non-null and non-empty.
                                            // Otherwise the result page is given 6 and the page
                                            // gets "fail".
                                            if(!(bytes==null || faceId==null || faceId.equals(""))&&!(videoBytes==null || videoId==null || videoId.equals(""))){
                                                // This path passes 5 to setFaceResult, and the
                                                // failure paths pass 6.
                                                builder.setFaceResult(context, 5, 0.0, "","");//结果页跳转
                                                getFaceInfo(bytes, faceId, videoBytes, videoId, permit, "有动作前端防Hack检测");
                                            }else{
                                                builder.setFaceResult(context, 6, 0.0, "","");//结果页跳转
                                                globalCallback.invoke("fail");
                                            }
                                        }

                                        @Override
                                        public void onLivenessFail(int excuteTime) {
                                            // The int is only logged; the page receives just
                                            // "fail".
                                            Log.e("---onLivenessFail","startLiveFront--onLivenessFail: errorCode: " + excuteTime);
                                            builder.setFaceResult(context, 6, 0.0, "","");//结果页跳转
                                            globalCallback.invoke("fail");
                                        }

                                        @Override
                                        public void onLivenessCancel() {
                                            // Cancelling answers "cancel" without calling
                                            // setFaceResult.
                                            globalCallback.invoke("cancel");
                                        }
                                    }).isFrontHack(true).isServerLive(false)
                                    .setPlaySound(true)
                                    .setResultPage(showResult.equals("Y")?true:false)
                                    .setPublicFilePath(publicFilePath)
                                    .setLives(actionLists, actionLists.size(), true)
                                    .setAllowMask(true);
                            // A showGuide of "Y" opens LiveStartActivity first; any other value
                            // goes straight to LiveActivity.
                            if(showGuide.equals("Y")){
                                liveBuilder.startActivity((Activity) mWXSDKInstance.getContext(), LiveStartActivity.class);
                            }else{
                                liveBuilder.startActivity((Activity) mWXSDKInstance.getContext(), LiveActivity.class);
                            }

                        }else{
                            // Permission failures answer the local callback, which is the object
                            // globalCallback was just set to.
                            callback.invoke("fail");
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        callback.invoke("fail");
                    }
                });

    }


    /**
     * Only the first argument is used: its bytes are Base64-encoded without line breaks and sent
     * as the success answer. The ids, the video bytes, the extra data and the type label are
     * ignored.
     */
    private void getFaceInfo(byte[] friendsImage, String friendsImageid, byte[] dynamicImage,
                             String livingIndetify, final byte[] extra, String type) {
        String imageBase64 = Base64.encodeToString(friendsImage, Base64.NO_WRAP);
        globalCallback.invoke(imageBase64);
    }
}
