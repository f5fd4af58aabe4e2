/*
 * Home screen of the card app: a grid of tiles opens the card, account, recharge, help and
 * card-reading screens, and on launch it checks the gesture lock and asks the server for the
 * current app version. onCreate runs initNfc, findViews, initGrid, setListeners and
 * checkAppVersion in that order, because the grid adapter reads nfcState and the version check
 * uses the requester that initGrid creates. A tile click fills the shared targetActivity and
 * operateCode fields, and the chosen screen then goes through one login check before it starts.
 * Back is handled on key up as a two-press exit, and a failed version check loops through a dialog
 * that offers a retry or quit.
 */
package com.bm.nfccitycard.activity1;

import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.listener.ResponseListener;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.adapter.HomeGridAdapter;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.CheckoutGestureLockActivity;
import com.bm.nfccitycard.activity1.card.CardDealActivity;
import com.bm.nfccitycard.activity1.card.MyCardActivity;
import com.bm.nfccitycard.activity1.card.CardRechargeActivity;
import com.bm.nfccitycard.activity1.card.NoCardRechargeActivity;
import com.bm.nfccitycard.activity1.card.ReadCardActivity;
import com.bm.nfccitycard.activity1.personalcentre.OrderListActivity;
import com.bm.nfccitycard.activity1.personalcentre.PersonalCentreActivity;
import com.bm.nfccitycard.activity1.personalcentre.PersonalInfoActivity;
import com.bm.nfccitycard.config.AppConfig;
import com.bm.nfccitycard.bean.Appversionbean;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.util.AppDownLoadUtil;
import com.bm.nfccitycard.util.CommonUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.LockPatternUtils;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.util.ShowMessageUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.ConfirmDialog;
import com.bm.nfccitycard.view.CustomDialog;

import java.util.HashMap;

import org.json.JSONException;

public class HomePagerActivity extends BaseActivity
{
	/**
	 * The first back press sets this, and a reset clears it 2 seconds later; a second press while
	 * it is set exits the app.
	 */
	private boolean		exitPressed;	//是否双击退出
	private TextView		titleView	= null;
	private ImageView		personalIcon = null;
	private GridView		gridView		= null;
	private HomeGridAdapter	homeAdapter	= null;
	private ServerRequester	requester	= null;
	/**
	 * One drawable per grid tile, in the same order as the positions handled in setListeners; the
	 * adapter receives this array as it is.
	 */
	private int[]			iconIds		= { R.drawable.ic_homepage1, R.drawable.ic_homepage2, R.drawable.ic_homepage3, R.drawable.ic_homepage4,
											R.drawable.ic_homepage5, R.drawable.ic_homepage6, R.drawable.ic_homepage7, R.drawable.ic_homepage9, 0, };
	private NfcAdapter		nfcAdapter;
	/**
	 * Stays -1 when an adapter exists; initNfc sets it to 7 only when the device has no NFC
	 * adapter, and both the grid adapter and tile 7 read it.
	 */
	private int				nfcState	= -1;	// 7: 手机不支持NFC
	/**
	 * The tile click handler fills this; null means the click starts nothing.
	 */
	private Class<?>		targetActivity		= null;
	/**
	 * Sent as the "operateCode" extra on every tile launch; only tiles 1 and 2 change it, so other
	 * tiles carry whichever value was set last.
	 */
	private int				operateCode			= 0;
	ConfirmDialog			messageDialog;
	
	/**
	 * 初始化NFC
	 */
	private void initNfc()
	{
		// getDefaultAdapter returns null on devices without NFC hardware; the enabled and disabled
		// branches both leave nfcState at -1.
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (nfcAdapter == null)
		{
			nfcState = 7;
		}
		else if (nfcAdapter != null && nfcAdapter.isEnabled())
		{
			
		}
		else if (nfcAdapter != null && !nfcAdapter.isEnabled())
		{
			
		}
	}
	
	/**
	 * 检查手势密码
	 */
	private void checkGestureLock()
	{
		// The lock screen opens only when a pattern is stored for the current user's phone and the
		// gesture-lock setting is the string "true"; if either check fails, it is skipped.
		if (TextUtils.isEmpty(LockPatternUtils.getLockPattern(getApplicationContext(), PersonalHelper.getInstance(context).getUserPhone()))
			|| !PersonalHelper.getInstance(this).getUserGestureLock().equals("true"))
		{
			return;
		}
		else
		{
			Intent intent = new Intent(HomePagerActivity.this, CheckoutGestureLockActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * 展示充值选择列表
	 */
	private void showRechargeChoice()
	{
		// An empty user id means no one is logged in, so the login prompt replaces the choice
		// list.
		if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserId())) {
			String[] items = {"卡片NFC充值", "卡片订单充值"};
			CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 opens NFC recharge; any other item opens the order list.
					startActivity(new Intent(context, which == 0 ? CardRechargeActivity.class : OrderListActivity.class));
				}
			});
			builder.create().show();
		}
		else {
			ShowMessageUtil.showDialogLogin(context);
		}
	}
	
	/**
	 * 处理返回键
	 */
	private void handleBackPress()
	{
		// Example: a press at 0 s shows the toast, and a press at 1.5 s exits; a press after the
		// flag clears at 2 s only shows the toast again.
		if (!exitPressed)
		{
			exitPressed = true;
			Toast.makeText(this, "再次点击返回退出程序", Toast.LENGTH_SHORT).show();
		}
		else
		{
			com.bm.corelibs.AppManager.getInstance().exitApp();
		}
		// Every press posts this reset, including the one that shows the toast.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				exitPressed = false;
			}
		}, 2000);
	}
	
	private void checkAppVersion()
	{
		final String versionName = CommonUtil.getVersionName(this);
		// Not cancelable, so it stays up until one of the request callbacks dismisses it.
		loadingDialog.setCancelable(false);
    		loadingDialog.show();
		
        	HashMap<String, String> params = new HashMap<String, String>();
        	params.put("txncode","Appversion");
        	try
        	{
            	// Both callbacks dismiss the loading dialog first; the error path then offers a
            	// retry through showUpdateDialog.
            	requester.request(params, true, new ResponseListener<BaseData>()
            	{
                
                @Override
                public void onErrorResponse(VolleyError error)
                {
                		loadingDialog.dismiss();
                		showToast("版本更新查询失败,请检查网络");
                		showUpdateDialog();
                }
                
                @Override
                public void onResponse(BaseData data)
                {
                	 	loadingDialog.dismiss(); 
                		System.out.println("===版本更新=======" + data.txninfo);
                		Appversionbean appversionbean = GsonParseUtil.getInstance().parseToBean(data.txninfo, Appversionbean.class);
                    
                    	// A missing body or a missing curversion ends here with no prompt and
                    	// leaves AppConfig.serverVersion unchanged.
                    	String curversion = appversionbean == null ? null : appversionbean.getCurversion();
                    if(curversion != null){
                    		AppConfig.serverVersion = curversion;
                    	Log.i("======", "app version:" + versionName + "\n后台版本："+AppConfig.serverVersion);
                    	
                    // This is plain string inequality, not an ordering: a local "1.0.3" against a
                    // server "1.0.2" still shows a prompt.
                    if(!versionName.equals(AppConfig.serverVersion))//如果不一样则弹出升级提示
                    	{
                    		String validflag = appversionbean.getValidflag();
                    		// "0" builds an optional update prompt, and "1" builds a forced one
                    		// through the three-argument constructor; any other validflag shows
                    		// nothing.
                    		if("0".equals(validflag))
                    		{//非重大更新
                    			String downurl = appversionbean.getDownurl();
                    			AppDownLoadUtil downLoadUtil = new AppDownLoadUtil(HomePagerActivity.this, downurl, false, 1);
                    			downLoadUtil.showUpdateNoticeDialog("发现新版本");
                    		}
                    		else if("1".equals(validflag))
                    		{//重大更新
                    			String downurl = appversionbean.getDownurl();
                    			AppDownLoadUtil downLoadUtil = new AppDownLoadUtil(HomePagerActivity.this, downurl, true);
                    			downLoadUtil.showUpdateNoticeDialog("有重大更新，请立即下载");
                    		}
                    	}
                    }
                }
            	});
        	} catch (JSONException e1) {
			e1.printStackTrace();
		}
	} 
	
	public void findViews()
	{
		titleView = (TextView) findViewById(R.id.tv_homepage_title);
		titleView.setText("哈尔滨城市通");
		personalIcon = (ImageView) findViewById(R.id.iv_homepage_personal);
		gridView = (GridView) this.findViewById(R.id.gv_homepage_list);
	}
	
	public void initGrid()
	{
		// Runs before the grid is built, so the lock screen is started on top of the home page
		// during onCreate.
		checkGestureLock();
		// checkAppVersion uses the requester created here, so calling that method before initGrid
		// would hit a null requester.
		requester = new ServerRequester(context);
		homeAdapter = new HomeGridAdapter(context, iconIds);
		// initNfc must have set nfcState already; the adapter gets it once, here, and is not
		// updated later.
		homeAdapter.setNfcState(nfcState);
		gridView.setAdapter(homeAdapter);
	}
	
	public void setListeners()
	{
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Reset on every click, so a screen chosen on an earlier click can't start when
				// this tile sets none.
				targetActivity = null;
				switch (position)
				{
				case 0: // 个人信息
					targetActivity = PersonalInfoActivity.class;
					break;
				case 1:	// 我的城市通
					targetActivity = MyCardActivity.class;
					operateCode = 0;
					break;
				case 2:
					targetActivity = MyCardActivity.class;
					operateCode = 1;
					break;
				case 3:	// 账户管理
					targetActivity = AccountManageActivity.class;
					break;
				case 4: // 卡片服务
					targetActivity = CardDealActivity.class;
					break;
				case 5:	// 卡片充值
					// NFC availability is checked again on each click rather than read from
					// nfcState.
					nfcAdapter = NfcAdapter.getDefaultAdapter(context);
					targetActivity = null;
					if (nfcAdapter == null) {
						targetActivity = NoCardRechargeActivity.class;
					} else {
						// Returns at once, because the recharge dialog runs its own login check
						// and starts its own screen.
						showRechargeChoice();
						return ;
					}
					break;
				case 6: // 使用说明
					targetActivity = StaticPageActivity.class;
					// The same intent object is reused for every launch from this screen, so this
					// extra stays set on it for later clicks.
					intent.putExtra("operation", "help");
					break;
				case 7: // 读卡信息
					// With nfcState at 7, meaning no adapter at start, tile 7 does nothing at all,
					// not even a toast.
					if (nfcState != 7)
					{
						nfcAdapter = NfcAdapter.getDefaultAdapter(context);
						if (nfcAdapter == null)
						{
							showToast("您的手机不支持NFC");
							return;
						}
						else if (nfcAdapter != null && nfcAdapter.isEnabled())
						{
							targetActivity = ReadCardActivity.class;
						}
						else if (nfcAdapter == null && !nfcAdapter.isEnabled())
						{
							
						}
						else
						{
							// An adapter that is present but switched off lands here.
							showToast("请打开NFC");
							return;
						}
					}
					break;
				default:
					break;
				}
				if (targetActivity != null)
				{
					intent.setClass(context, targetActivity);
					intent.putExtra("operateCode", operateCode);
					// Tiles 7 and 8 skip the login check; every other tile needs a non-empty user
					// id, or the login dialog appears instead.
					if (position == 7 || position == 8) {
						startActivity(intent);
					}
					else if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserId())) {
						startActivity(intent);
					}
					else {
						ShowMessageUtil.showDialogLogin(context);
					}
				}
			}
		});
		
		personalIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the personal centre without any login check.
					startActivity(intent.setClass(context, PersonalCentreActivity.class));
				}
			});
	}
	
    public void showUpdateDialog()
    {
    	// One dialog is created lazily and reused; each call sets its texts and listeners again.
    	if(messageDialog==null){
		messageDialog = new ConfirmDialog(context,R.style.customDialog);
	}
	messageDialog.setTitleText("请重新检查版本更新？");
	messageDialog.setContentText("");
	messageDialog.setCancelable(false);
	messageDialog.setCanceledOnTouchOutside(false);
	messageDialog.setPositiveText("确定");
	messageDialog.setPositiveListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			messageDialog.dismiss();
			// A retry starts a fresh request, so the check repeats until it succeeds or the user
			// picks quit.
			checkAppVersion();
		}
	});
	messageDialog.setNegativeText("退出");
	messageDialog.setNegativeListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			messageDialog.dismiss();
			// Quit closes only this activity.
			finish();
		}
	});
	messageDialog.show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    		super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_homepage);
        
    	initNfc();
        findViews();
    		initGrid();
    		setListeners();
    		checkAppVersion();
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    		// Back is consumed on key up and never passed to the superclass, so the default back
    		// handling does not run here.
    		boolean result = true;
	    	if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    		handleBackPress();
	    }
	    else
	    {
	    		result = super.onKeyUp(keyCode, event);
	    }
    		return result;
    }
}
