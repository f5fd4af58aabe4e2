/*
 * Receives the ICBC payment SDK's result intents and hands them to an API object made by
 * ICBCPAPIFactory. It turns the outcome into one of two strings for the script callback that
 * ThirdPayModule keeps in its static globalCallback: a transaction code of "1" reports 支付成功, while
 * any other code or an SDK error reports 支付失败. The activity then finishes, so onDestroy releases
 * the API through the same factory.
 */
package com.bm.nfccitycard.icbcPay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bm.nfccitycard.modules.ThirdPayModule;
import com.icbc.icbcfactory.ICBCPAPIFactory;
import com.icbc.paysdk.ICBCAPI;
import com.icbc.paysdk.IPayEventHandler;
import com.icbc.paysdk.model.PayResp;
import com.icbc.paysdk.model.ReqErr;

/**
 * The ICBC SDK returns to this Activity. It passes each incoming intent to the API and closes
 * itself once a response or an error arrives.
 */
public class PayResultHandler extends Activity implements IPayEventHandler {

	ICBCAPI api;
	ICBCPAPIFactory factory;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 创建工行工厂对象
		Log.e("paySDK", "new ICBCPAPIFactory() ------ ");
		// The factory must exist before the API, and it is kept in a field because onDestroy
		// releases the API through it.
		factory = new ICBCPAPIFactory();
		// 创建工行API接口
		api = factory.createICBCAPI(this);
		Log.e("paySDK", "createICBCAPI()  ------  ");
		// 处理回调，这里调用api.handleIntent，将intent和一个IPayEventHandler传入
		api.handleIntent(getIntent(), this);
	}

	// 处理工行返回的消息
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 当onNewInent被调用时要setIntent(intent)
		setIntent(intent);
		// Reuses the API made in onCreate; the setIntent call above makes later getIntent calls
		// return this intent instead of the first one.
		api.handleIntent(intent, this);
	}

	// 收到错误
	@Override
	public void onErr(ReqErr code) {
		Log.e("paySDK", "onErr() ...... ");
		// With no page waiting, the outcome is dropped, but the activity still finishes.
		if (ThirdPayModule.globalCallback != null) {
			ThirdPayModule.globalCallback.invoke("支付失败");
		}
		finish();
	}

	@Override
	// 收到响应
	public void onResp(PayResp resp) {
		Log.e("paySDK", "onResp() ...... ");
		String tranCode = resp.getTranCode();
		Log.e("工行返回数据qq：",  "交易码："+tranCode+"\n"+"交易信息"+resp.getTranMsg()+"\n"+"订单号"+resp.getOrderNo());
		// TextUtils.equals is null-safe, so a missing transaction code takes the failure branch.
		if (TextUtils.equals("1", tranCode)) {
			if (ThirdPayModule.globalCallback != null) {
				ThirdPayModule.globalCallback.invoke("支付成功");
			}
		} else {
			if (ThirdPayModule.globalCallback != null) {
				ThirdPayModule.globalCallback.invoke("支付失败");
			}
		}
		
		finish();
	}

	@Override
	protected void onDestroy() {
		factory.releaseICBCAPI(this);
		super.onDestroy();
	}
}
