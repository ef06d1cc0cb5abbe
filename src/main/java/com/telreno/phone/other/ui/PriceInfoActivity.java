/*
 * Shows the price-information page in a web view with JavaScript enabled. It supplies the layout
 * and URL through the overridden hooks and maps the left button to back navigation.
 */
package com.telreno.phone.other.ui;

import android.os.Bundle;
import android.view.View;

import com.telreno.phone.R;

public class PriceInfoActivity extends WebViewBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Set after super.onCreate, which is where webView becomes available to this class.
		webView.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	protected void loadContent() {
		webViewTitle.setText(getString(R.string.price_info));
		loadUrl(getString(R.string.url_price_info));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.layout_price_info);
	}
}
