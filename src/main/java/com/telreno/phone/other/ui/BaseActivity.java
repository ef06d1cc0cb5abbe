/*
 * Base activity that reads the shared AppSettings instance in onCreate, so subclasses can use
 * appSettings once super.onCreate has run.
 */
package com.telreno.phone.other.ui;

import android.app.Activity;
import android.os.Bundle;

import com.telreno.phone.other.mainui.AppSettings;

public class BaseActivity extends Activity {
	
	private static final String TAG = "BaseActivity";
	
	protected AppSettings appSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appSettings = AppSettings.getInstance();

		
	}
}
