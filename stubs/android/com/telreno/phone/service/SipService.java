/*
 * Stand-in for the SIP engine service: the SIP stack, the VoIP network and the call audio are a
 * device and servers that are not rebuilt here. It answers the app's binding with an
 * ISipService, checks the account and logs the call it would place, and reloads or drops the
 * accounts it holds on ACTION_SIP_REQUEST_RESTART and ACTION_OUTGOING_UNREGISTER.
 */
package com.telreno.phone.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.telreno.phone.api.ISipService;
import com.telreno.phone.api.SipProfile;
import com.telreno.phone.db.DBProvider;

import java.util.ArrayList;
import java.util.List;

public class SipService extends Service {

	private static final String TAG = "SipService";
	public static final String ACTION_SIP_REQUEST_RESTART = "com.telreno.phone.service.ACTION_SIP_REQUEST_RESTART";
	public static final String ACTION_OUTGOING_UNREGISTER = "com.telreno.phone.service.ACTION_OUTGOING_UNREGISTER";

	/** The SIP URIs of the calls placed, in order. */
	public final List<String> placedCalls = new ArrayList<String>();
	/** The accounts registered with the SIP network. */
	public List<SipProfile> accounts = new ArrayList<SipProfile>();

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void makeCallWithOptions(String number, int accountId, Bundle options) throws RemoteException {
			SipProfile account = SipProfile.getProfileFromDbId(SipService.this, accountId,
					DBProvider.ACCOUNT_FULL_PROJECTION);
			if (account.id == -1) {
				throw new RemoteException("No account " + accountId);
			}
			String uri = "sip:" + number + "@" + account.reg_uri.replaceFirst("^sip:", "");
			placedCalls.add(uri);
			Log.i(TAG, "Placing call to " + uri + " as " + account.acc_id);
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_SIP_REQUEST_RESTART.equals(intent.getAction())) {
				accounts = SipProfile.getAllProfiles(context, false);
			} else {
				accounts = new ArrayList<SipProfile>();
			}
			Log.i(TAG, intent.getAction() + ": " + accounts.size() + " account(s) registered");
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(ACTION_SIP_REQUEST_RESTART);
		filter.addAction(ACTION_OUTGOING_UNREGISTER);
		registerReceiver(receiver, filter);
		accounts = SipProfile.getAllProfiles(this, false);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
