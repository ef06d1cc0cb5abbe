/*
 * Wraps the default SharedPreferences with boolean get and set helpers, and decides from the
 * active network whether incoming calls are allowed. isValidConnectionForIncoming classifies the
 * network with networkKind, then reads a key built from that kind. The allowed networks are
 * therefore exactly those whose use_<kind>_in flag is true.
 */
package com.telreno.phone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

/**
 * Reads and writes the SIP stack's preferences, in the default SharedPreferences.
 */
public class PreferencesProviderWrapper {

	private final Context context;
	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getPreferenceBooleanValue(String key) {
		// A key that was never written reads as false, so a network kind is refused until its
		// preference is set.
		return prefs.getBoolean(key, false);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		// commit writes synchronously and blocks the caller until the value is stored.
		prefs.edit().putBoolean(key, value).commit();
	}

	/** Whether calls may come in over the active network, by its use_*_in preference. */
	public boolean isValidConnectionForIncoming() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// With no network, or one still connecting, incoming calls are refused whatever the
		// preferences say.
		if (ni == null || !ni.isConnected()) {
			return false;
		}
		// Example: on a mobile HSPA link networkKind returns 3g, so the key read is use_3g_in.
		return getPreferenceBooleanValue("use_" + networkKind(ni) + "_in");
	}

	private static String networkKind(NetworkInfo ni) {
		if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		// Any type other than wifi or mobile, such as ethernet, falls into other.
		if (ni.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "other";
		}
		switch (ni.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "gprs";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "edge";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return "3g";
		// Mobile subtypes not listed above, including LTE, also map to other and share the
		// use_other_in flag.
		default:
			return "other";
		}
	}
}
