/*
 * Runs once per process start and hands the application context to the three app-wide singletons
 * in onCreate.
 */
package com.telreno.phone;

import android.app.Application;

import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.util.ContactPhotoLoader;
import com.telreno.phone.other.util.ContactsHelper;

/**
 * Gives the settings and the contact helpers the application context before any screen starts.
 */
public class TelrenoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// AppSettings.getInstance returns null for every caller until this line has run.
		AppSettings.init(this);
		ContactsHelper.getInstance().init(this);
		ContactPhotoLoader.getInstance().init(this);
	}
}
