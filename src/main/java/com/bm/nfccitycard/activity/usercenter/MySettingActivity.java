/*
 * Settings screen for the gesture lock, app info and sign-out. The gesture switch is stored in
 * PersonalHelper as the string "true" or "false". initData reads that value to set the checkbox,
 * the icon and whether the edit-gesture row is enabled, and the checkbox listener writes it back
 * on every change. The other rows open further screens or confirmation dialogs. Signing out clears
 * the stored user data and returns to LoginActivity.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bm.corelibs.AppManager;
import com.bm.corelibs.util.SharedPreferencesUtil;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.LoginActivity;
import com.bm.nfccitycard.activity.WebActivity;
import com.bm.nfccitycard.util.LockPatternUtils;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.CustomDialog;
import com.bm.nfccitycard.view.NavigationBar;

public class MySettingActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout updateGestureLayout, clearCacheLayout;
	private Button logoutButton;
	private CheckBox gestureCheckBox;
	private SharedPreferencesUtil prefs;
	private NavigationBar navBar;
    private LinearLayout updateVersionLayout;
    private ImageView gestureImage;
	private LinearLayout safeEquipmentLayout;

	@Override
	public void findViews() {
		navBar = (NavigationBar) findViewById(R.id.navbar);
		updateGestureLayout = (LinearLayout) findViewById(R.id.ll_setting_updategesture);
		clearCacheLayout = (LinearLayout) findViewById(R.id.ll_setting_clearcache);
		logoutButton = (Button) findViewById(R.id.btn_setting_loginout);
		gestureCheckBox = (CheckBox) findViewById(R.id.cb_setting_gesturepwd);
		gestureImage = (ImageView) findViewById(R.id.iv_setting_updategesture);
		updateVersionLayout = (LinearLayout) findViewById(R.id.ll_setting_updateversion);

		safeEquipmentLayout= (LinearLayout) findViewById(R.id.ll_setting_safequipment);
	}

	@Override
	public void initData() {
		// Preferences file holding the "logined" flag, which logout removes.
		prefs = new SharedPreferencesUtil(context, "NfCCitycard");
		navBar.setTitle("设置");
		// Only the exact string "true" shows the lock as on; "false" and any other value give the
		// same off state.
		if (PersonalHelper.getInstance(this).getUserGestureLock().equals("true")) {
			gestureImage.setBackgroundResource(R.drawable.change_on);
			updateGestureLayout.setEnabled(true);
			gestureCheckBox.setChecked(true);
		} else if (PersonalHelper.getInstance(this).getUserGestureLock().equals("false")) {
			gestureImage.setBackgroundResource(R.drawable.change_off);
			updateGestureLayout.setEnabled(false);
			gestureCheckBox.setChecked(false);
		} else {
			gestureImage.setBackgroundResource(R.drawable.change_off);
			updateGestureLayout.setEnabled(false);
			gestureCheckBox.setChecked(false);
		}
	}

	@Override
	public void initListeners() {

		// A disabled edit-gesture row gets no clicks, so that option responds only while the lock
		// is on.
		updateGestureLayout.setOnClickListener(this);
		clearCacheLayout.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
        updateVersionLayout.setOnClickListener(this);
		safeEquipmentLayout.setOnClickListener(this);

		// The listener is attached after initData has set the checkbox, so that initial setChecked
		// call does not fire it or write the value back.
		gestureCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					gestureImage.setBackgroundResource(R.drawable.change_on);
					updateGestureLayout.setEnabled(true);
					// Stored as a string, to match the comparison in initData.
					PersonalHelper.getInstance(MySettingActivity.this).setUserGestureLock("true");
				} else {
					gestureImage.setBackgroundResource(R.drawable.change_off);
					updateGestureLayout.setEnabled(false);
					PersonalHelper.getInstance(MySettingActivity.this).setUserGestureLock("false");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// LockPatternUtils looks up the stored pattern by the user's phone number, so each account
		// has its own pattern.
		case R.id.ll_setting_updategesture:
			// An existing pattern must be confirmed first; otherwise a new one is set.
			if (!TextUtils.isEmpty(LockPatternUtils.getLockPattern(this,
					PersonalHelper.getInstance(context).getUserPhone()))) {
				Intent intent = new Intent(this, ConfirmGestureLockActivity.class);
				startActivity(intent);
			} else {
				Intent intent2 = new Intent(this, SetGestureLockActivity.class);
				startActivity(intent2);
			}

			break;
		case R.id.ll_setting_safequipment:
			startActivity(new Intent(this,SafetyEquipmentActivity.class));
			break;
		case R.id.ll_setting_clearcache:
			// This row opens WebActivity with the "about us" title and an empty html extra.
			Intent intent = new Intent(context, WebActivity.class);
			intent.putExtra("title", "关于我们");
			intent.putExtra("html", "");
			startActivity(intent);
			break;
		case R.id.ll_setting_updateversion:
                        CustomDialog.AlertDialogBuilder builder2 = new CustomDialog.AlertDialogBuilder(this);
                        builder2.setTitle(R.string.prompt);
                        builder2.setMessage("确定要进行更新?");
                        // Confirming only shows an in-progress toast and closes the dialog.
                        builder2.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ToastUtil.show("更新进行中...");
                                dialog.dismiss();
                            }
                        });

                        builder2.setNegativeButton(R.string.cancel, null);
                        builder2.create().show();
                    break;

		case R.id.btn_setting_loginout:
			CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
			builder.setTitle("提示");
			builder.setMessage("是否确认退出登录?");
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Finishes the other activities through AppManager, then clears the user's
					// stored data and the "logined" flag before opening LoginActivity.
					AppManager.getInstance().finishAllActivities();

					PersonalHelper.getInstance(MySettingActivity.this).clearAll();
					prefs.remove("logined");
					Intent intent = new Intent(MySettingActivity.this, LoginActivity.class);
					startActivity(intent);
					ToastUtil.show("注销成功");
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();

			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Views must be found before initData fills them. Listeners are attached last so the
		// initial checkbox state is not written back.
		findViews();
		initData();
		initListeners();
	}

}
