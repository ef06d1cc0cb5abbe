package com.telreno.phone.other.ui;

import com.telreno.phone.R;

/** The operator's calling-plan page. */
public class CallingPlanActivity extends WebViewBaseActivity {

	@Override
	protected void loadContent() {
		webViewTitle.setText(getString(R.string.calling_plan));
		loadUrl(getString(R.string.url_calling_plan));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.layout_web_page);
	}
}
