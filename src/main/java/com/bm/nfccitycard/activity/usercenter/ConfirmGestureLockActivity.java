/*
 * Asks the user to redraw their saved unlock pattern before they may set a new one.
 * GestureLockView reports each finished drawing to the listener set in initListeners. A drawing
 * the view accepts is compared with the pattern that LockPatternUtils stores under the phone
 * number from PersonalHelper. A match opens SetGestureLockActivity and closes this screen, while
 * each mismatch raises failCount, and the fifth mismatch clears the stored pattern, marks the user
 * logged out, closes the activities through AppManager, clears PersonalHelper and opens
 * LoginActivity. failCount lives only in this instance, so it starts again at zero whenever the
 * screen is reopened.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.TextView;

import com.bm.corelibs.AppManager;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.adapter.GestureAdapter;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.LoginActivity;
import com.bm.nfccitycard.util.LockPatternUtils;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.GestureLockView;
import com.bm.nfccitycard.view.NavigationBar;

public class ConfirmGestureLockActivity extends BaseActivity {

	// 手势绘制控件
	private GestureLockView gestureLockView;
	// 当前状态/提示语
	private TextView statusText;
	// 提示语
	private TextView hintText;
	// 顶部导航栏
	private NavigationBar navBar;

	private GridView gridView;

	private GestureAdapter patternAdapter;

	private TranslateAnimation shakeAnimation;

	/**
	 * Passed to the view as its limit and reused in the retry hint, so the rule and the message
	 * stay in step.
	 */
	private int minPoints = 4;// 最少连接的点数

	/**
	 * Raised only for drawings the view accepted that do not match the stored pattern; drawings
	 * that are too short are not counted.
	 */
	private int failCount = 0;// 验证失败次数

	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		gridView = (GridView) findViewById(R.id.gv_lock);
		gestureLockView = (GestureLockView) findViewById(R.id.gestureLockView);
		statusText = (TextView) findViewById(R.id.tv_ges_status);
		hintText = (TextView) findViewById(R.id.tv_ges_hint);
	}

	public void initData() {
		navBar.setTitle("确认手势密码");
		statusText.setText("绘制原解锁图案");
		patternAdapter = new GestureAdapter(this);
		gridView.setAdapter(patternAdapter);
		gestureLockView.setLimitNum(minPoints);
	}

	public void initListeners() {

		// 初始化一个移动动画
		shakeAnimation = new TranslateAnimation(-20, 20, 0, 0);
		// The hint moves from 20 px left to 20 px right in 50 ms, and with two repeats in REVERSE
		// mode it makes three passes, about 150 ms of shaking.
		shakeAnimation.setDuration(50);
		shakeAnimation.setRepeatCount(2);
		shakeAnimation.setRepeatMode(Animation.REVERSE);
		
		gestureLockView
				.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {
					@Override
					public void onGestureFinish(boolean success, String pwd) {
						if (success) {
							// The drawn pattern is shown in the grid before it is compared with
							// the stored one.
							patternAdapter.setPattern(pwd);
							hintText.setTextColor(getResources().getColor(
									R.color.main_text));
							hintText.setText("验证成功");
							
							//验证密码是否匹配
							if(pwd.equals(LockPatternUtils.getLockPattern(
									getApplicationContext(),PersonalHelper.getInstance(context).getUserPhone()))){
								Intent intent = new Intent(ConfirmGestureLockActivity.this,SetGestureLockActivity.class);
								startActivity(intent);
								ToastUtil.show("验证成功");
								finish();
							}else{
								failCount++;
								hintText.setText("当前手势密码与原手势密码不相符");
								// The reset runs when the count reaches exactly five.
								if(failCount == 5){
									showToast("手势密码验证失败,请重新登陆");
									// The stored pattern is overwritten while the phone number can
									// still be read, because clearAll below empties
									// PersonalHelper.
									LockPatternUtils.saveLockPattern(getApplicationContext(),PersonalHelper.getInstance(context).getUserPhone(), "");
									LockPatternUtils.setLogin(getApplicationContext(), false);
									AppManager.getInstance().finishAllActivity();
									PersonalHelper.getInstance(context).clearAll();
									Intent intent = new Intent(context,LoginActivity.class);
									startActivity(intent);
								}
							}
							// Runs after both the match and the mismatch branch, so every accepted
							// drawing ends with the shake and the red colour.
							hintText.startAnimation(shakeAnimation);
							hintText.setTextColor(getResources().getColor(
									R.color.general_red));
						} else {
							// A rejected drawing shorter than minPoints gets the retry hint, while
							// other rejections keep the current text and only shake.
							if(pwd.length() < minPoints){
								hintText.setText("至少连接" + minPoints + "个点，请重试");
							}
							hintText.setVisibility(View.VISIBLE);
							hintText.startAnimation(shakeAnimation);
							hintText.setTextColor(getResources().getColor(
									R.color.general_red));
						}
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_gesturelock);
		findViews();
		initData();
		initListeners();
	}

}
