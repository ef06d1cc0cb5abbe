package com.telreno.phone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The SIP stack's preferences, in the default SharedPreferences.
 */
public class PreferencesWrapper {

	private final SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** The folder the SIP engine writes call recordings to. */
	public static File getRecordsFolder(Context context) {
		return new File(Environment.getExternalStorageDirectory(), "telreno/records");
	}
}
