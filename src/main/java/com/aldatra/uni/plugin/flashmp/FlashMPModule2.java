/*
 * Uses the same fetch-then-load flow as FlashMPModule, but keeps only the most recently fetched
 * list, so loadFlashMP indexes whatever the last completed fetch delivered, whatever its tag.
 * fetchFlashMPList stores the SDK's list and passes it to JS as JSON. loadFlashMP sets the params
 * string on the chosen entry and opens it in FlashMPDefaultWebActivity. As a DestroyableModule it
 * must provide destroy, which does no cleanup.
 */
package com.aldatra.uni.plugin.flashmp;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldatra.flashmp.core.FlashMPSDK;
import com.aldatra.flashmp.core.bean.FlashMPBean;
import com.aldatra.flashmp.core.callback.FetchCallback;
import com.aldatra.flashmp.core.views.FlashMPDefaultWebActivity;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.List;

public class FlashMPModule2 extends WXSDKEngine.DestroyableModule {

    /**
     * Null until the first fetch result arrives; each later result overwrites it.
     */
    List<FlashMPBean> mpBeanList;

    @JSMethod
    public void fetchFlashMPList(JSONObject options, final JSCallback jsCallback)
    {
        try {
            Log.i("[ LanvaVikFlashMP ]", "options = " + options.toString());
            FlashMPSDK sdk = FlashMPSDK.getInstance(mWXSDKInstance.getContext());
            String joinInstId = options.getString("joinInstId");
            String appId = options.getString("appId");
            String memberNo = options.getString("memberNo");
            String page = options.getString("page");
            String pageSize = options.getString("pageSize");
            String tag = options.getString("tag");
            Log.i("[ LanvaVikFlashMP ]", "fetchFlashMPList 0... " + joinInstId + "," + appId + "," + memberNo + "," + page + "," + pageSize);
            sdk.fetchFlashMPList(joinInstId, appId, memberNo, page, pageSize, tag, new FetchCallback() {

                @Override
                public void onResult(List<FlashMPBean> mpBeanList) {
                    // The field is qualified with FlashMPModule2.this because the callback
                    // parameter has the same name and would otherwise shadow it.
                    FlashMPModule2.this.mpBeanList = mpBeanList;
                    jsCallback.invoke(JSON.toJSONString(mpBeanList));
                }
            });
        } catch (Exception e) {
            // Only exceptions raised while reading options or starting the request are caught
            // here; failures inside the later callback are not.
            Log.e("[ LanvaVikFlashMP ]", "fetchFlashMPList ... 错误", e);
            e.printStackTrace();
        }


    }


    @JSMethod
    public void loadFlashMP(JSONObject options, JSCallback callback) {
        try {
            int idx = options.getInteger("idx");
            String params = options.getString("params");
            // Before any fetch completes mpBeanList is null, and a missing or out-of-range idx
            // throws; the catch only prints the trace, and callback is never invoked.
            FlashMPBean mp = mpBeanList.get(idx);
            mp.setGetParam(params);
            FlashMPSDK sdk = FlashMPSDK.getInstance(mWXSDKInstance.getContext());
            sdk.loadFlashMP(mp, FlashMPDefaultWebActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Nothing is released here, so the stored list stays referenced for as long as the module
     * object does.
     */
    @Override
    public void destroy() {

    }
}
