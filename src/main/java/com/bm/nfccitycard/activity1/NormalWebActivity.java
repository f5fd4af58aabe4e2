/*
 * Shows the instructions page in an in-app WebView under the title "使用说明"; onCreate binds the
 * title, sets up the WebView and loads instructionsUrl. The inner client keeps every link inside
 * the same WebView and stops loading when a certificate check fails. The WebView is destroyed
 * together with the activity.
 */
package com.bm.nfccitycard.activity1;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;

public class NormalWebActivity extends BaseActivity
{
	private WebView		webView;
	private String		url;
	private TextView		titleView	= null;
	/** The instructions page that this screen shows; a setting, so that runs can point it elsewhere. */
	public static String instructionsUrl = "http://e.eqxiu.com/s/39nquFlB";
	
	public void findViews()
	{
		titleView = (TextView) findViewById(R.id.tv_titlebar_title);
		titleView.setText("使用说明");
	}
	
	@SuppressWarnings("deprecation")
	public void initWebView()
	{
		webView = (WebView) findViewById(R.id.webView_payOrder);
		WebSettings settings = webView.getSettings();
		// A wide viewport plus overview mode applies the page's own viewport width and zooms out
		// to fit the screen width on the first load.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		
		// Read each time initWebView runs, so a change to the static field only affects screens
		// created afterwards.
		url = instructionsUrl;
		Log.i("======", "url:" + url);
		webView.loadUrl(url);
		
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
			// Loading the link here and returning true keeps navigation inside this WebView
			// instead of passing the link to another app.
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
	
	public void setListeners()
	{
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_normal_web);
		
		findViews();
		initWebView();
		setListeners();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Precondition: initWebView has run in onCreate; otherwise webView is null here.
		webView.destroy();
	}
	
}
