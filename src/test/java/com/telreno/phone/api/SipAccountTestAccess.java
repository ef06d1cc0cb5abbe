package com.telreno.phone.api;

import android.content.Context;

/** Lets tests of other packages save an account as the log-in screen does. */
public class SipAccountTestAccess {
	public static long saveAccount(Context context, String user, String password) {
		return SipAccountTest.saveAccount(context, user, password);
	}
}
