/*
 * Shows the SMS record page in the shared web view, authenticating through the URL with the stored
 * account name and a password hash. It fills the WebViewBaseActivity hooks for layout and content
 * loading, and enables JavaScript on the web view.
 */
package com.telreno.phone.other.ui;

import android.os.Bundle;
import android.view.View;

import com.telreno.phone.R;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.util.MD5Util;

public class SmsRecordActivity extends WebViewBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		webView.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	protected void loadContent() {
        webViewTitle.setText(getString(R.string.sms_record));
        String account = AppSettings.getInstance().getUserName();
        String password = AppSettings.getInstance().getUserPass();

		// The url_sms_record format string receives the account as its first argument and the hash
		// as its second.
		loadUrl(getString(R.string.url_sms_record, account, getPassHash(account, password)));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.layout_sms_record);
	}
	
	/**
	 * The hash is MD5 of the account followed by the lowercased MD5 of the password. Only the
	 * inner hash is lowercased; the outer one keeps whatever case MD5Util returns.
	 */
	private String getPassHash(String account, String password) {
	    String md5Password = MD5Util.MD5(password).toLowerCase();
	    return MD5Util.MD5(account + md5Password);
    }
}
