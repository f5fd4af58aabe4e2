/*
 * Reads or writes a contactless city card over IsoDep while a 60-second countdown runs; the screen
 * closes when the countdown ends. When NFC is on, onCreate builds a pending intent that returns to
 * this running activity, and onResume passes it to foreground dispatch so each discovered tag
 * reaches onNewIntent; onPause turns dispatch off. In read mode onNewIntent collects balance,
 * description, number and trade history and hands them back to the caller. In write mode it sends
 * a comma-separated APDU list taken from the launching intent and only logs the replies. If NFC is
 * off, the user is sent to NFC settings and the screen closes with RESULT_CANCELED.
 */
package com.bm.nfccitycard.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.card.reader.CardReader;
import com.android.card.reader.adapter.CardAdapter;
import com.android.card.reader.bean.CardBaseInfo;
import com.android.card.reader.bean.CardTradeDetail;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.bean.TradeRecordBean;
import android.os.CountDownTimer;
import com.bm.nfccitycard.util.ToolsUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReadInfoActivity extends BaseActivity implements View.OnClickListener{
	
	private NfcAdapter nfcAdapter;	
	private Tag tag;
	private Parcelable lastTag;
	private int cardFlag = 0;//0：读卡 1：写卡
	private int retryCount=0;
	private int resultCode = 0;
	private String statusMessage = "";
	private String cardBalance;
	private String defaultBalance = "0";
	private String cardDesc;
	private String cardNo;	
	/**
	 * Comma-separated APDU commands from the cardApdu extra, used only in write mode, where each
	 * item is sent in order.
	 */
	private String apduCommands;
	private String errorMessage = "";
	private PendingIntent pendingIntent;
	private String lastStatus = "";
	
	private ImageView closeButton;
	private TextView timeText;//剩余时间
	private List<TradeRecordBean> tradeRecords;//交易记录信息
	
	
	/**
	 * Counts down 60 s in 1 s steps, shows the seconds left in timeText and finishes the activity
	 * when it runs out, whatever the card state.
	 */
	private TimeoutTimer timer;

	public void findViews() {
		closeButton=(ImageView) findViewById(R.id.iv_ri_close);
		timeText = (TextView) findViewById(R.id.tv_ri_time);
	}
	/**
	 * 初始化操作放在这
	 */
	@Override
	public void initData(){
		timer = new TimeoutTimer(60 * 1000, 1 * 1000);
		timer.start();
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// checkNfcState can finish the activity or pass the launching intent to onNewIntent, so a
		// tag that started this screen is handled at once.
		checkNfcState();
		readIntentExtras();
	}
	
	private void readIntentExtras()
	{
		 tradeRecords=new ArrayList<TradeRecordBean>();
	     cardFlag = getIntent().getIntExtra("cardFlag", 0);//0：读卡 1：写卡
	     apduCommands=getIntent().getStringExtra("cardApdu");
	}
	
	@SuppressLint("InlinedApi")
	private void checkNfcState()
	{
		    if (nfcAdapter==null) {
				showToast("您的手机不支持NFC");
			}else if (nfcAdapter!=null&&nfcAdapter.isEnabled()) {//已开启
				// FLAG_ACTIVITY_SINGLE_TOP delivers a dispatched tag to this running instance
				// through onNewIntent instead of opening a new copy; onResume passes this intent
				// to enableForegroundDispatch.
				pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				onNewIntent(getIntent());
			}else if(nfcAdapter!=null||!nfcAdapter.isEnabled()){
				ToastUtil.show("请打开NFC");
				// The user is sent to the system NFC settings and this screen closes, so reading a
				// card again needs a new launch.
				startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));  
				setResult(RESULT_CANCELED);
				finish();
			}		
	}
	
	@Override
	public void bindListeners() {
		closeButton.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// Back and the close button both report RESULT_OK with no data intent, while a successful
		// read attaches the card data.
		setResult(RESULT_OK);
		  finish();
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_ri_close:
			setResult(RESULT_OK);//点击关闭读卡框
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
		// findViews must run first: initData starts the timer that writes timeText, and
		// bindListeners needs closeButton.
		findViews();		
		initData();
		bindListeners();		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		
			tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);//获取标签信息
			if (tag!=null) {//通过相关标签技术获取卡片信息			
				lastTag=tag;
				// All card traffic goes through this IsoDep handle; CardReader uses it both for
				// the full read and for single APDUs.
				IsoDep isoDep=IsoDep.get(tag);//获取IsoDep 对象（用于和IsoDep NFC标签技术连接）
				CardAdapter control=new CardAdapter(isoDep);//获取卡片适配对象
				control.init();
				cardInfo=new CardBaseInfo();
				try {
					if(cardFlag == 0){
						cardInfo = CardReader.readCard(isoDep);
						// The balance string is parsed as a number in fen and converted to yuan by
						// ToolsUtil; a non-numeric balance throws and ends up in the catch below.
						cardBalance = ToolsUtil.convertPennyToYuan(Double.parseDouble((cardInfo.getCardBalance())));
						Log.e("cardBaseInfo.getCardSrc():获取卡片描述", cardInfo.getCardBalance());
						cardDesc = cardInfo.getCardDesc();
						Log.e("----cardDesc----",cardInfo.getCardDesc());
						// Four zeros are put in front of the number the reader returns, so a
						// returned 12345678 is passed back as 000012345678.
						cardNo = "0000" + cardInfo.getCardNo();
						Log.e("----cardNo----", cardInfo.getCardNo());
						
						Log.e("getCardTradeDtls", cardInfo.getCardTradeDtls().size()+"");
						List<CardTradeDetail> cardTradeDtls= cardInfo.getCardTradeDtls();
						// The raw trade details are also kept on the application singleton, where
						// they outlive this activity.
						HRBCSTApplication.getInstance().setCardTradeDtls(cardTradeDtls);
						String strMsg="";
					       if(cardTradeDtls!=null){
					    	   tradeRecords=new ArrayList<TradeRecordBean>();
					    	   // Each detail becomes a TradeRecordBean numbered from 1, with its
					    	   // fen amount turned into a yuan string plus 元, and its date and
					    	   // time strings joined before ToolsUtil formats them; strMsg gathers
					    	   // the same fields for the log only.
					    	   for ( int i = 0; i < cardTradeDtls.size(); i++) {
					    		   CardTradeDetail tradeDtlsObj =  cardTradeDtls.get(i);
					    		   strMsg += "第"+(i+1)+"条记录：";
					    		   strMsg += "交易金额(单位：分)："+tradeDtlsObj.getTradeAmt();
					    		   strMsg += "||交易日期："+tradeDtlsObj.getTradeDate();						    
					    		   strMsg += "||交易时间："+tradeDtlsObj.getTradeTime();						    
					    		   strMsg += "||交易类型："+tradeDtlsObj.getTradeTypeDesc();			
					    		   
					    		   String money=ToolsUtil.convertPennyToYuan( Double.parseDouble(tradeDtlsObj.getTradeAmt()))+"元";
					    		   String time=ToolsUtil.ConvertStandardTime(tradeDtlsObj.getTradeDate()+tradeDtlsObj.getTradeTime());
					    		   TradeRecordBean tradebean=new TradeRecordBean(i+1, 1, tradeDtlsObj.getTradeTypeDesc(),money,time );
					    		   tradeRecords.add(tradebean);					    		
					    		   strMsg+="\r\n";
					    	   }
					    	   // When the detail list exists, the caller receives cardBalance,
					    	   // cardDesc, cardNo and the records as a Serializable ArrayList, and
					    	   // the screen closes.
					    	   Intent resultIntent = new Intent();
					    		resultIntent.putExtra("cardBalance", cardBalance);
					  			resultIntent.putExtra("cardDesc", cardDesc);
					  			resultIntent.putExtra("cardNo", cardNo);
					    	   resultIntent.putExtra("cardList", (Serializable)tradeRecords);
					    	   setResult(RESULT_OK, resultIntent);
					  		    finish();
					       }
					       Log.e("交易记录",strMsg);
					}else if(cardFlag == 1){
						System.out.println("写卡..."+apduCommands);
						// Splits on commas and sends each APDU in order; the replies are joined
						// back with commas, so commands A,B with replies r1 and r2 give r1,r2,
						// which is logged but not returned to the caller.
						String[] lstApdu = apduCommands.split("\\,");
						String msg = "";
						String responses = "";
						for (int i = 0; i < lstApdu.length; i++) {
							msg = CardReader.sendApdu(isoDep,lstApdu[i]);
							System.out.println("lstApdu:"+lstApdu[i]+"msg:"+msg);
							if (i==lstApdu.length-1) {
								responses+=msg;
							}else{
								responses+=msg+",";
							}
							
						}	
						Log.e("writecard",responses);
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			
			}else{
				
				System.out.println("tag为空");
			}
		
	}
	@Override
	protected void onPause() {	
		
		super.onPause();
		// Foreground dispatch has to be turned off before the activity leaves the foreground;
		// onResume turns it back on.
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);
	}
	@Override
	protected void onResume() {
		
		super.onResume();
		
		if(nfcAdapter != null) {
			System.out.println("nfc:"+nfcAdapter.isEnabled());
			// CardReader's intent filters and tech lists decide which tags are sent here while
			// this activity is in front.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, CardReader.INTENT_FILTERS, CardReader.TECH_LISTS);
		}
	}
private CardBaseInfo cardInfo;	
	
	private final class TimeoutTimer extends CountDownTimer {

		public TimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		private String formatTimeStr(String timeStr) {
			if (timeStr.length() == 1)

				return "0" + timeStr;
			return timeStr;
		}

		@Override
		public void onFinish() {
			finish();

		}

		@Override
		public void onTick(long millisUntilFinished) {
			
			// Keeps only the seconds within a minute: with 9000 ms left this gives 9, which
			// formatTimeStr pads to 09.
			String second = String.valueOf(millisUntilFinished / 1000 % 3600
					% 60);

			second = formatTimeStr(second);

			timeText.setText(second + "秒");

		}

	}
}
