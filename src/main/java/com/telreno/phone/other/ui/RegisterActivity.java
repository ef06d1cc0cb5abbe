/*
 * Collects a country code, phone number and password for a new account, validates them, and hands
 * them to SmsVerifyActivity. The country code is prefilled from the SIM country, or chosen in
 * SelectCountryActivity. When SMS verification returns RESULT_OK, onRegisterSuccess broadcasts a
 * login event, sends contacts-upload and alarm-registration broadcasts, and opens SipHome. Leaving
 * through the left button or Back goes to StartActivity.
 */
package com.telreno.phone.other.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.api.SipProfile;
import com.telreno.phone.db.DBProvider;
import com.telreno.phone.other.db.CountryCodeDao;
import com.telreno.phone.other.db.model.CountryCode;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.model.User;
import com.telreno.phone.other.util.AndroidInfoUtil;
import com.telreno.phone.other.util.EventBroadcastHelper;
import com.telreno.phone.other.util.EventType;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.ui.SipHome;

import java.util.Arrays;
import java.util.List;

public class RegisterActivity extends BaseActivity implements View.OnClickListener
{
	private static final String TAG = "RegisterActivity";
	protected SipProfile sipAccount = null;

	/**
	 * Request codes separate the country-picker result from the SMS verification result in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_SELECT_COUNTRY_CODE = 1;
	private static final int REQUEST_CODE_SMS_VERIFY = 2;

	private static final String KEY_UI_MESSAGE = "KEY_PROGRESS_DIALOG_MESSAGE";

	private TextView termsOfUseTextView;
	private TextView countryCodeEditText;
	private EditText phoneNumberEditText;
	private EditText passwordEditText;
	private EditText repeatPasswordEditText;
	private CheckBox agreeCheckbox;

	private SimpleDialog progressDialog;
	private String countryCode;
	private String phoneNumber;
	private String password;

	private Handler uiHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// 1: progress text update, 2: toast prompt
			if (msg.what == 1)
			{
				Bundle bundle = msg.getData();
				String string = bundle.getString(KEY_UI_MESSAGE);
				progressDialog.setText(R.id.tv_content, string);
			}
			else if (msg.what == 2)
			{
				Bundle bundle = msg.getData();
				String string = bundle.getString(KEY_UI_MESSAGE);
				ToastUtil.showToast(RegisterActivity.this, string);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_register);
		sipAccount = SipProfile.getProfileFromDbId(this, -1L,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		countryCodeEditText = (TextView) findViewById(R.id.countryCodeEditText);
		countryCodeEditText.setText("");
		phoneNumberEditText = (EditText) findViewById(R.id.phoneNumberEditText);
		phoneNumberEditText.setText("");
		// Rejects a whole inserted chunk if any character in it is not a digit. Returning "" drops
		// the insertion, and returning null keeps it, so pasting "12a3" inserts nothing.
		InputFilter filter = new InputFilter()
		{
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend)
			{
				CharSequence result = null;
				for (int i = start; i < end; i++)
				{
					if (!Character.isDigit(source.charAt(i)))
					{
						result = "";
						break;
					}
				}
				return result;
			}
		};
		phoneNumberEditText.setFilters(new InputFilter[]
		{ filter });
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		repeatPasswordEditText = (EditText) findViewById(R.id.repeatPasswordEditText);
		agreeCheckbox = (CheckBox) findViewById(R.id.agreeCheckbox);
		agreeCheckbox.setChecked(false);
		termsOfUseTextView = (TextView) findViewById(R.id.termsOfUseTextView);
		termsOfUseTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Built once here, before any request runs, so the handler can update its tv_content text.
		progressDialog = new SimpleDialog(this, R.layout.dialog_httping);
		// initialize the country code from the SIM country
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The code stays empty when the SIM reports no country or the DAO finds no entry for that
		// ISO code in the user's language.
		String countryIso = AndroidInfoUtil.getSimCountryIso(tm);
		if (!TextUtils.isEmpty(countryIso))
		{
			CountryCodeDao countryCodeDao = CountryCodeDao.getInstance(this);
			CountryCode countryCodeInfo = countryCodeDao.getByIso(countryIso,
					appSettings.getUserLanguage());
			if (countryCodeInfo != null)
			{
				countryCodeEditText.setText(countryCodeInfo.getCode());
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_left:
			// 返回
			back();
			break;
		case R.id.btn_right:
			next();
			break;
		case R.id.code:
			startSelectCountryActivity();
			break;
		case R.id.termsOfUseTextView:
			startActivity(new Intent(this, TermsOfUseActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a RESULT_OK from the picker reads the "CountryCode" extra, so cancelling leaves the
		// field as it was.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case REQUEST_CODE_SELECT_COUNTRY_CODE:
			if (resultCode == RESULT_OK)
			{
				countryCodeEditText
				.setText(data
				.getStringExtra("CountryCode"));
			}
			break;
		case REQUEST_CODE_SMS_VERIFY:
			if (resultCode == RESULT_OK)
			{
				// Registration completes only after SMS verification reports success; the fields
				// checked in next() were passed to that screen.
				onRegisterSuccess();
			}
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// back() opens StartActivity and finishes this screen, so Back always returns to the start
		// screen.
		back();
	}

	private void back()
	{
		startActivity(new Intent(this, StartActivity.class));
		finish();
	}

	private void next()
	{
		// The checks run in a fixed order and stop at the first failure with one toast: empty
		// fields, digits only, password length, matching passwords, accepted terms, then the
		// leading-zero rule.
		countryCode = countryCodeEditText.getText().toString();
		phoneNumber = phoneNumberEditText.getText().toString();
		password = passwordEditText.getText().toString();
		String repeatPassword = repeatPasswordEditText.getText().toString();
		if ("".equals(countryCode))
		{
			ToastUtil.showToast(this, R.string.countcode_notnull);
		} else if ("".equals(phoneNumber))
		{
			ToastUtil.showToast(this, R.string.phone_notnull);
		} else if ("".equals(password))
		{
			ToastUtil.showToast(this, R.string.password_notnull);
		} else
			if ("".equals(repeatPassword))
			{
				ToastUtil.showToast(this, R.string.confirm_password);
			} else if (!validatePhoneNumber(phoneNumber))
			{
				// 验证手机号号码是否全数字
				ToastUtil
				.showToast(this, R.string.error_phonenum_digit_only);
			}
				// 验证密码长度
				else
					if (password.length() < 6 || password.length() > 20)
					{
						ToastUtil.showToast(this, R.string.error_pwd_length);
					}
					// 两次输入的密码须一致
					else if (!password.equals(repeatPassword))
					{
						ToastUtil.showToast(this, R.string.error_pwd_not_same);
					}
					// 需选中同意服务条款及隐私权政策
					else if (!agreeCheckbox.isChecked())
					{
						ToastUtil.showToast(this, R.string.pls_readme);
					} else
						if (!checkLeadingZero(countryCode, phoneNumber))
						{
							// 以这些国家的区域号码输入时，注册帐号需要输入手机号前面的0，其余的地方需要去掉0
							ToastUtil
							.showToast(
							this,
							R.string.error_register_phone_num_no_leading_zero);
						} else
						{
							startSmsVerifyActivity();
						}
	}

	/**
	 * <pre>
	 * 验证手机号号码是否全数字
	 * </pre>
	 */
	private boolean validatePhoneNumber(String phoneNumber)
	{
		return TextUtils.isDigitsOnly(phoneNumber);
	}

	/**
	 * <pre>
	 * 这些国家的区域号码输入时，输入手机号前面的0，其余的地方需要去掉0
	 * </pre>
	 */
	private boolean checkLeadingZero(String countryCode, String phoneNumber)
	{
		List<String> countryCodeList = Arrays
				.asList(AppSettings.ALLOW_LEADING_ZERO_COUNTRY_CODES);
		// Returns true if the code is in the allowed list or the number has no leading 0. For
		// example, a code outside the list with "0912" returns false, and next() shows the
		// leading-zero toast.
		return countryCodeList.contains(countryCode)
				|| !phoneNumber.startsWith("0");
	}

	private void broadcastLoginSuccessfulEvent()
	{
		EventBroadcastHelper eventBroadcastHelper = EventBroadcastHelper
				.getInstance(this);
		// The event carries whatever country code, phone number and password appSettings holds at
		// the time of the call, not the fields typed on this screen.
		User user = new User(appSettings.getUserCountryCode(),
				appSettings.getUserPhoneNumber(), appSettings.getUserPass());
		eventBroadcastHelper.broadcastEvent(EventType.LOGIN, user);
	}

	private void onRegisterSuccess()
	{
		// The login event is sent first, then the two package-scoped broadcasts with the stored
		// credentials, and only then does the home screen open and this one finish.
		broadcastLoginSuccessfulEvent();

		// start contacts upload
		Intent contactsUploadIntent = new Intent(
				"com.telreno.phone.other.service.ACTION_START_CONTACTS_UPLOAD");
		contactsUploadIntent.putExtra("com.telreno.phone.other.service.KEY_USERNAME",
				appSettings.getUserName());
		contactsUploadIntent.putExtra("com.telreno.phone.other.service.KEY_USERPASS",
				appSettings.getUserPass());
		contactsUploadIntent.putExtra("com.telreno.phone.other.service.KEY_PHONEID",
				appSettings.getUserPhoneId());
		contactsUploadIntent.putExtra("com.telreno.phone.other.service.KEY_SERVER",
				appSettings.getServerInUse());
		contactsUploadIntent.putExtra("com.telreno.phone.other.service.KEY_USE_SSL",
				appSettings.getServerUseSSL());
		// setPackage limits delivery to receivers inside this app, so the credential extras are
		// not broadcast to other apps.
		contactsUploadIntent.setPackage(getPackageName());
		sendBroadcast(contactsUploadIntent);

		// register alarm
		Intent registerAlarmIntent = new Intent(
				"com.telreno.phone.other.service.ACTION_REGISTER_ALARM");
		registerAlarmIntent.putExtra("com.telreno.phone.other.service.KEY_USERNAME",
				appSettings.getUserName());
		registerAlarmIntent.putExtra("com.telreno.phone.other.service.KEY_USERPASS",
				appSettings.getUserPass());
		registerAlarmIntent.putExtra("com.telreno.phone.other.service.KEY_PHONEID",
				appSettings.getUserPhoneId());
		registerAlarmIntent.setPackage(getPackageName());
		sendBroadcast(registerAlarmIntent);

		startHomeActivity();
	}

	private void startHomeActivity()
	{
		Intent intent = new Intent(this, SipHome.class);
		startActivity(intent);
		// Finishing here means Back from SipHome does not return to the registration form.
		finish();
	}

	private void startSelectCountryActivity()
	{
		Intent intent = new Intent(this, SelectCountryActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SELECT_COUNTRY_CODE);
	}

	private void startSmsVerifyActivity()
	{
		Intent intent = new Intent(this, SmsVerifyActivity.class);
		// These three values are the ones checked in next() just before this call, because
		// startSmsVerifyActivity is reached only when every check passes.
		intent.putExtra(SmsVerifyActivity.KEY_COUNTRY_CODE, countryCode);
		intent.putExtra(SmsVerifyActivity.KEY_PHONE_NUMBER, phoneNumber);
		intent.putExtra(SmsVerifyActivity.KEY_PASSWORD, password);
		startActivityForResult(intent, REQUEST_CODE_SMS_VERIFY);
	}
}
