/*
 * Home screen: a grid of nine features, where each tap opens the matching screen. Every feature
 * and the user-center button need a stored user ID; without one they show a dialog that leads to
 * LoginActivity. initData first checks the gesture lock and may launch CheckoutGestureLockActivity
 * over this screen. The Back key must be pressed twice within two seconds to exit the app.
 */
package com.bm.nfccitycard.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.bm.corelibs.AppManager;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.maincard.AccountsRechargeActivity;
import com.bm.nfccitycard.activity.maincard.CardBindingActivity;
import com.bm.nfccitycard.activity.maincard.CardRechargeActivity;
import com.bm.nfccitycard.activity.maincard.MyCardActivity;
import com.bm.nfccitycard.activity.maincard.NearShopsActivity;
import com.bm.nfccitycard.activity.maincard.ReadCardInfoActivity;
import com.bm.nfccitycard.activity.usercenter.MyNewsActivity;
import com.bm.nfccitycard.activity.usercenter.MyOrderActivity;
import com.bm.nfccitycard.activity.usercenter.MySettingActivity;
import com.bm.nfccitycard.activity.usercenter.UserCenterActivity;
import com.bm.nfccitycard.util.LockPatternUtils;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.CustomDialog;
import com.bm.nfccitycard.view.NavigationBar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * @类描述 首页界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	// 顶部标题
	private NavigationBar navBar;
	// 两秒内是否已按过一次返回键
	private boolean backPressed;
	// 网格视图
	private GridView gridView;
	// 首页icon
	private int[] iconIds = { R.drawable.kapian, R.drawable.duqu, R.drawable.chongzhi,
			R.drawable.zhanghu, R.drawable.dingdan, R.drawable.bangding, R.drawable.shanghu,
			R.drawable.news, R.drawable.set_up };
	// 首页字体
	private String[] labels = { "我的卡片", "卡片读取", "卡片充值", "账户充值",
			"我的订单", "卡片绑定", "附近商户", "我的消息", "设置" };

	/**
	 * Both conditions are needed: a stored pattern for the user's phone number, and the
	 * gesture-lock setting equal to the string "true".
	 */
	private void checkGestureLock() {
		if (!TextUtils.isEmpty(LockPatternUtils.getLockPattern(getApplicationContext(), PersonalHelper.getInstance(context).getUserPhone()))){//有手势密码
			if (PersonalHelper.getInstance(this).getUserGestureLock().equals("true")){//手势密码是开启的
				Intent intent=new Intent(this, CheckoutGestureLockActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * The first press sets the flag and shows a toast; a press while the flag is still set exits
	 * through AppManager. Every press posts a reset after 2000 ms. Presses at 0 s and 1.5 s exit
	 * the app. Presses at 0 s and 2.5 s only show the toast again, because the first reset fired
	 * at 2.0 s.
	 */
	private void handleBackPress() {
		if (!backPressed) {
			backPressed = true;
			Toast.makeText(this, "再次点击返回退出程序", Toast.LENGTH_SHORT).show();
		} else {
			AppManager.getInstance().exitApp();
		}
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				backPressed = false;
			}
		};
		handler.postDelayed(runnable, 2000);
	}

	private void showLoginDialog() {
		CustomDialog.AlertDialogBuilder alertDialog = new CustomDialog.AlertDialogBuilder(this);
		alertDialog.setTitle(R.string.prompt);
		alertDialog.setMessage("请先登录");
		// Confirm opens the login screen and then closes the dialog; Cancel passes no listener.
		alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(MainActivity.this,LoginActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		alertDialog.setNegativeButton(R.string.cancel, null);
		alertDialog.create().show();
	}

	@Override
	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		gridView = (GridView) findViewById(R.id.gv_homepage_fun);

		// Home is a root screen, so the back arrow is hidden and the user-center button is shown.
		navBar.hideBackButton();
		navBar.showUserCenterButton();
	}

	@Override
	public void initData() {
		checkGestureLock();
		// 封装数据源，键值对对应HashMap中的键值对
		ArrayList<HashMap<String, Object>> gridData = new ArrayList<>();

		// iconIds and labels are parallel arrays: index i gives grid cell i, and labels must be at
		// least as long as iconIds. The keys "mImage" and "mText" must match the from-array given
		// to the SimpleAdapter below.
		for (int i = 0; i < iconIds.length; i++) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("mImage", iconIds[i]);
			map.put("mText", labels[i]);
			gridData.add(map);
		}

		// 创建一个simpleAdapter对象
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, gridData,
				R.layout.item_gv_category, new String[] { "mImage", "mText" },
				new int[] { R.id.iv_homepage_category, R.id.tv_homepage_category });
		gridView.setAdapter(simpleAdapter);
	}

	@Override
	public void initListeners() {
		navBar.setUserCenterListener(this, this);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_main_usercenter:
				// A non-empty stored user ID is the only test for being logged in.
				if (!TextUtils.isEmpty(PersonalHelper.getInstance(this).getUserId())) {
					startActivity(new Intent(MainActivity.this, UserCenterActivity.class));
				} else {
					showLoginDialog();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViews();
		initData();
		initListeners();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// position is the grid index, which is also the index into iconIds and labels. For
		// example, position 3 is "账户充值" and opens AccountsRechargeActivity. Reordering the arrays
		// without reordering these cases sends taps to the wrong screen.
		if (!TextUtils.isEmpty(PersonalHelper.getInstance(this).getUserId())) {
			Intent intent = new Intent();
			switch (position) {
 				case 0:
					intent.setClass(this, MyCardActivity.class);
					startActivity(intent);
					break;
				case 1:
					intent.setClass(this, ReadCardInfoActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent.setClass(this, CardRechargeActivity.class);
					startActivity(intent);
					break;
				case 3:
					intent.setClass(this, AccountsRechargeActivity.class);
					startActivity(intent);
					break;
				case 4:
					intent.setClass(this, MyOrderActivity.class);
					startActivity(intent);
					break;
				case 5:
					intent.setClass(this, CardBindingActivity.class);
					startActivity(intent);
					break;
				case 6:
					intent.setClass(this, NearShopsActivity.class);
					startActivity(intent);
					break;
				case 7:
					intent.setClass(this, MyNewsActivity.class);
					startActivity(intent);
					break;
				case 8:
					intent.setClass(this, MySettingActivity.class);
					startActivity(intent);
					break;
				default:
					break;
			}
		} else {
			showLoginDialog();
		}
	}

	/**
	 * Returning true for Back consumes the key, so the default close never runs and
	 * handleBackPress decides. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackPress();
		} else {
			flag = super.onKeyUp(keyCode, event);
		}
		return flag;
	}
}
