/*
 * Reports whether the device can place ordinary phone calls, by asking PackageManager for the
 * telephony feature.
 */
package com.telreno.phone.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Compatibility {

	public static boolean canMakeGSMCall(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
}
