/*
 * Runs the voice variant of the same verification. It requests a code through the getSMSCode
 * service with the GETSMSCODE_PARA_LANG parameter and signs it with the phone id already kept in
 * the settings instead of fetching a new one. Each successful request starts a 60-second countdown
 * that blocks resending. Once MAX_RETRY_COUNT requests have been used up, the end of the countdown
 * sends the user back to StartActivity. A correct code saves the SIP account, updates the settings
 * and returns RESULT_OK. Unlike the SMS screen, a failed code request leaves this screen open and
 * shows no progress dialog.
 */
package com.telreno.phone.other.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.api.SipProfile;
import com.telreno.phone.api.SipUri;
import com.telreno.phone.db.DBProvider;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.util.MD5Util;
import com.telreno.phone.other.util.NetworkUtil;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceManager;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.GetSMSCodeResponse;
import com.telreno.phone.other.ws.response.UserVerifyResponse;
import com.telreno.phone.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SoundVerifyActivity extends BaseActivity implements View.OnClickListener {

	public static final String KEY_COUNTRY_CODE = "SoundVerifyActivity.KEY_COUNTRY_CODE";
	public static final String KEY_PHONE_NUMBER = "SoundVerifyActivity.KEY_PHONE_NUMBER";
	public static final String KEY_PASSWORD = "SoundVerifyActivity.KEY_PASSWORD";

	private static final String TAG = "SoundVerifyActivity";


	/** 验证码的最大请求次数 */
	private static final int MAX_RETRY_COUNT = 3;
	/** 验证码发送后的等待时间（秒） */
	private static final int MAX_WAITING_TIME_IN_SECOND = 60;

	/** 验证码 */
	private EditText etCode;
	/**
	 * Label that waitRunnable rewrites each second with the remaining time.
	 */
	private TextView resendButtonText;
	protected SipProfile account = null;
	private SimpleDialog progressDialog;

	private String phoneNumber;
	private String countryCode;
	private String password;
	private String verifyCode;

	/** 请求次数 */
	private int count = 0;
	/**
	 * Seconds left in the resend countdown; 0 means none is running, and only then does onClick
	 * allow a resend.
	 */
	private int timercount = 0;

	/**
	 * Bound to the main thread, so the countdown ticks posted from the Timer thread may update
	 * views.
	 */
	final Handler handler = new Handler();
	private Timer timer;

	private TimerTask timerTask;

	/**
	 * Each tick subtracts a second before testing, so from 60 the first, immediate tick shows 59
	 * and the 60th tick reaches 0, cancels the timer and clears the count from the label. When
	 * count has reached 3 by then, no further resend is offered: the user is told the tries are
	 * used up and is taken to StartActivity.
	 */
	private final Runnable waitRunnable = new Runnable() {
		@Override
		public void run() {
			timercount--;
			if (timercount <= 0) {
				// 计时器停止
				timer.cancel();
				resendButtonText.setText(getString(R.string.sound_verify_tips2));
				if (count >= MAX_RETRY_COUNT) {
					ToastUtil.showToast(SoundVerifyActivity.this, R.string.runoutoftimes);
					startActivity(new Intent(SoundVerifyActivity.this, StartActivity.class));
					SoundVerifyActivity.this.finish();
				}
			} else {
				resendButtonText.setText(getString(R.string.sound_verify_tips2) + " (" + timercount
						+ ")");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sound_verify);

		// saveAccount inserts this profile while its id is still -1 and updates its row otherwise.
		account = SipProfile.getProfileFromDbId(this, -1, DBProvider.ACCOUNT_FULL_PROJECTION);

		etCode = (EditText) findViewById(R.id.editText1);
		resendButtonText = (TextView) findViewById(R.id.resendButtonText);

		// The dialog is created up front because AsyncUserVerify shows and dismisses it without a
		// null check.
		progressDialog = new SimpleDialog(this, R.layout.dialog_httping);
		progressDialog.setText(R.id.title, R.string.logintips);
		progressDialog.setText(R.id.tv_content, R.string.logintips);

		phoneNumber = getIntent().getStringExtra(KEY_PHONE_NUMBER);
		countryCode = getIntent().getStringExtra(KEY_COUNTRY_CODE);
		password = getIntent().getStringExtra(KEY_PASSWORD);

		// The first request happens on opening, so count is already 1 when the user first sees the
		// screen.
		sendVerifyCode();

	}

	@Override
	protected void onDestroy() {
		// The countdown ends with the screen, so it neither updates nor restarts a finished one.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.resendButton:
			// A resend is accepted only once the countdown has finished.
			if (timercount <= 0) {
				sendVerifyCode();
			} else {
				ToastUtil.showToast(SoundVerifyActivity.this, R.string.pls_waitting);
			}
			break;
		case R.id.btn_left:

			super.onBackPressed();
			break;
		case R.id.btn_right:

			// Network and non-empty input are checked before the task starts, so a verify request
			// always carries a code.
			if (!NetworkUtil.isConnected(this)) {
				ToastUtil.showToast(this, getString(R.string.wrongnet));
				break;
			}

			verifyCode = etCode.getText().toString();
			if (TextUtils.isEmpty(verifyCode)) {
				ToastUtil.showToast(this, R.string.error_data_not_null);
				break;
			}

			new AsyncUserVerify().execute();

			break;
		default:
			break;
		}
	}

	/**
	 * count goes up before the limit test: calls 1, 2 and 3 send a request, and any later call
	 * only shows the out-of-tries toast.
	 */
	private void sendVerifyCode() {

		count++;
		Log.d(TAG, "第" + count + "次请求语音验证");
		if (count > MAX_RETRY_COUNT) {
			ToastUtil.showToast(this, getString(R.string.runoutoftimes));
		} else {
			new AsyncGetSMSCode().execute();
		}

	}

	private void waitTimeout() {
		timercount = MAX_WAITING_TIME_IN_SECOND;
		// Unlike the SMS screen, this Timer is not a daemon; it posts to handler once a second
		// starting at once, and onDestroy cancels it.
		timer = new Timer("scheduler" + count);
		// A TimerTask can only be scheduled once, so each countdown needs a new one
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(waitRunnable);
			}
		};
		timer.scheduleAtFixedRate(timerTask, 0, 1000);
	}

	/**
	 * An id of -1 is treated as having no row, so the profile is inserted and keeps the id parsed
	 * from the returned Uri; otherwise its row is updated. The restart broadcast follows the
	 * write, and the activation flag is set last.
	 */
	private void saveAccount() {

		account.wizard = "Expert";
		account = buildAccount(account);
		if (account.id == -1L) {
			Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI,
					account.getDbContentValues());
			account.id = ContentUris.parseId(uri);
		} else {
			getContentResolver()
					.update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
							account.getDbContentValues(), null, null);
		}
		// 重启服务
		Intent intent = new Intent("com.telreno.phone.service.ACTION_SIP_REQUEST_RESTART");
		this.sendBroadcast(intent);
		appSettings.setUserActivated(true);
	}

	/**
	 * Uses country code plus number, for example "44" + "7000000000" = "447000000000", as the user
	 * name, display name and encoded user part of the account id at the fixed domain. That domain
	 * also serves as registrar and sole proxy; the password is stored in data for Digest.
	 */
	private SipProfile buildAccount(SipProfile account) {
		final String domain = "sip.provider" + ".example";
		String acc;
		Log.d("Dev RegisterActivity.java", "begin of save ....");
		acc = countryCode + phoneNumber;
		account.display_name = acc;
		account.acc_id = "<sip:" + SipUri.encodeUser(acc) + "@" + domain.trim() + ">";
		String regUri = "sip:" + domain;
		String proxyUri = "sip:" + domain;
		account.reg_uri = regUri;
		account.proxies = new String[] {
			proxyUri
		};
		account.realm = "*";
		account.username = acc;
		account.data = password;
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = 3;
		account.allow_via_rewrite = true;
		account.try_clean_registers = 1;
		return account;
	}

	private void onVerifySuccess() {
		setResult(RESULT_OK);
		finish();
	}

	private class AsyncGetSMSCode extends AsyncTask<String, String, GetSMSCodeResponse> {

		@Override
		protected GetSMSCodeResponse doInBackground(String... params) {

			// The phone id comes from the settings, so a value must already have been stored
			// there.
			return WebServiceHelper.getSMSCode(
					AppSettings.parseUserName(countryCode, phoneNumber),
					appSettings.getUserPhoneId(), WebServiceManager.GETSMSCODE_PARA_LANG, getResources().getString(R.string.language));
		}

		@Override
		protected void onPostExecute(GetSMSCodeResponse result) {
			super.onPostExecute(result);

			WebServiceResult myResult = WebServiceHelper.parseWebServiceResult(result,
					getApplicationContext());
			// Only a successful request starts the countdown. On error the message is shown, the
			// screen stays open and timercount is unchanged.
			if (!myResult.hasError()) {
				ToastUtil.showToast(SoundVerifyActivity.this, R.string.notifycall);
				waitTimeout();
			} else {
				ToastUtil.showToast(SoundVerifyActivity.this, myResult.getReturnMessage());
			}
		}
	}

	private class AsyncUserVerify extends AsyncTask<String, String, UserVerifyResponse> {
		@Override
		protected void onPreExecute() {
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected UserVerifyResponse doInBackground(String... params) {

			// The stored phone id and the typed code must both parse as int. For example, code
			// 1234 with phone id 5000 gives the MD5 of "6234" as the sign.
			int phoneId = Integer.parseInt(appSettings.getUserPhoneId());
			String sign = MD5Util.MD5(String.valueOf(Integer.parseInt(verifyCode) + phoneId));
			return WebServiceHelper.userVerify(
					AppSettings.parseUserName(countryCode, phoneNumber), password, sign, countryCode);
		}

		@Override
		protected void onPostExecute(UserVerifyResponse result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			WebServiceResult myResult = WebServiceHelper.parseWebServiceResult(result,
					getApplicationContext());
			// The account is written before the settings are updated; the phone id is not
			// rewritten because it was read from the settings.
			if (!myResult.hasError()) {

				saveAccount();

				appSettings.setUserPhoneNumber(phoneNumber);
				appSettings.setUserCountryCode(countryCode);
				appSettings.setUserPass(password);
				appSettings.setCallbackPhoneNumber(phoneNumber);
				appSettings.setCallbackCountryCode(countryCode);

				onVerifySuccess();
			} else {
				ToastUtil.showToast(SoundVerifyActivity.this, myResult.getReturnMessage());
			}
		}
	}
}
