/*
 * Rewrites a city card over NFC in a loop that the server drives. After a tap it sends a
 * card-management request, runs each APDU the server returns on the card, and sends the joined
 * responses back, repeating until the server reports no APDUs left. It then reads the balance and
 * returns it with the order id and amount as RESULT_OK, while a failed APDU returns
 * RESULT_CANCELED. Foreground dispatch, set up in checkNfcAndStart and onResume, routes each tap
 * to onNewIntent. The loading dialog shown during every request makes onNewIntent ignore new taps.
 */
package com.bm.nfccitycard.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.card.reader.CardReader;
import com.android.card.reader.connection.CardConnection;
import com.android.card.reader.model.CardInfo;
import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.RechargeBean;
import com.bm.nfccitycard.request.CardManageApi;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;

import org.json.JSONException;

public class CardManageInfoActivity extends BaseActivity implements OnClickListener {
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private ImageView closeImage;
	private TextView timeText;
	private ReadCountDownTimer timer;
	private IsoDep isoDep;
	private Tag tag;

	private Parcelable tagParcel;
	
	/**
	 * Read from the launch extra "cardFlag" with default 0; only the value 2 makes a tap start the
	 * request chain.
	 */
	private int cardFlag = 0;
	private String apduList;
	private String orderId = "";
	private String txAmount = "";
	private String cardNo;
	private TextView hintText;
	private CardManageApi cardManageApi;
	private String cardStatus = "0";
	private CardInfo cardInfo;
	private String cardBalance;
	//充值请求次数
	private int requestCount = 0;
	/**
	 * apdunum from the latest successful response, sent back as the total on the next request.
	 */
	private int apduTotal = 0;
	/** 最近一次卡管理请求附带的APDU执行结果：首次为空，请求失败后再贴卡时重发 */
	private String pendingApdu = "";

	public void initViews() {
		closeImage = (ImageView) findViewById(R.id.iv_ri_close);
		timeText = (TextView) findViewById(R.id.tv_ri_time);
		hintText = (TextView) findViewById(R.id.tv_readinfo_hint);
	}

	public void initData() {
		cardManageApi = new CardManageApi();
		// 起动倒计时
		timer = new ReadCountDownTimer(60 * 1000, 1000);
		timer.start();
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// This runs before readIntentExtras, so its call to onNewIntent still sees cardFlag as 0
		// and at most opens a tag from the launch intent without sending a request.
		checkNfcAndStart();
		readIntentExtras();
	}

	private void readIntentExtras() {
		cardFlag = getIntent().getIntExtra("cardFlag",0);// 2 表示补写卡
		apduList = getIntent().getStringExtra("cardApdu");
		orderId = getIntent().getStringExtra("mOrdid");
		txAmount = getIntent().getStringExtra("mTxmamt");
		cardNo = getIntent().getStringExtra("cardNo");
		hintText.setText("请在充值结束前确保卡片一直贴于手机背后，以防充值失败。");
	}

	// 检查nfc完整，自动起动
	private void checkNfcAndStart() {
		if (nfcAdapter != null) {
			if (nfcAdapter != null && nfcAdapter.isEnabled()) {
				// SINGLE_TOP lets foreground dispatch hand tags to this running instance through
				// onNewIntent instead of starting a new one.
				pendingIntent = PendingIntent
						.getActivity(
								this,
								0,
								new Intent(this, getClass())
										.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
								0);
				onNewIntent(getIntent());
			} else if (nfcAdapter != null || !nfcAdapter.isEnabled()) {
				ToastUtil.show("请打开NFC");
				startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	}

	public void bindListeners() {
		closeImage.setOnClickListener(this);

	}
	@Override
	public void onBackPressed() {
		// Back and the close icon both return RESULT_OK with no extras, so the caller receives no
		// balance.
		setResult(Activity.RESULT_OK);
		finish();
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_ri_close:
			setResult(Activity.RESULT_OK);
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readinfo);
		initViews();
		initData();
		bindListeners();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A tap while a request of the chain is under way is ignored.
		if (loadingDialog.isShowing()) {
			return;
		}
		tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			tagParcel = tag;
			isoDep = IsoDep.get(tag);
			// The connection is opened once per tap, and the same isoDep is reused later by
			// transceive and readCard in the request callbacks.
			CardConnection connection = new CardConnection(isoDep);
			connection.open();
			cardInfo = new CardInfo();
			try {
				// Only cardFlag 2 starts the request chain. Any other value just reads the tag.
				// The first request sends count 0, total 0 and an empty APDU result; a tap after a
				// failed request sends that request again.
				if(cardFlag!=0){
					if(cardFlag==2){//补卡，重新读取APDU
						System.out.println("补卡..."+apduList);
						System.out.println("第"+requestCount+"次卡管理请求");
						loadingDialog.show();
						sendRechargeRequest(requestCount, apduTotal,pendingApdu,orderId, txAmount);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("为空");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (nfcAdapter != null) {
			System.out.println("nfc:" + nfcAdapter.isEnabled());
			// Dispatch is only enabled while the screen is resumed, because onPause turns it off,
			// so taps made while it is in the background are not routed here.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent,
					CardReader.INTENT_FILTERS, CardReader.TECH_LISTS);
		}
	}

	/**
	 * 倒计时
	 */
	private final class ReadCountDownTimer extends CountDownTimer {

		public ReadCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		private String padTime(String time) {
			if (time.length() == 1) {
				time = "0" + time;
			}
			return time;
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Remaining seconds: for example, 7400 ms gives 7, which padTime shows as 07.
			String seconds = String.valueOf(millisUntilFinished / 1000 % 3600
					% 60);
			String secondsStr = padTime(seconds);

			timeText.setText(secondsStr + "秒");
		}
	}
	
	private void sendRechargeRequest(int count, int total, String apduResult, String ordId, String amount) {
		try {
			// The request carries the step count, the total, the joined APDU responses, the order
			// id, the amount and the stored user's phone and id. The callback either finishes the
			// screen or calls this method again for the next step.
			cardManageApi.cardManage("1320", cardNo, count, total, apduResult, ordId, amount,
					PersonalHelper.getInstance(this).getUserPhone(),
					PersonalHelper.getInstance(this).getUserId(),
					new RequestCallback<BaseData>() {

						@Override
						public void onError(VolleyError error) {
							// On a network error, requestCount and pendingApdu keep their values,
							// so the next tap resends the same step.
							loadingDialog.dismiss();
						}

						@Override
						public void onSuccess(BaseData data) {
							loadingDialog.dismiss();
							RechargeBean bean = GsonParseUtil.getInstance()
									.parseToBean(data.txninfo, RechargeBean.class);
							// Any other response code only shows the server's description and
							// changes no state, so a new tap repeats the same request.
							if (bean.responsecode.equals("000000")) {
								apduTotal = bean.apdunum;
								apduList = bean.apdulist;
								// 没有待执行的APDU，读取余额后返回
								if (bean.apdunum == 0) {
									try {
										// Reads the card over the still-open isoDep; the balance
										// is in hundredths, so "1250" becomes 12.5 and is returned
										// as the text "12.5".
										cardInfo = CardReader.readCard(isoDep);
										// Non-numeric text throws here, and the catch leaves the
										// screen open.
										cardBalance = "" + Double.parseDouble(cardInfo.getBalance()) / 100;
										Intent intent = new Intent();
										intent.putExtra("cardBalance", cardBalance);
										intent.putExtra("mOrdid", orderId);
										intent.putExtra("mTxmamt", txAmount);
										setResult(Activity.RESULT_OK, intent);
										finish();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								if (apduList != null) {
									// The list is comma-separated; each command is sent to the
									// card in order and its response is collected.
									String[] apdus = apduList.split("\\,");
									String result = "";
									for (int i = 0; i < apdus.length; i++) {
										String response = null;
										try {
											response = CardReader.transceive(isoDep, apdus[i]);
										} catch (Exception ex) {
											ex.printStackTrace();
											// The card left or failed the command: nothing goes to the
											// server, and the caller offers to rewrite the card again.
											setResult(Activity.RESULT_CANCELED, new Intent().putExtra("mOrdid", orderId).putExtra("mTxmamt", txAmount));
											finish();
											return;
										}
										System.out.println("lstApdu:" + apdus[i] + " msg:" + response);
										// Responses are joined with commas, e.g. "A","B","C"
										// becomes "A,B,C".
										result = i == apdus.length - 1 ? result + response : result + response + ",";
									}
									System.out.println("补写卡result:" + result);
									// Each follow-up request raises the count: the first tap sends
									// count 0, and the next request sends count 1 with that step's
									// responses. pendingApdu keeps these responses so a failed
									// request can be resent on the next tap.
									if (bean.apdunum > 0) {
										requestCount++;
										pendingApdu = result;
										System.out.println("第" + requestCount + "次卡管理请求");
										// Showing the dialog before the call keeps onNewIntent
										// ignoring taps until this request ends.
										loadingDialog.show();
										sendRechargeRequest(requestCount, apduTotal, result, orderId, txAmount);
									}
								}
							} else {
								ToastUtil.show(bean.responsedesc);
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
