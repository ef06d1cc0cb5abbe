/*
 * Holds a SIP URI helper; with it, a space in the user becomes %20 while ';' and '?' pass through
 * unchanged.
 */
package com.telreno.phone.api;

import android.net.Uri;

public class SipUri {

	/** Escapes the user part of a SIP URI, keeping the characters RFC 3261 allows there. */
	public static String encodeUser(String user) {
		return Uri.encode(user, "-_.!~*'()&=+$,;?/");
	}
}
