/*
 * Binds a physical card to the current user's account through a form that takes the card's face
 * number twice, an optional inside number and an SMS verification code. The code is requested
 * through LoginService, after which ResendCountdownTimer locks the request button for 60 seconds.
 * The next button checks the fields locally and posts a CardBind transaction through
 * ServerRequester, finishing on response code "000000". The inside number can also be filled by
 * tapping the card: foreground dispatch is enabled in onResume and disabled in onPause, and
 * onNewIntent reads the tag with CardReader. Users with no ID number on record are sent to
 * certification first.
 */
package com.bm.nfccitycard.activity.maincard;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.card.reader.CardReader;
import com.android.card.reader.connection.CardConnection;
import com.android.card.reader.model.CardInfo;
import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.CertificationActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.CardBindBean;
import com.bm.nfccitycard.bean.GeneralBean;
import com.bm.nfccitycard.bean.ResCommonBean;
import com.bm.nfccitycard.request.CardQueryRequest;
import com.bm.nfccitycard.request.LoginService;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.NavigationBar;
import com.bm.nfccitycard.view.CustomDialog;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONException;

public class CardBindingActivity extends BaseActivity implements View.OnClickListener {
	private NavigationBar navigationBar;
	private EditText cardNumInput, resetNumInput, insideNumInput, msgCodeInput;
	private Button getMsgCodeButton, nextButton;
	private ImageView cardNumLineView, resetNumLineView, insideNumLineView, msgCodeLineView;
	private CardQueryRequest cardQueryRequest;
	
	/**
	 * Sends the SMS verification code; created in initData.
	 */
	private LoginService messageCodeRequest;
	/**
	 * Posts the CardBind transaction; created in initData with this activity's context.
	 */
	private ServerRequester cardBindRequest;
	private Gson gson = new Gson();
	/**
	 * Created in initData as a 60-second ResendCountdownTimer that ticks once per second, and
	 * started only after the server confirms the code was sent.
	 */
	private CountDownTimer countDownTimer;

	/**
	 * Drives the label and clickability of getMsgCodeButton: onTick locks it and shows the seconds
	 * left, and onFinish unlocks it for a resend.
	 */
	private final class ResendCountdownTimer extends CountDownTimer {
        public ResendCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * 把阿拉伯数字转换成双位数
         *
         * @param str 要转的数字
         * @return 双位数字符串
         */
        private String padTwoDigits(String str) {
            // For example "7" becomes "07", while "12" is returned unchanged.
            return str.length() == 1 ? "0" + str : str;
        }

        @Override
        public void onFinish() {
            getMsgCodeButton.setClickable(true);
            getMsgCodeButton.setBackgroundResource(R.drawable.common_btn_style);
            getMsgCodeButton.setText("重新发送");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left: 42,700 ms gives 42 and "42", and 8,300 ms gives 8 and "08";
            // since the timer runs at most 60 s, the modulo steps leave values under 60 as they
            // are.
            String secondTime = padTwoDigits(String.valueOf(millisUntilFinished / 1000 % 3600 % 60));
            getMsgCodeButton.setText(secondTime + " 秒");
            // Re-applied on every tick, so the button stays locked and greyed for the whole
            // countdown.
            getMsgCodeButton.setClickable(false);
            getMsgCodeButton.setBackgroundResource(R.drawable.enable_style);
        }
    }
	
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private Parcelable currentTagParcel;
	private Tag currentTag;
	private CardInfo cardInfo;
	/**
	 * Card data is read from a tag only while this is 0, and this class never changes it.
	 */
	int readMode = 0;

	/**
	 * pendingIntent is created whether NFC is on or off, so that onResume can enable foreground
	 * dispatch when the user comes back from the NFC settings. With no adapter, only a toast is
	 * shown and the lifecycle methods skip NFC calls.
	 */
	private void initNfc(){
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		// SINGLE_TOP makes tag intents from foreground dispatch reach onNewIntent of this
		// instance instead of starting a new activity.
		pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		if(nfcAdapter == null){
			showToast("您的手机不支持NFC");
		}else if(nfcAdapter != null && nfcAdapter.isEnabled()){
			// The intent that launched the activity is checked for a tag right away.
			onNewIntent(getIntent());
		}else if(nfcAdapter != null || nfcAdapter.isEnabled()){
			// Reached when an adapter exists but NFC is switched off; the settings screen is
			// opened so the user can turn it on.
			showToast("请打开NFC");
			startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
		}
	}
	
	public void findViews() {
		navigationBar = (NavigationBar) findViewById(R.id.navi);
		cardNumLineView = (ImageView) findViewById(R.id.iv_cardbinding_num_line);
		cardNumInput = (EditText) findViewById(R.id.et_cardbinding_num);
		resetNumLineView = (ImageView) findViewById(R.id.iv_cardbinding_resetnum_line);
		resetNumInput = (EditText) findViewById(R.id.et_cardbinding_resetnum);
		msgCodeLineView = (ImageView) findViewById(R.id.iv_cardbingding_msgcode_line);
		msgCodeInput = (EditText) findViewById(R.id.et_cardbingding_msgcode);
		getMsgCodeButton = (Button) findViewById(R.id.btn_cardbingding_getmsgcode);
		nextButton = (Button) findViewById(R.id.btn_certafication_next);
		insideNumLineView = (ImageView) findViewById(R.id.iv_cardbinding_insidenum_line);
		insideNumInput = (EditText) findViewById(R.id.et_cardbinding_insidenum);
	}

	public void initData() {
		countDownTimer = new ResendCountdownTimer(60 * 1000, 1000);
		messageCodeRequest = new LoginService();
		cardBindRequest = new ServerRequester(context);
		initNfc();
		navigationBar.setTitle("卡片绑定");
		// A user with no ID number on record must pass real-name certification first; both dialog
		// buttons finish this activity, so binding cannot go on from here.
		if (TextUtils.isEmpty(PersonalHelper.getInstance(context).getUserInfoBean().idno)) {
			CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
			builder.setTitle(R.string.prompt);
			builder.setMessage("您的账号未进行实名认证,请前往进行认证");
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(context, CertificationActivity.class);
					startActivity(intent);
					dialog.dismiss();
					finish();
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.create().show();
		}
	}

	public void setListeners() {

		// Each of the four input fields highlights its divider image while focused and dims it
		// when focus leaves.
		cardNumInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					cardNumLineView.setBackgroundResource(R.drawable.division_on);
				} else {
					cardNumLineView.setBackgroundResource(R.drawable.division_off);
				}

			}
		});
		resetNumInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					resetNumLineView.setBackgroundResource(R.drawable.division_on);
				} else {
					resetNumLineView.setBackgroundResource(R.drawable.division_off);
				}

			}
		});
		insideNumInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {// 卡内号
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							insideNumLineView.setBackgroundResource(R.drawable.division_on);
						} else {
							insideNumLineView.setBackgroundResource(R.drawable.division_off);
						}
					}
				});
		msgCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {// 验证码
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							msgCodeLineView.setBackgroundResource(R.drawable.division_on);
						} else {
							msgCodeLineView.setBackgroundResource(R.drawable.division_off);
						}
					}
				});
		getMsgCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading dialog is dismissed in both callbacks; the mobile number comes from
				// the stored user info, and the constant "CardBind_0" is sent with it.
				loadingDialog.show();
				try {
					messageCodeRequest
							.sendMessageCode(PersonalHelper.getInstance(context).getUserInfoBean().mobileno, "CardBind_0",
									new RequestCallback<BaseData>() {
										@Override
										public void onSuccess(BaseData data) {
											loadingDialog.dismiss();
											ResCommonBean result = GsonParseUtil.getInstance().parseToBean(
													data.txninfo, ResCommonBean.class);
											// Response code "000000" is the success case: the
											// button is locked with "59 秒" at once so the label
											// need not wait for the first tick, then the countdown
											// starts. Any other code shows the server's
											// description and leaves the button usable.
											if (result.responsecode.equals("000000")) {
												ToastUtil.show("验证码发送成功");
												getMsgCodeButton.setClickable(false);
												getMsgCodeButton.setText("59 秒");
												countDownTimer.start();
											} else {
												ToastUtil.show(result.responsedesc);
											}
										}

										@Override
										public void onError(VolleyError exception) {
											// On a network error only the dialog closes; no
											// message is shown and the button stays clickable.
											loadingDialog.dismiss();
										}
									});
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checks run in order and stop at the first failure: the inside number may
						// be left empty, but if given it needs at least 12 characters; the face
						// number must be exactly 12 characters and equal the repeat field. For
						// example, face "123456789012" with repeat "123456789013" passes the
						// length check and fails the match. The SMS code is sent as entered, even
						// when empty.
						if (!TextUtils.isEmpty(getTrimmedText(insideNumInput))
								&& getTrimmedText(insideNumInput).length() < 12) {
							showToast("卡内号为12-16位");
						} else if (getTrimmedText(cardNumInput).length() != 12) {
							showToast("卡面卡号为12位");
						} else if (!getTrimmedText(cardNumInput).equals(getTrimmedText(resetNumInput))) {
							showToast("两次输入不一致");
						} else {
							loadingDialog.show();
							// The inside number goes in cardno even when empty, optype is "0", and
							// the user's phone number is sent as voucherno next to the stored
							// customer number.
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("txncode", "CardBind");
							params.put("cardfaceno", getTrimmedText(cardNumInput));
							params.put("cardno", getTrimmedText(insideNumInput));
							params.put("optype", "0");
							params.put("messagecheck", getTrimmedText(msgCodeInput));
							params.put("voucherno", PersonalHelper.getInstance(context).getUserPhone());
							params.put("customerno", PersonalHelper.getInstance(context).getUserInfoBean().customerno);
							try {
								cardBindRequest.request(params, true, new RequestCallback<BaseData>() {
									@Override
									public void onSuccess(BaseData data) {
										loadingDialog.dismiss();
										GeneralBean result = GsonParseUtil.getInstance().parseToBean(data.txninfo,
												GeneralBean.class);
										// On success the activity finishes; otherwise it stays
										// open showing the server's description so the user can
										// correct the input.
										if (result.responsecode.equals("000000")) {
											showToast("卡片绑定成功");
											finish();
										} else {
											showToast(result.responsedesc);
										}
									}

									@Override
									public void onError(VolleyError exception) {
										loadingDialog.dismiss();
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 with RESULT_OK fills both face-number fields with the same returned
		// "cardNo", so the match check on the next button passes without retyping.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data != null) {
				cardNumInput.setText(data.getStringExtra("cardNo"));
				resetNumInput.setText(data.getStringExtra("cardNo"));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_certafication_next:
			loadingDialog.show();
			try {
				cardQueryRequest.bindCard(cardNumInput.getText().toString(), "0", PersonalHelper.getInstance(this)
						.getUserPhone(), "147852", new RequestCallback<BaseData>() {
					@Override
					public void onSuccess(BaseData data) {
						loadingDialog.dismiss();
						CardBindBean result = GsonParseUtil.getInstance().parseToBean(data.txninfo, CardBindBean.class);
						if (result.responsecode.equals("000000")) {
							ToastUtil.show("绑定成功");
							finish();
						} else {
							ToastUtil.show(result.responsedesc);
						}

					}

					@Override
					public void onError(VolleyError exception) {
						loadingDialog.dismiss();
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_cardbinding);
		// findViews must run before initData, because initNfc can already write to insideNumInput
		// and the dialog and title use the views.
		findViews();
		initData();
		setListeners();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	// Back closes this activity directly and reports the key as handled when the stored
	    	// user has ifcert equal to 0; otherwise the base class decides.
	    	if(PersonalHelper.getInstance(context).getUserInfoBean().ifcert == 0){
	    		finish();
	    		handled = true;
	    	}else{
	    		handled = super.onKeyUp(keyCode, event);
	    	}
	        break;
	
	    default:
	        handled = super.onKeyUp(keyCode, event);
	        break;
	    }
		return handled;
	}

	@Override
	protected void onNewIntent(Intent intent) {
			// Called with the launch intent from initNfc and with each tag intent delivered by
			// foreground dispatch; an intent with no tag extra changes nothing.
			currentTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if(currentTag != null){
				currentTagParcel = currentTag;
				IsoDep mIsoDep = IsoDep.get(currentTag);
				new CardConnection(mIsoDep).open();
				// A fresh CardInfo is set first, so if readCard throws, the field below is filled
				// from this empty object rather than from a card read earlier.
				cardInfo = new CardInfo();
				if (readMode == 0) {
					try{
						cardInfo = CardReader.readCard(mIsoDep);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				insideNumInput.setText(cardInfo.getCardNo());
			}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(nfcAdapter != null){
			// Foreground dispatch must be turned off before the activity pauses; onResume turns it
			// on again.
			nfcAdapter.disableForegroundDispatch(this);	
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(nfcAdapter != null){
			System.out.println("nfc:"+nfcAdapter.isEnabled());
			// While resumed, tags matching CardReader's filters and tech lists come to this
			// activity through pendingIntent and arrive in onNewIntent.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, CardReader.INTENT_FILTERS, CardReader.TECH_LISTS);
		}
		
	}

}
