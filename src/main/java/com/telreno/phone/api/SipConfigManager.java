/*
 * Writes one boolean SIP setting, by key, into the app's default preferences file.
 */
package com.telreno.phone.api;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stores the SIP stack's preferences in the default SharedPreferences.
 */
public class SipConfigManager {

	public static void setPreferenceBooleanValue(Context context, String key, boolean value) {
		// commit writes synchronously, so the value is stored before this returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}
}
