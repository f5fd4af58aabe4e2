/*
 * Shows either an HTML string or a URL from the intent in a WebView, with a progress bar and a
 * navigation-bar title. initData reads the extras, turns on JavaScript, DOM storage, the database
 * and the app cache, attaches both clients and starts loading. The chrome client drives the
 * progress bar and may replace the title with the page's own. The back key steps through WebView
 * history before closing the activity.
 */
package com.bm.nfccitycard.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.view.NavigationBar;

public class WebActivity extends BaseActivity {

	private WebView webView;
	private ProgressBar progressBar;
	private String htmlContent;

	private NavigationBar navBar;

	/**
	 * Starts as true, but initData replaces it with the "isOverrideTitle" extra (default false).
	 * That assignment happens only after loading has begun.
	 */
	private boolean overrideTitle = true;       //标题覆盖开关

	private String title = "";

	/**
	 * Shows the bar on every update and hides it once progress reaches 100. A finished page
	 * therefore leaves no bar visible.
	 */
	private void updateProgress(int progress) {
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(progress);
		if (progress >= 100) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel(); // Do not load pages with invalid SSL certificates
		}
	};

	private WebChromeClient webChromeClient= new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			updateProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String strtitle) {
			if(overrideTitle){
				navBar.setTitle(strtitle);
			}
			super.onReceivedTitle(view, strtitle);
		}
	};

	public void findViews() {
		webView = (WebView) findViewById(R.id.web);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		navBar = (NavigationBar) findViewById(R.id.navi);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initData() {
		htmlContent = getIntent().getStringExtra("html");
		title = getIntent().getStringExtra("title");
		navBar.setTitle(title);

		navBar.setBackListener(null);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		webView.requestFocus();
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		// A non-empty "html" extra takes priority and is loaded with an empty base URL. Otherwise
		// the "url" extra is loaded.
		if (htmlContent != null && htmlContent.length() > 0) {
			webView.loadDataWithBaseURL("", htmlContent,
					"text/html", "utf-8", "");
		} else {
			webView.loadUrl(getIntent().getStringExtra("url"));
		}

		overrideTitle = getIntent().getBooleanExtra("isOverrideTitle",false);

	}

	public void initListeners() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		findViews();
		initData();
		initListeners();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With page history present, the back key steps back one page. With no history, it closes
		// the activity.
		if ((webView.canGoBack()) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			webView.goBack();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Other keys return false, so they are not consumed here.
		return false;
	}
}
