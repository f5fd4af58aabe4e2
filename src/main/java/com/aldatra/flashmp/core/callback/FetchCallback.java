/*
 * Receives the fetched app list once; null means the fetch failed.
 */
package com.aldatra.flashmp.core.callback;

import com.aldatra.flashmp.core.bean.FlashMPBean;

import java.util.List;

/**
 * 轻应用列表回调：失败时为null
 */
public interface FetchCallback {
    void onResult(List<FlashMPBean> flashMPList);
}
