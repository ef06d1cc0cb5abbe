/*
 * Shows the signed-in user's recharge record in a WebView. JavaScript is enabled when the screen
 * is created. loadContent sets the title and builds the page URL from the stored user name and a
 * hash of the user name and password.
 */
package com.telreno.phone.other.ui;

import android.os.Bundle;
import android.view.View;

import com.telreno.phone.R;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.util.MD5Util;

public class RechargeRecordActivity extends WebViewBaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		btn_left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		// JavaScript is turned on here in onCreate, after the base class has set up webView.
		webView.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	protected void loadContent()
	{
		webViewTitle.setText(getString(R.string.recharge_record));
		String userName = AppSettings.getInstance().getUserName();
		String userPass = AppSettings.getInstance().getUserPass();
		loadUrl(getString(R.string.url_recharge_record, userName,
				getPassHash(userName, userPass)));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.layout_recharge_record);
	}

	private String getPassHash(String userName, String pwd)
	{
		// The password is hashed in two steps: the lowercase MD5 of the password is appended to
		// the user name, and that string is hashed again. The second result keeps whatever case
		// MD5Util returns.
		pwd = MD5Util.MD5(pwd).toLowerCase();
		pwd = MD5Util.MD5(userName + pwd);
		return pwd;
	}
}
