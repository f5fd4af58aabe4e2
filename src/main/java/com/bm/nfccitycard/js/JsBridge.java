package com.bm.nfccitycard.js;

import android.app.Activity;

/**
 * 支付页面的 JS 接口（名称 "android"），持有打开页面的 Activity。
 */
public class JsBridge {

	private final Activity activity;

	public JsBridge(Activity activity) {
		this.activity = activity;
	}
}
