package com.telreno.phone.other.ui;

import com.telreno.phone.R;

/** The operator's terms of use. */
public class TermsOfUseActivity extends WebViewBaseActivity {

	@Override
	protected void loadContent() {
		webViewTitle.setText(getString(R.string.terms_of_use));
		loadUrl(getString(R.string.url_terms_of_use));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.layout_web_page);
	}
}
