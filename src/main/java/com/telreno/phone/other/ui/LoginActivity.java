/*
 * Handles sign-in for a phone-number account. The form is filled from the saved country code,
 * number and password, and a login starts by itself when all three are stored; with no saved code,
 * the code may default from the SIM's country instead. AsyncLogin removes the stored SIP profiles,
 * fetches a phone id, then verifies the credentials. On success the UI thread writes a SIP account
 * built from the form, saves the credentials in appSettings, and sends login, contact-upload and
 * alarm broadcasts. It then opens SipHome, first submitting device info once through
 * AsyncGetClientInfo; saveAccount relies on the `account` loaded in onCreate.
 */
package com.telreno.phone.other.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.api.SipProfile;
import com.telreno.phone.api.SipUri;
import com.telreno.phone.db.DBProvider;
import com.telreno.phone.other.db.CountryCodeDao;
import com.telreno.phone.other.db.model.CountryCode;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.model.User;
import com.telreno.phone.other.util.AndroidInfoUtil;
import com.telreno.phone.other.util.EventBroadcastHelper;
import com.telreno.phone.other.util.EventType;
import com.telreno.phone.other.util.NetworkUtil;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceManager;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.GetClientInfoResponse;
import com.telreno.phone.other.ws.response.GetPhoneIdResponse;
import com.telreno.phone.other.ws.response.LoginVerifyResponse;
import com.telreno.phone.ui.SipHome;
import com.telreno.phone.utils.Log;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity{

	public static final String TAG = "LoginActivity";
	
	/**
	 * Request code for SelectCountryActivity, whose result carries the chosen code in the
	 * "CountryCode" extra.
	 */
	private final int REQUEST_CHOOSE_COUNTRY_CODE = 1001;
	
	private TextView countryCodeTextView;
	private TextView tipsTextView;
	private EditText phoneNumberEditText;
	private EditText userPassEditText;
	
	private SimpleDialog progressDialog;
	
	/**
	 * Request code for ResetPasswordRequestActivity; a successful result may hand back
	 * KEY_COUNTRY_CODE and KEY_PHONE_NUM to refill the form.
	 */
	private final int REQUEST_RESET_PASSWORD = 1002;
	
	public static final String KEY_COUNTRY_CODE = "LoginActivity.KEY_COUNTRY_CODE";
	public static final String KEY_PHONE_NUM = "LoginActivity.KEY_PHONE_NUM";
	
	/**
	 * saveAccount fills this profile and inserts it while its id is -1, otherwise it updates the
	 * row with that id.
	 */
	protected SipProfile account = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		
		// The profile for id -1 is fetched here; saveAccount later treats an id still equal to -1
		// as a row not yet stored.
		account = SipProfile.getProfileFromDbId(this,
				-1L, DBProvider.ACCOUNT_FULL_PROJECTION);
		
		countryCodeTextView = (TextView) findViewById(R.id.countryCodeTextView);
		phoneNumberEditText = (EditText) findViewById(R.id.phoneNumberEditText);
		userPassEditText = (EditText) findViewById(R.id.userPassEditText);
		tipsTextView = (TextView) findViewById(R.id.tipsTextView);
		
		// Rejects any insertion containing a non-digit: returning "" drops all the inserted text
		// and null keeps it, so pasting "12a3" inserts nothing while "123" goes in unchanged.
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					if (!Character.isDigit(source.charAt(i))) {
						return "";
					}
				}
				return null;
			}
		};
		// setFilters replaces any filters set on the view before, so only this digit check
		// applies.
		phoneNumberEditText.setFilters(new InputFilter[] { filter });
		
		String countryCode = appSettings.getUserCountryCode();
		String phoneNumber = appSettings.getUserPhoneNumber();
		String userPass = appSettings.getUserPass();
		countryCodeTextView.setText(countryCode);
		phoneNumberEditText.setText(phoneNumber);
		userPassEditText.setText(userPass);
		
		// sim country code default
		if (TextUtils.isEmpty(countryCode)) {
			// Only reached with no saved country code, so auto-login is skipped; the code is
			// looked up from the SIM's ISO country in the user's language and stays blank if the
			// ISO or the lookup is missing.
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String countryIso = AndroidInfoUtil.getSimCountryIso(tm);
			if (!TextUtils.isEmpty(countryIso)) {
				CountryCodeDao cc = CountryCodeDao.getInstance(this);
				CountryCode model = cc.getByIso(countryIso, appSettings.getUserLanguage());
				if (model != null) {
					countryCodeTextView.setText(model.getCode());
				}
			}
		} else if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(userPass)) {
			// has logged in before, login automatically
			new AsyncLogin(countryCode, phoneNumber, userPass).execute();
		}
		
	}
	
	/**
	 * Logging in needs a connection and reads the three fields at click time; forgot-password
	 * passes on only a non-empty code and number.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			// Goes back to StartActivity and closes this screen, as onBackPressed does.
			startActivity(new Intent(this, StartActivity.class));
			finish();
			break;
		case R.id.countryCodeLayout:
			startActivityForResult(new Intent(this, SelectCountryActivity.class), REQUEST_CHOOSE_COUNTRY_CODE);
			break;
		case R.id.loginButton:
			if (NetworkUtil.isConnected(this)) {
				new AsyncLogin(getCountryCode(), getPhoneNumber(), getUserPass()).execute();
			} else {
				ToastUtil.showToast(this, getString(R.string.wrongnet));
			}
			break;
		case R.id.forgotPasswordButton: {
			String countryCode = getCountryCode();
			String phoneNum = getPhoneNumber();
			Intent intent = new Intent(this, ResetPasswordRequestActivity.class);
			if (!TextUtils.isEmpty(countryCode))
				intent.putExtra(ResetPasswordRequestActivity.KEY_COUNTRY_CODE, countryCode);
			if (!TextUtils.isEmpty(phoneNum))
				intent.putExtra(ResetPasswordRequestActivity.KEY_PHONE_NUM, phoneNum);
			startActivityForResult(intent, REQUEST_RESET_PASSWORD);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_CHOOSE_COUNTRY_CODE: {
			if (resultCode == RESULT_OK) {
				// Only RESULT_OK replaces the shown code; a cancelled pick keeps the previous one.
				countryCodeTextView.setText(data.getStringExtra("CountryCode"));
			}
			break;
		}
		case REQUEST_RESET_PASSWORD: {
			// Each field is replaced only if its extra is present, so the password box and any
			// field not returned keep their text.
			if (resultCode == RESULT_OK && data != null) {
				if (data.hasExtra(KEY_COUNTRY_CODE))
					countryCodeTextView.setText(data.getStringExtra(KEY_COUNTRY_CODE));
				if (data.hasExtra(KEY_PHONE_NUM))
					phoneNumberEditText.setText(data.getStringExtra(KEY_PHONE_NUM));
			}
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back leads to StartActivity rather than the previous screen, and finish drops the login
		// screen.
		startActivity(new Intent(this, StartActivity.class));
		finish();
	}
	
	/**
	 * onPreExecute shows the progress dialog, doInBackground clears old profiles and calls the two
	 * web services, and onPostExecute acts on the result on the UI thread.
	 */
	private class AsyncLogin extends AsyncTask<Void, Void, LoginVerifyResponse> {
		
		private String countryCode;
		private String phoneNumber;
		private String userPass;
		private String userName;
		
		public AsyncLogin(String countryCode, String phoneNumber, String userPass) {
			this.countryCode = countryCode;
			this.phoneNumber = phoneNumber;
			this.userPass = userPass;
			// The user name is derived once from the constructor's code and number and reused for
			// loginVerify and both broadcasts.
			userName = AppSettings.parseUserName(countryCode, phoneNumber);
		}
		
		@Override
		protected void onPreExecute() {
			// Kept in the activity field so onPostExecute can dismiss it.
			progressDialog = new SimpleDialog(LoginActivity.this, R.layout.dialog_httping);
			progressDialog.show();
			progressDialog.setText(R.id.title, R.string.login);
			progressDialog.setText(R.id.tv_content, R.string.logintips);
			super.onPreExecute();
		}
		@Override
		protected LoginVerifyResponse doInBackground(Void... params) {
			try {
				// Old profiles are removed before any network call; a failure here is only logged
				// and login carries on.
				deleteOlderAccounts();
			} catch (Exception ex) {
				Log.e(TAG, "error in AsyncLogin.doInBackground()", ex);
			}
			
			GetPhoneIdResponse getPhoneIdResponse = WebServiceHelper.getPhoneId(WebServiceManager.GETPHONEID_TYPE_ANDROID);
			WebServiceResult getPhoneIdResult = WebServiceHelper.parseWebServiceResult(
					getPhoneIdResponse, getApplicationContext());
			LoginVerifyResponse response = null;
			// A phone-id error or an empty id skips loginVerify; the stand-alone response then
			// holds only the phone-id call's result, so onPostExecute reports that failure.
			if (getPhoneIdResult.hasError() || TextUtils.isEmpty(getPhoneIdResponse.getPhoneId())) {
				response = new LoginVerifyResponse();
				response.setResult(getPhoneIdResponse.getResult());
			} else {
				// The phone id is stored before verification, so it stays saved even if the login
				// that follows fails.
				appSettings.setUserPhoneId(getPhoneIdResponse.getPhoneId());
				response = WebServiceHelper.loginVerify(userName, userPass);
			}
			return response;
		}

		@Override
		protected void onPostExecute(LoginVerifyResponse result) {
			super.onPostExecute(result);
			// Dismissed before the result is parsed, whether login worked or not.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
				
			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result,
					getApplicationContext());
			if (!wsResult.hasError()) {
				// saveAccount builds the SIP account from the form as it is now, not from this
				// task's fields; for an auto-login these match because onCreate filled the form
				// with the stored values.
				saveAccount();
				appSettings.setUserPhoneNumber(phoneNumber);
				appSettings.setUserCountryCode(countryCode);
				appSettings.setUserPass(userPass);
				appSettings.setCallbackPhoneNumber(phoneNumber);
				appSettings.setCallbackCountryCode(countryCode);
				// The event's User is read back from appSettings, so the setters above must run
				// first for it to carry these values.
				broadcastLoginSuccessfulEvent();
				
				// start contacts upload service
				Intent contactsIntent = new Intent("com.telreno.phone.other.service.ACTION_START_CONTACTS_UPLOAD");
				// setPackage limits delivery to this app; the extras give the receiver the
				// credentials, phone id and server settings for the upload.
				contactsIntent.putExtra("com.telreno.phone.other.service.KEY_USERNAME", userName);
				contactsIntent.putExtra("com.telreno.phone.other.service.KEY_USERPASS", userPass);
				contactsIntent.putExtra("com.telreno.phone.other.service.KEY_PHONEID", appSettings.getUserPhoneId());
				contactsIntent.putExtra("com.telreno.phone.other.service.KEY_SERVER", appSettings.getServerInUse());
				contactsIntent.putExtra("com.telreno.phone.other.service.KEY_USE_SSL", appSettings.getServerUseSSL());
				contactsIntent.setPackage(getPackageName());
				sendBroadcast(contactsIntent);
				
				// register alarm as soon as login successful
				Intent alarmIntent = new Intent("com.telreno.phone.other.service.ACTION_REGISTER_ALARM");
				alarmIntent.putExtra("com.telreno.phone.other.service.KEY_USERNAME", userName);
				alarmIntent.putExtra("com.telreno.phone.other.service.KEY_USERPASS", userPass);
				alarmIntent.putExtra("com.telreno.phone.other.service.KEY_PHONEID", appSettings.getUserPhoneId());
				alarmIntent.setPackage(getPackageName());
				sendBroadcast(alarmIntent);
				
				// Device info is sent once; after AsyncGetClientInfo sets the flag, later logins
				// go straight to SipHome.
				if (appSettings.getHasSubmitClientInfo()) {
					startHomePage();
				} else
					new AsyncGetClientInfo().execute();
			} else {
				// On failure the server message shows in a toast and in the tips text, and the
				// screen stays open for another try.
				ToastUtil.showToast(LoginActivity.this,
						getString(R.string.logincheck) + "\n" + wsResult.getReturnMessage());
				tipsTextView.setText(wsResult.getReturnMessage());
			}
		}
		
		/**
		 * Deletes every stored profile one row at a time by id; a null list or null entry is
		 * skipped.
		 */
		private void deleteOlderAccounts() {
			ArrayList<SipProfile> slist = SipProfile.getAllProfiles(LoginActivity.this, false);
			if (slist != null) {
				// Delete account currently in db
				for (SipProfile account : slist) {
					if (account != null) {
						int deletedCount = getContentResolver().delete(
								ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
								null, null);
						Log.i(TAG, "log out, delete " + deletedCount + " account !");
					}
				}
			}
		}
	}
	
	/**
	 * Collects model, OS and SDK version, manufacturer, SIM country, network type, IMEI and IMSI
	 * plus the stored number, phone id and user name, and sends them in one call.
	 */
	private class AsyncGetClientInfo extends AsyncTask<String, String, GetClientInfoResponse> {

		@Override
		protected GetClientInfoResponse doInBackground(String... params) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String phone_model = AndroidInfoUtil.getModelName();
			String phone_os = AndroidInfoUtil.getAndroidOsVersion();
			String andridsdk = AndroidInfoUtil.getAndroidSDKVersion() + "";
			String manufacture = AndroidInfoUtil.getManufacturerName() + "";
			String country = AndroidInfoUtil.getSimCountryIso(tm);
			// Reports "wifi" on a Wi-Fi connection, otherwise the SIM's network type.
			String access_net = NetworkUtil.getConnectedNetworkType(LoginActivity.this) == NetworkUtil.NetworkType.WIFI ? "wifi" : AndroidInfoUtil.getSimNetworkType(tm);
			String operators = appSettings.getUserPhoneNumber();
			String imei = AndroidInfoUtil.getImei(tm);
			String imsi = AndroidInfoUtil.getImsi(tm);
			String phoneId = appSettings.getUserPhoneId();
			String username = appSettings.getUserName();
			return WebServiceHelper.getClientInfo(phone_model, phone_os, country, imei, imsi,
					access_net, operators, andridsdk, manufacture, phoneId, username);
		}

		@Override
		protected void onPostExecute(GetClientInfoResponse result) {
			super.onPostExecute(result);
			// The flag is set whatever the response holds, so submission is not repeated and the
			// home page opens either way.
			appSettings.setHasSubmitClientInfo(true);
			startHomePage();
		}
	}
	
	/**
	 * The event carries a User built from the stored code, number and password, not from the form.
	 */
	private void broadcastLoginSuccessfulEvent() {
		EventBroadcastHelper helper = EventBroadcastHelper.getInstance(this);
		User user = new User(appSettings.getUserCountryCode(), appSettings.getUserPhoneNumber(),
				appSettings.getUserPass());
		helper.broadcastEvent(EventType.LOGIN, user);
	}

	private void startHomePage() {
		Intent startPage = new Intent(LoginActivity.this,
				SipHome.class);
		startActivity(startPage);
		// finish keeps the login screen out of the back stack.
		finish();
	}

	private void saveAccount() {
		account.wizard = "Expert";
		account = buildAccount(account);
		// update the account in Database
		if (account.id == -1L) {
			Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI,
					account.getDbContentValues());
			account.id = ContentUris.parseId(uri);
		} else {
			getContentResolver().update(
					ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
					account.getDbContentValues(), null, null);
		}
		// The restart request is broadcast only after the account row is written.
		Intent intent = new Intent("com.telreno.phone.service.ACTION_SIP_REQUEST_RESTART");
		sendBroadcast(intent);
		appSettings.setUserActivated(true);
	}

	/**
	 * Reads the current form fields: display name and user name are code plus number, so "86" and
	 * "1380000" give "861380000", the password becomes the digest secret, and the registrar also
	 * serves as the only proxy.
	 */
	private SipProfile buildAccount(SipProfile account) {
		Log.d(TAG, "begin of save ....");
		// Extract data and save everything to the account object
		account.display_name = getCountryCode() + getPhoneNumber();
		// The account id is the encoded user name wrapped as "<sip:user@host>", with the same host
		// as regUri.
		account.acc_id = "<sip:" + SipUri.encodeUser(getCountryCode() + getPhoneNumber()) + "@" + 
				(new StringBuilder("sip").append(".").append("provider").append(".exa").append("mple").toString()).trim() + ">";String regUri = "sip:" + "sip" + "." + "provider" + ".exa" + "mple";
		account.reg_uri = regUri;
		account.proxies = new String[] { regUri };

		// Accept any realm
		account.realm = "*";
		
		account.username = getCountryCode() + getPhoneNumber();
		account.data = getUserPass();
		account.scheme = "Digest";
		account.datatype = 0;

		account.transport = 3;
		account.allow_via_rewrite = true;

		account.try_clean_registers = 1;
		return account;
	}
	
	/**
	 * All three getters trim, so " 123 " is used as "123".
	 */
	private String getPhoneNumber() {
		return phoneNumberEditText.getText().toString().trim();
	}

	private String getUserPass() {
		return userPassEditText.getText().toString().trim();
	}
	
	private String getCountryCode() {
		return countryCodeTextView.getText().toString().trim();
	}
}
