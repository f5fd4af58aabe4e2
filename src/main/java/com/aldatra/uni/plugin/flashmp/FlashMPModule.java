/*
 * A Weex module that exposes two JS methods over lists of FlashMPBean entries from FlashMPSDK.
 * fetchFlashMPList requests a page of entries for a tag, keeps the returned list in a map keyed by
 * that tag, and passes it to JS as a JSON string. loadFlashMP later picks one entry by tag and
 * index, attaches the params string and opens it in FlashMPDefaultWebActivity. It therefore works
 * only after a fetch with the same tag has delivered its result.
 */
package com.aldatra.uni.plugin.flashmp;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldatra.flashmp.core.FlashMPSDK;
import com.aldatra.flashmp.core.bean.FlashMPBean;
import com.aldatra.flashmp.core.callback.FetchCallback;
import com.aldatra.flashmp.core.views.FlashMPDefaultWebActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlashMPModule extends WXModule {

    /**
     * Holds the latest list for each tag; a second fetch with the same tag replaces the earlier
     * list, and a null tag is kept as its own key.
     */
    Map<String, List<FlashMPBean>> mpBeanListMap = new HashMap<>();

    @JSMethod
    public void fetchFlashMPList(JSONObject options, final JSCallback callback)
    {
        Log.i("[ LanvaVikFlashMP ]", "options = " + options.toString());
        FlashMPSDK sdk = FlashMPSDK.getInstance(mWXSDKInstance.getContext());
        String joinInstId = options.getString("joinInstId");
        String appId = options.getString("appId");
        String memberNo = options.getString("memberNo");
        String page = options.getString("page");
        String pageSize = options.getString("pageSize");
        String tag = options.getString("tag");
        Log.i("[ LanvaVikFlashMP ]", "fetchFlashMPList 0... " + joinInstId + "," + appId + "," + memberNo + "," + page + "," + pageSize);
        sdk.fetchFlashMPList(joinInstId, appId, memberNo, page, pageSize, tag, new FetchCallback(){

            @Override
            public void onResult(List<FlashMPBean> mpBeanList) {
                // The list is stored before the JS callback fires, so a loadFlashMP started from
                // that callback already finds it.
                mpBeanListMap.put(tag, mpBeanList);
                callback.invoke(JSON.toJSONString(mpBeanList));
            }
        });
    }

    @JSMethod
    public void loadFlashMP(JSONObject options, JSCallback callback) {
        try {
            String tag = options.getString("tag");
            int idx = options.getInteger("idx");
            String params = options.getString("params");
            // An unknown tag gives null from the map, and a missing or out-of-range idx throws;
            // all of these land in the catch, which only prints the trace, and callback is never
            // invoked.
            FlashMPBean mp = mpBeanListMap.get(tag).get(idx);
            mp.setGetParam(params);
            System.out.println("url ===> " + mp.getUrl());
            FlashMPSDK sdk = FlashMPSDK.getInstance(mWXSDKInstance.getContext());
            sdk.loadFlashMP(mp, FlashMPDefaultWebActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
