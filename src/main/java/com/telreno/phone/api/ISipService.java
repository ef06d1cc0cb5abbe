/*
 * Declares the single call the SIP service offers, plus a Stub that serves it inside the same
 * process.
 */
package com.telreno.phone.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The SIP service's interface. The service runs in the app's process, so its binder is the Stub
 * itself.
 */
public interface ISipService extends IInterface {

	void makeCallWithOptions(String number, int accountId, Bundle options) throws RemoteException;

	abstract class Stub extends Binder implements ISipService {

		private static final String DESCRIPTOR = "com.telreno.phone.api.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISipService asInterface(IBinder obj) {
			// A binder from another process has no local interface attached, so this returns null
			// instead of a proxy.
			return obj == null ? null : (ISipService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
