/*
 * Base screen that every activity here extends. Its onCreate registers the instance with
 * AppManager's stack, builds a shared loading dialog, Handler and Intent, records the screen size
 * and hides the soft keyboard. Its onDestroy takes the instance off that stack again. Opening a
 * screen slides it in right to left, and finish slides left to right, so subclasses get the same
 * transitions. Subclasses must call super.onCreate before they use context or loadingDialog,
 * because both are set there.
 */
package com.bm.nfccitycard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bm.corelibs.AppManager;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.view.LoadingDialog;

/**
 * Base Activity，为所有Activity提供基础功能框架
 */
public abstract class BaseActivity extends FragmentActivity {

	/** Context，表示当前Activity */
	protected Context context;
	/**
	 * Shared wait dialog that subclasses show around requests and dismiss in their callbacks; it
	 * is created in onCreate, so it is null before then.
	 */
	protected LoadingDialog loadingDialog;
	/** Intent，用于Activity之间数据传递 */
	public Intent intent;

	protected Handler handler;
	protected int screenHeight;
	protected int screenWidth;

	/** 读取屏幕宽高 */
	private void readScreenMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		// Sizes are in pixels and are read once, during onCreate, so they are not refreshed
		// afterwards.
		dm = getResources().getDisplayMetrics();
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		Log.v("屏幕宽高", "宽度" + screenWidth + "高度" + screenHeight);
	}

	/** Hooks that screens fill in and call from their own onCreate. */
	protected void findViews() {
	}

	protected void initData() {
	}

	protected void initListeners() {
	}

	protected void bindListeners() {
	}

	protected void bindViews() {
	}

	protected void initNfcAndDialogs() {
	}

	/**
	 * 获取去除首尾空格的text
	 */
	protected String getTrimmedText(TextView tv) {
		return tv.getText().toString().trim();
	}

	/**
	 * 显示Toast提示
	 * 
	 * @param text
	 *            提示内容
	 */
	public void showToast(String text) {
		ToastUtil.show(text);
	}

	public void finish() {
		super.finish();
		// The transition is applied after super.finish so the closing screen uses the
		// left-to-right animation instead of the default one.
		overridePendingTransition(R.anim.in_left_right, R.anim.out_left_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 把actvity放到application栈中管理
		AppManager.getInstance().addActivity(this);
		// 初始化加载等待提示dialog
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setTitle("加载数据中");
		handler = new Handler();
		intent = new Intent();

		readScreenMetrics();

		this.context = this;
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 把activity移除application栈
		AppManager.getInstance().removeActivity(this);
	}

	/**
	 * Takes a View so it matches a click-handler signature; it only closes the screen.
	 */
	public void onfinishActivity(View view) {
		finish();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Starts go through here or through startActivityForResult, which gives every new screen
		// the right-to-left entrance.
		overridePendingTransition(R.anim.in_right_left, R.anim.out_right_left);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.in_right_left, R.anim.out_right_left);
	}
	
	
}
