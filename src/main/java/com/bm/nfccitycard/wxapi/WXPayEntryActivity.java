/*
 * Empty subclass; all WeChat Pay reply handling comes from AbsWXPayCallbackActivity.
 */
package com.bm.nfccitycard.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
