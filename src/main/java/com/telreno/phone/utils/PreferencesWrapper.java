/*
 * Opens the default SharedPreferences for the given context in its constructor and keeps them in
 * its one field.
 */
package com.telreno.phone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The SIP stack's preferences, in the default SharedPreferences.
 */
public class PreferencesWrapper {

	private final SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
}
