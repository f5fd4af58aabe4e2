/*
 * Opens the bank's web page for a card authorization, or for its cancellation, inside a WebView
 * and reports back when the user leaves. onCreate picks the cancel or the pay parameters by the
 * intent action, and initWebView then appends them and their MAC to ccbPayUrl and loads the result
 * with a JavaScript bridge named "android". Each init method fills signedParams, the query that is
 * sent, and signSource: the same fields without CCB_IBSVersion, with PUB32 added at the end, whose
 * digest becomes mac. Leaving by the back arrow, the back key or any other finish call fires the
 * stored page-script callback once.
 */
package com.bm.nfccitycard.activity1;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.js.JsBridge;
import com.bm.nfccitycard.util.MD5;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class PayOrderActivity extends BaseActivity implements View.OnClickListener
{
	/** Setting: the CCB page server. */
	public static String ccbPayUrl = "https://ibsbjstar.ccb.com.cn/CCBIS/ccbMain";
	/** Settings: the merchant's ids at the bank, the key part (PUB32) that the MAC covers, and the client address sent. */
	public static String merchantId = "YOUR_MERCHANT_ID", posId = "YOUR_POS_ID", branchId = "230000000", pub32 = "YOUR_PUB32";
	public static String clientIp = "203.0.113.10";
	private WebView		webView;
	private String		authId;
	private String		signedParams;
	private String		signSource;
	private String		mac;
	private String		payUrl;
	private String		action;
	private ImageView	backButton;
	private ImageView	refreshButton;
	
	public void findViews()
	{
		refreshButton = (ImageView) findViewById(R.id.iv_refresh);
		backButton = (ImageView) findViewById(R.id.img_back);

		refreshButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}
	
	private void initPayParams()
	{
		// A missing "authid" extra is joined in as the text "null"; values are joined without URL
		// encoding, so an id containing & or = would split into extra fields.
		authId = getIntent().getStringExtra("authid");
		signedParams =
					"CCB_IBSVersion=V6&MERCHANTID=" + merchantId + "&POSID=" + posId
								+ "&BRANCHID=" + branchId + "&AUTHID="
								+
								authId
								+ "&PAYMENT=0.01&LIMIT=0.02"
								+ "&CURCODE=01&TXCODE=520105"
								+ "&UName=&IdType=&IdNumber=&EPAYNO="
								+ "&OTHER1=&REMARK1=&REMARK2=&CLIENTIP=" + clientIp + "&REGINFO=&PROINFO=";
		
		// Must list the same fields, values and order as signedParams, minus CCB_IBSVersion, with
		// PUB32 last; pub32 appears only here, so it never goes into the URL.
		signSource =
					"MERCHANTID=" + merchantId + "&POSID=" + posId + "&BRANCHID=" + branchId + "&AUTHID="
								+
								authId
								+ "&PAYMENT=0.01&LIMIT=0.02&CURCODE=01&TXCODE=520105&UName=&IdType=&IdNumber=&EPAYNO=&OTHER1=&REMARK1=&REMARK2=&CLIENTIP=" + clientIp + "&REGINFO=&PROINFO=&PUB32=" + pub32;
		// initWebView sends the digest of signSource as the MAC field.
		mac = MD5.getMessageDigest(signSource.getBytes());
	}
	
	private void initCancelParams()
	{
		authId = getIntent().getStringExtra("authid");
		signedParams =
					"CCB_IBSVersion=V6&MERCHANTID=" + merchantId + "&POSID=" + posId
								+ "&BRANCHID=" + branchId + "&AUTHID="
								+ authId
								+ "&TXCODE=520110"
								+ "&REMARK1=&REMARK2=";
		
		// Mirrors the cancel query the same way the pay sign source mirrors the pay query.
		signSource =
					"MERCHANTID=" + merchantId + "&POSID=" + posId + "&BRANCHID=" + branchId + "&AUTHID="
								+
								authId
								+ "&TXCODE=520110&REMARK1=&REMARK2=&PUB32=" + pub32;
		
		mac = MD5.getMessageDigest(signSource.getBytes());
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("JavascriptInterface")
	private void initWebView()
	{
		webView = (WebView) findViewById(R.id.webView_payOrder);
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		
		// The bridge is registered before the page loads, so page scripts can reach it under the
		// name "android".
		webView.addJavascriptInterface(new JsBridge(this), "android");
		// For example, a payment request becomes ccbPayUrl, then "?", then the query starting
		// "CCB_IBSVersion=V6&MERCHANTID=", then "&MAC=" and the digest; the init method must run
		// first, or nulls end up in the URL.
		payUrl = ccbPayUrl + "?" + signedParams + "&MAC=" + mac;
		Log.i("======", "url:" + payUrl);
		webView.loadUrl(payUrl);
		
		webView.setWebViewClient(new InAppWebViewClient());
	}
	
	private class InAppWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Every link loads in this WebView; returning true keeps the system from opening
			// another app.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error)
		{
			// 证书校验失败时不继续加载
			handler.cancel();
		}
		
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.iv_refresh:
			if (webView != null)
			{
				webView.reload();
			}
			break;
		case R.id.img_back:
			// Same exit as the back key once the page has no history left: RESULT_OK, then finish.
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_order);
		
		action = getIntent().getAction();
		findViews();
		// getAction returns null when the launching intent sets no action, and equals would then
		// throw; any action string other than the cancel one takes the payment path.
		if (action.equals("取消授权"))
		{
			initCancelParams();
		}
		else
		{
			initPayParams();
		}
		// Must come after the parameter step, because it reads signedParams and mac.
		initWebView();
	}
	
	/** The bank's page gives no result: a page script that opened it (module.ThirdPayModule) is told that it was left, and asks the backend. */
	@Override
	public void finish()
	{
		// The activity finishes before the callback runs; every route that ends here fires the
		// callback.
		super.finish();
		if (HRBCSTApplication.mJSCallback != null)
		{
			Map<String, Object> data = new HashMap<>();
			data.put("ok", true);
			HRBCSTApplication.mJSCallback.invoke(data);
			// Cleared after one call, so a later finish from any screen can't invoke the same
			// callback twice.
			HRBCSTApplication.mJSCallback = null;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Precondition: onCreate reached initWebView; otherwise webView is null here.
		webView.destroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back walks the WebView history first; only when no history is left does it close the
			// screen with RESULT_OK. The key is always consumed.
			if (webView.canGoBack())
			{
				webView.goBack();
			}
			else
			{
				setResult(RESULT_OK);
				finish();
			}
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
}
