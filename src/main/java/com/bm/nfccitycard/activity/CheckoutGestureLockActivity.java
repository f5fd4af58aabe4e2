/*
 * Unlock screen that checks a drawn gesture against the pattern stored for the current user's
 * phone number. A correct draw closes the screen, and each wrong draw shows a red, shaking error
 * count. The fifth wrong draw, or a press of the relogin button, clears the login flag, the stored
 * pattern and the user's data, finishes every tracked activity and opens LoginActivity. Back does
 * nothing, both in the navigation bar and on the hardware key.
 */
package com.bm.nfccitycard.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.corelibs.AppManager;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.util.LockPatternUtils;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.GestureLockView;
import com.bm.nfccitycard.view.NavigationBar;

/**
 * 手势验证
 * 
 */
public class CheckoutGestureLockActivity extends BaseActivity implements OnClickListener{

	// 手势密码视图锁
	private GestureLockView gestureLockView;
	// 最大允许错误次数
	private int maxErrorCount = 5;
	// 错误计数器
	private int errorCount;
	// 消息显示
	private TextView messageText;
	 // 抖动动画
    private Animation shakeAnimation;
	private int from;
	private NavigationBar navigationBar;
	private TextView nameText;
	private Button reloginButton;
	
	public void initGestureLock() {
		from = getIntent().getIntExtra("from", -1);
		gestureLockView = (GestureLockView) findViewById(R.id.gestureLockView);
		messageText = (TextView) findViewById(R.id.textview);
		// Moves the text 20 px either way horizontally, 50 ms per pass, repeated twice in reverse,
		// which gives three passes in about 150 ms.
		shakeAnimation = new TranslateAnimation(-20,20,0,0);
        shakeAnimation.setDuration(50);
        shakeAnimation.setRepeatCount(2);
        shakeAnimation.setRepeatMode(Animation.REVERSE);
		String key = LockPatternUtils.getLockPattern(this,PersonalHelper.getInstance(context).getUserPhone());
		// With no stored pattern there is nothing to check, so the screen closes straight away.
		if (TextUtils.isEmpty(key)) {
			finish();
		} else
			gestureLockView.setKey(key);

		// 返回按钮不做处理
		navigationBar.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		gestureLockView
				.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {

					// 结束绘制监听
					@Override
					public void onGestureFinish(boolean success, String gesturePassword) {

						// 密码绘制正确
						if (success) {
							messageText.setTextColor(Color.parseColor("#FFFFFF"));
							messageText.setVisibility(View.VISIBLE);
							messageText.setText("密码正确");
							messageText.startAnimation(shakeAnimation);
							finish();
						}
						// 密码绘制错误
						else {
							errorCount++;
							// 超过最大次数，重新登录
							if (errorCount >= maxErrorCount) {
							
								Toast.makeText(getApplicationContext(),
										"错误次数超过" + maxErrorCount + "次，请重新登录",
										Toast.LENGTH_SHORT).show();
		 						LockPatternUtils.setLogin(getApplicationContext(), false);
		 						LockPatternUtils.saveLockPattern(getApplicationContext(), PersonalHelper.getInstance(context).getUserPhone(), "");
 		 						// AppManager holds the activities that BaseActivity registered, so
 		 						// this closes the whole stack before the login screen starts.
 		 						AppManager.getInstance().finishAllActivity();
	 		 					PersonalHelper.getInstance(context).clearAll();
	 		 					Intent intent = new Intent(context,LoginActivity.class);
	 		 					startActivity(intent);
								finish();
							}
							messageText.setTextColor(Color.parseColor("#FF2525"));
							messageText.setVisibility(View.VISIBLE);
							messageText.setText("绘制错误" + errorCount + "次");
							messageText.startAnimation(shakeAnimation);
						}
					}
				});
	}

	public void initViews(){
		reloginButton = (Button) findViewById(R.id.btn_check_relogin);
		nameText =(TextView) findViewById(R.id.tv_check_name);
		navigationBar = (NavigationBar)findViewById(R.id.navbar);
		navigationBar.setTitle("手势密码验证");
		nameText.setText(PersonalHelper.getInstance(context).getUserNickName());
	};

	public void bindListeners() {
		reloginButton.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_check_relogin:
			LockPatternUtils.setLogin(getApplicationContext(), false);
			LockPatternUtils.saveLockPattern(getApplicationContext(), PersonalHelper.getInstance(context).getUserPhone(), "");
			AppManager.getInstance().finishAllActivity();
			PersonalHelper.getInstance(context).clearAll();
			startActivity(new Intent(context,LoginActivity.class));
			finish();
			break;

		default:
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout_gesturelock);
		initViews();
		// initViews must run first, because initGestureLock sets a listener on the navigationBar
		// that initViews finds.
		initGestureLock();
		bindListeners();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Returning false without calling super skips the default back handling, which would
			// call onBackPressed and close the screen.
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}
}
