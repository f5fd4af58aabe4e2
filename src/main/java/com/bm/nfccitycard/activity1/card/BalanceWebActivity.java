/*
 * Shows a fixed amount-selection web page inside a WebView with JavaScript turned on. onCreate
 * sets the layout, titles the bar, then sets up the WebView. Page scripts can call showInfoFromJs
 * through the object named "AndroidWebView" to show a toast. Links stay inside the same WebView,
 * and a certificate error cancels the load. The WebView is destroyed along with the activity.
 */
package com.bm.nfccitycard.activity1.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;

/**
 * 金额选择
 * 
 */
public class BalanceWebActivity extends BaseActivity {

	/*********** 变量 ***********/

	private WebView webView = null;
	
	private String url;
	
	/*********** 控件 ***********/
	private TextView titleView = null;
	

	/**
	 * 读取相关的控件
	 */
	public void findViews() {
		
		titleView = (TextView) findViewById(R.id.tv_titlebar_title);
		titleView.setText("选择金额");
		
	}
	
	public void initWebView() {
		 webView = (WebView) findViewById(R.id.webview_balance);
		WebSettings webSettings = webView.getSettings();
		// A wide viewport together with overview mode scales the page to fit the screen width.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Page scripts can reach only the bridge methods marked @JavascriptInterface.
		webView.addJavascriptInterface(new JsBridge(BalanceWebActivity.this), "AndroidWebView");
		url = "https://test1.citycard.example/intelligenceCard-weChat/app/selectAmt.jsp";
		 
		Log.i("======", "url:" + url);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebClient());
	}
	
	private class JsBridge {

		private Context context;

		public JsBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void showInfoFromJs(String name) {
			// toast显示js传递过来的值 name
			Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
		}

	}
	
	private class WebClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			webView.loadUrl(url);
			// Loading the URL here and returning true keeps navigation in this WebView instead of
			// handing it to another app.
			return true;
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
			super.onPageStarted(webView, url, bitmap);
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
		}

		@Override
		public void onReceivedSslError(WebView webView, SslErrorHandler error, SslError sslError) {
			// 证书校验失败时不继续加载
			error.cancel();
		}

	}

	public void initData() {

		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance_web);
		findViews();
		initWebView();
		initData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the WebView built in initWebView; onCreate always creates it, so it is non-null
		// here.
		webView.destroy();
	}

}
