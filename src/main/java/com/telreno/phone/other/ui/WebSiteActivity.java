package com.telreno.phone.other.ui;

import com.telreno.phone.R;
import com.telreno.phone.other.util.MD5Util;

/** Top-up on the operator's web site, signed in with the account and its password hash. */
public class WebSiteActivity extends WebViewBaseActivity {

	@Override
	protected void loadContent() {
		webViewTitle.setText(getString(R.string.website_recharge));
		String userName = appSettings.getUserName();
		String passHash = MD5Util.MD5(userName + MD5Util.MD5(appSettings.getUserPass()).toLowerCase());
		loadUrl(getString(R.string.url_website_recharge, userName, passHash));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.layout_web_page);
	}
}
