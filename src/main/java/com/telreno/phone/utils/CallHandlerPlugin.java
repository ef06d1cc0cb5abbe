/*
 * Maps the one non-SIP call handler, the telephony CallHandler component, to and from an account
 * id. A handler is keyed by the flattened string of its ComponentName. Both methods build that
 * string the same way, so they agree.
 */
package com.telreno.phone.utils;

import android.content.ComponentName;
import android.content.Context;

import com.telreno.phone.plugins.telephony.CallHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The call handlers the app offers besides its SIP accounts: the phone's own line, through
 * plugins.telephony.CallHandler.
 */
public class CallHandlerPlugin {

	/** Account id of the phone's own line; SIP account ids are never negative. */
	public static final long GSM_ACCOUNT_ID = -2;

	/** The handlers by flattened component name. */
	public static Map<String, String> getAvailableCallHandlers(Context context) {
		// The key and the value are the same flattened name, so the map always holds exactly one
		// entry.
		Map<String, String> handlers = new HashMap<String, String>();
		String gsm = new ComponentName(context, CallHandler.class).flattenToString();
		handlers.put(gsm, gsm);
		return handlers;
	}

	public static long getAccountIdForCallHandler(Context context, String handler) {
		// Any other string, including null, yields -1, because String.equals returns false for it.
		return new ComponentName(context, CallHandler.class).flattenToString().equals(handler) ? GSM_ACCOUNT_ID : -1;
	}
}
