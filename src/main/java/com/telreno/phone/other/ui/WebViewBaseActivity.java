package com.telreno.phone.other.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telreno.phone.R;

/**
 * A screen that shows one web page: each subclass gives its layout (holding btn_left, webViewTitle
 * and webView) and loads its page in loadContent().
 */
public abstract class WebViewBaseActivity extends BaseActivity {

	protected View btn_left;
	protected WebView webView;
	protected TextView webViewTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		btn_left = findViewById(R.id.btn_left);
		webView = (WebView) findViewById(R.id.webView);
		webViewTitle = (TextView) findViewById(R.id.webViewTitle);
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		loadContent();
	}

	protected abstract void setContentView();

	protected abstract void loadContent();

	protected void loadUrl(String url) {
		webView.loadUrl(url);
	}
}
