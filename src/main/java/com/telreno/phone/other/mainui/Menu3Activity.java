/*
 * Runs the dial pad screen. onCreate loads the layout, shows the user's stored country code, binds
 * CallHelper's service and listens for a local broadcast that fills in code and number; onDestroy
 * undoes both. Button presses reach onClick, which edits the number, opens the country picker, or
 * validates the input and hands a call to CallHelper. Back closes the SipHome host rather than
 * finishing this activity.
 */
package com.telreno.phone.other.mainui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telreno.phone.R;
import com.telreno.phone.other.mainui.Constants.CallMethod;
import com.telreno.phone.other.ui.SelectCountryActivity;
import com.telreno.phone.other.util.CallHelper;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.ui.SipHome;

import java.util.Arrays;

/**
 * The keypad tab: a country code, a number typed on the pad, and VoIP or callback calls through
 * CallHelper. The contacts tab fills code and number through a local broadcast.
 */
public class Menu3Activity extends Activity {

	/**
	 * Senders must use this action through LocalBroadcastManager; a system-wide broadcast never
	 * reaches the receiver.
	 */
	public static final String INTENT_FILTER_ACTION = "com.telreno.phone.other.mainui.Menu3Activity.broadcast";
	private static final int REQUEST_CODE_COUNTRY = 1;

	private Button countryCodeButton;
	private EditText phoneNumberEditText;
	private CallHelper callHelper;

	/**
	 * Both extras are applied as given; a missing one sets its view's text to null, which shows as
	 * empty.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			countryCodeButton.setText(intent.getStringExtra("KEY_COUNTRY_CODE"));
			phoneNumberEditText.setText(intent.getStringExtra("KEY_PHONE_NUMBER"));
		}
	};

	private final CallHelper.CallListener callListener = new CallHelper.CallListener() {
		public void onPrepare() {
		}

		public void onNetworkError() {
			ToastUtil.showToast(Menu3Activity.this, R.string.wrongnet);
		}

		public void onRequestSent() {
		}

		public void onError() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_menu3);
		countryCodeButton = (Button) findViewById(R.id.countryCodeButton);
		phoneNumberEditText = (EditText) findViewById(R.id.phoneNumberEditText);
		// Starts from the stored country code; a broadcast or the picker may replace it later.
		countryCodeButton.setText(AppSettings.getInstance().getUserCountryCode());

		callHelper = CallHelper.getInstance(this);
		// Each bind here is matched by unbindService in onDestroy.
		callHelper.bindService();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(INTENT_FILTER_ACTION));
	}

	@Override
	protected void onDestroy() {
		// Unregistering first keeps a late broadcast from writing into the views of a destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		callHelper.unbindService();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consumes Back and calls SipHome.instance.close(false) instead of finishing this
			// activity.
			SipHome.instance.close(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.countryCodeButton:
			startActivityForResult(new Intent(this, SelectCountryActivity.class), REQUEST_CODE_COUNTRY);
			break;
		case R.id.deleteButton:
			String number = phoneNumberEditText.getText().toString();
			// Removes one trailing character; on an empty field nothing happens.
			if (number.length() > 0) {
				phoneNumberEditText.setText(number.substring(0, number.length() - 1));
			}
			break;
		case R.id.voipButton:
			call(CallMethod.SIP_CALL);
			break;
		case R.id.callbackButton:
			call(CallMethod.CALL_BACK);
			break;
		default:
			// a key of the pad: its text is the digit
			phoneNumberEditText.append(((Button) v).getText());
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or one that returns no data, keeps the current code.
		if (requestCode == REQUEST_CODE_COUNTRY && resultCode == RESULT_OK && data != null) {
			countryCodeButton.setText(data.getStringExtra("CountryCode"));
		}
	}

	/** Checks as the contact detail screen does, then calls. */
	private void call(CallMethod callMethod) {
		String countryCode = countryCodeButton.getText().toString();
		// Only the number is trimmed; the code is taken from the button text exactly as shown.
		String phoneNumber = phoneNumberEditText.getText().toString().trim();
		// Checks run in order: empty number first, then missing code, then a leading zero.
		if (TextUtils.isEmpty(phoneNumber)) {
			ToastUtil.showToast(this, R.string.invalid_phone_number_message);
		} else if (TextUtils.isEmpty(countryCode)) {
			ToastUtil.showToast(this, R.string.select_country_code_before_call_message);
		} else if (!Arrays.asList(AppSettings.ALLOW_LEADING_ZERO_COUNTRY_CODES).contains(countryCode)
				&& phoneNumber.startsWith("0")) {
			// For code "44" and number "0207" the call is refused; for code "39" the same number
			// passes because that code is listed in ALLOW_LEADING_ZERO_COUNTRY_CODES.
			ToastUtil.showToast(this, R.string.error_dial_phone_num_no_leading_zero);
		} else {
			callHelper.makeCall(callMethod, countryCode, phoneNumber, callListener);
		}
	}
}
