/*
 * Places outgoing calls in one of three ways and reports progress to a CallListener: SIP and free
 * calls go through a bound ISipService, and callback calls go through a web service request. A
 * single lazily created instance keeps the Context from its first getInstance call together with
 * the service reference, which the ServiceConnection sets on connect and clears on disconnect.
 * bindService must therefore have connected before SIP or free calls do anything. makeCall
 * dispatches on CallMethod, and the network work runs in AsyncTask subclasses whose onPostExecute
 * calls back the listener, shows toasts and writes the call record.
 */
package com.telreno.phone.other.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.telreno.phone.R;
import com.telreno.phone.api.ISipService;
import com.telreno.phone.api.SipProfile;
import com.telreno.phone.other.db.CallRecordDao;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.mainui.Constants.CallMethod;
import com.telreno.phone.other.mainui.Constants.CallRecordType;
import com.telreno.phone.other.ui.CallBackWaitingActivity;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceManager;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.BackCallResponse;
import com.telreno.phone.other.ws.response.GetRegStateResponse;
import com.telreno.phone.plugins.telephony.CallHandler;
import com.telreno.phone.utils.CallHandlerPlugin;
import com.telreno.phone.utils.Compatibility;
import com.telreno.phone.utils.PreferencesWrapper;

import java.util.Map;

public class CallHelper {
	private static final String TAG = "CallHelper";
	private static CallHelper instance;
	private Context context;
	private AppSettings appSettings;
	/**
	 * Set and cleared only by connection, and null until the service is bound, which makes SIP and
	 * free calls return without any listener callback.
	 */
	private ISipService sipService;
	private PreferencesWrapper prefsWrapper;
	/**
	 * The GSM call handler component, compared in makeSipCall against the handler strings via
	 * flattenToString.
	 */
	private ComponentName callHandler;

	private CallHelper(Context context) {
		this.context = context;
		this.appSettings = AppSettings.getInstance();
		if (prefsWrapper == null) {
			prefsWrapper = new PreferencesWrapper(context);
		}
		callHandler = new ComponentName(this.context, CallHandler.class);
	}

	/**
	 * Later calls return the first instance and ignore their context argument.
	 */
	public static CallHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CallHelper(context);
		}
		return instance;
	}

	protected String getUserIdentifier() {
		return AppSettings.getInstance().getUserName();
	}

	public void bindService() {
		try {
			// Binds through the application context, the same context that unbindService uses with
			// the same connection object.
			context.getApplicationContext().bindService(new Intent("com.telreno.phone.service.SipService")
					.setPackage(context.getPackageName()), connection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.e(TAG, "unable to bind service", e);
		}
	}

	public void unbindService() {
		try {
			context.getApplicationContext().unbindService(connection);
		} catch (Exception e) {
			Log.e(TAG, "unable to unbind service", e);
		}
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			sipService = ISipService.Stub.asInterface(service);
			Log.i(TAG, "service bind ok");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
			Log.i(TAG, "service bind failed");
		}
	};

	/**
	 * Each path that calls onPrepare later calls one of onNetworkError, onRequestSent or onError.
	 */
	public interface CallListener {
		void onPrepare();

		void onNetworkError();

		void onRequestSent();

		void onError();
	}

	public void makeCall(CallMethod callMethod, String countryCode, String phoneNumber, CallListener listener) {
		// The default full number is a plain concatenation, so "86" and "13800000000" give
		// "8613800000000".
		makeCall(callMethod, countryCode, phoneNumber, countryCode + phoneNumber, listener);
	}

	public void makeCall(CallMethod callMethod, String countryCode, String phoneNumber, String fullPhoneNumber,
			CallListener listener) {
		// Any CallMethod other than the three handled here does nothing and calls no listener
		// method.
		switch (callMethod) {
		case FREE_CALL:
			makeFreeCall(countryCode, phoneNumber, fullPhoneNumber, listener);
			break;
		case SIP_CALL:
			makeSipCall(countryCode, phoneNumber, fullPhoneNumber, listener);
			break;
		case CALL_BACK:
			makeCallBack(countryCode, phoneNumber, fullPhoneNumber, listener);
			break;
		default:
			break;
		}
	}

	public void makeCallBack(String countryCode, String phoneNumber, String fullPhoneNumber, CallListener listener) {
		listener.onPrepare();
		if (NetworkUtil.isConnected(context)) {
			new AsyncCallBack(appSettings.getUserName(), appSettings.getUserPass(), appSettings.getUserPhoneId(),
					appSettings.getCallbackFullNumber(), listener).execute(fullPhoneNumber);
			// The record is written as soon as the request is started, whether or not the web
			// service later accepts it.
			CallRecordDao.getInstance(context).insertNew(countryCode, phoneNumber, CallRecordType.OUT,
					CallMethod.CALL_BACK, getUserIdentifier());
		} else {
			listener.onNetworkError();
		}
	}

	private void makeFreeCall(String countryCode, String phoneNumber, String fullPhoneNumber, CallListener listener) {
		makeSipCall(countryCode, phoneNumber, fullPhoneNumber, true, listener);
	}

	private void makeSipCall(String countryCode, String phoneNumber, String fullPhoneNumber, CallListener listener) {
		makeSipCall(countryCode, phoneNumber, fullPhoneNumber, false, listener);
	}

	private void makeSipCall(String countryCode, String phoneNumber, String fullPhoneNumber, boolean freeCall,
			CallListener listener) {
		// Without a bound service the call is dropped silently, and not even onPrepare runs.
		if (sipService != null) {
			listener.onPrepare();
			if (NetworkUtil.isConnected(context)) {
				Long accountToUse = -1L;
				SipProfile acc = new SipProfile();
				Map<String, String> handlers = CallHandlerPlugin.getAvailableCallHandlers(context);
				boolean includeGsm = Compatibility.canMakeGSMCall(context);
				// acc.id is overwritten on each pass, so it ends up holding the account of the
				// last handler that was not skipped.
				for (String handler : handlers.values()) {
					// Skip the GSM handler when GSM calls are not possible
					if (handler.equals(callHandler.flattenToString()) && !includeGsm) {
						continue;
					}
					acc.id = CallHandlerPlugin.getAccountIdForCallHandler(context, handler);
				}

				if (acc != null) {
					accountToUse = 1L;
				}
				if (accountToUse >= 0) {
					new AsyncSipCall(countryCode, phoneNumber, accountToUse.intValue(), freeCall, listener)
							.execute(fullPhoneNumber);
				} else {
					listener.onError();
				}
			} else {
				listener.onNetworkError();
			}
		}
	}

	/**
	 * For free calls, first asks the web service whether the target number is registered online,
	 * while other SIP calls skip the check. Dialing and the call record happen on the main thread
	 * in onPostExecute.
	 */
	private class AsyncSipCall extends AsyncTask<String, Void, Boolean> {

		private String countryCode;
		private String phoneNumber;
		private String fullPhoneNumber;
		private String regStateMessage;
		private int accountId;
		private boolean isFreeCall = false;
		private CallListener listener;
		// The service bound when the call started: a disconnect during the check then fails the
		// call with a RemoteException, not a null service.
		private ISipService service = sipService;

		public AsyncSipCall(String countryCode, String phoneNumber, int accountId, boolean isFreeCall,
				CallListener listener) {
			this.countryCode = countryCode;
			this.phoneNumber = phoneNumber;
			this.accountId = accountId;
			this.isFreeCall = isFreeCall;
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(String... p) {
			boolean result = false;
			fullPhoneNumber = p[0];
			if (isFreeCall) {
				// The result stays false when the service answers without error but the state is
				// not online; regStateMessage is set only on an error reply.
				GetRegStateResponse response = WebServiceHelper.getRegState(fullPhoneNumber);
				WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(response, context);
				if (!wsResult.hasError()) {
					if (response.getState().equals(WebServiceManager.GETREGSTATE_STATE_ONLINE)) {
						result = true;
					}
				} else {
					regStateMessage = wsResult.getReturnMessage();
				}
			} else {
				result = true;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				try {
					// A prefix picks the route, "0002" for free calls and "0001" for SIP calls,
					// and then separators are removed. For example, a SIP call to "86-10 1234"
					// dials "000186101234".
					String callNumber = (isFreeCall ? "0002" : "0001") + fullPhoneNumber;
					callNumber = PhoneNumberUtils.stripSeparators(callNumber);
					service.makeCallWithOptions(callNumber, accountId, null);
					// The record is written only after the service accepted the request without a
					// RemoteException.
					CallRecordDao.getInstance(context).insertNew(countryCode, phoneNumber, CallRecordType.OUT,
							isFreeCall ? CallMethod.FREE_CALL : CallMethod.SIP_CALL, getUserIdentifier());
					listener.onRequestSent();
				} catch (RemoteException e) {
					Log.e(TAG, "unable to make call", e);
					listener.onError();
					ToastUtil.showToast(context, R.string.make_call_failure_message);
				}
			} else {
				listener.onError();
				// The service's own message is shown only for a free call that got an error reply,
				// and any other failure shows the generic not-online text.
				if (isFreeCall && !TextUtils.isEmpty(regStateMessage)) {
					ToastUtil.showToast(context, regStateMessage);
				} else {
					ToastUtil.showToast(context, R.string.user_not_online_message);
				}
			}
		}

	}

	/**
	 * Asks the web service to connect the user's callback number with the target. The constructor
	 * takes the credentials and callback number from AppSettings, and execute supplies the target.
	 */
	private class AsyncCallBack extends AsyncTask<String, Void, BackCallResponse> {

		private String phone;
		private String password;
		private String id;
		private String calling;
		private CallListener listener;

		public AsyncCallBack(String phone, String password, String id, String calling, CallListener listener) {
			this.phone = phone;
			this.password = password;
			this.id = id;
			this.calling = calling;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected BackCallResponse doInBackground(String... p) {
			// phone, password and id carry the user's name, password and phone id, calling is the
			// callback number, and p[0] is the full target number.
			return WebServiceHelper.backCall(phone, password, id, calling, p[0]);
		}

		@Override
		protected void onPostExecute(BackCallResponse result) {
			super.onPostExecute(result);
			// On success the listener is told before the waiting screen starts, and on failure the
			// service's message is shown before onError.
			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, context);
			if (!wsResult.hasError()) {
				listener.onRequestSent();
				Intent intent = new Intent(context, CallBackWaitingActivity.class);
				context.startActivity(intent);
			} else {
				ToastUtil.showToast(context, wsResult.getReturnMessage());
				listener.onError();
			}
		}
	}

}
