package com.telreno.phone.plugins.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The call handler of the phone's own line: a number it receives (as tel: data) goes to the
 * device's dialer.
 */
public class CallHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getData() != null) {
			Intent dial = new Intent(Intent.ACTION_DIAL, intent.getData());
			dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dial);
		}
	}
}
