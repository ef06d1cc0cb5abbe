/*
 * First step of a password reset: the user confirms a country code and a digits-only phone number,
 * and the app asks the web service to start a reset for that account. On success it opens
 * ResetPasswordActivity with the same values. Prefill comes from stored settings, is overridden by
 * intent extras, and, if no country code results, falls back to the SIM's country looked up in the
 * local country table. Two request codes route results: a country picked in SelectCountryActivity
 * replaces the displayed code, and a finished reset is passed up to the caller under
 * LoginActivity's keys before this screen closes.
 */
package com.telreno.phone.other.ui;

import android.content.Context;
import android.content.Intent;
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
import com.telreno.phone.other.db.CountryCodeDao;
import com.telreno.phone.other.db.model.CountryCode;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.util.AndroidInfoUtil;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.ResetPasswordRequestResponse;

public class ResetPasswordRequestActivity extends BaseActivity {
    public static final String TAG = "ResetPasswordRequestActivity";

    /**
     * Read from the launching intent for prefill, and also read from ResetPasswordActivity's
     * result, which uses these same keys.
     */
    public static final String KEY_COUNTRY_CODE = TAG + ".KEY_COUNTRY_CODE";
    public static final String KEY_PHONE_NUM = TAG + ".KEY_PHONE_NUM";

    /**
     * onActivityResult tells the two child screens apart by these request codes.
     */
    private final int REQUEST_CHOOSE_COUNTRY_CODE = 1001;
    private final int REQUEST_RESET_PASSWORD = 1002;

    private TextView countryCodeTextView;
    private EditText phoneNumberEditText;

    private SimpleDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_reset_password_request);

        countryCodeTextView = (TextView) findViewById(R.id.countryCodeTextView);
        phoneNumberEditText = (EditText) findViewById(R.id.phoneNumberEditText);

        // Rejects any inserted chunk that contains a non-digit by returning an empty replacement,
        // so pasting "12a3" inserts nothing at all. Returning null keeps the chunk as typed.
        InputFilter digitInputFilter = new InputFilter() {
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
        // setFilters replaces the whole filter array, so this digit filter is the only one on the
        // field.
        phoneNumberEditText.setFilters(new InputFilter[]{digitInputFilter});

        // Precedence is intent extras over stored user values. Only the country code gets a
        // further SIM fallback below, and only when it is still empty.
        String countryCode = appSettings.getUserCountryCode();
        String phoneNumber = appSettings.getUserPhoneNumber();
        if (getIntent() != null) {
            if (getIntent().hasExtra(KEY_COUNTRY_CODE)) {
                countryCode = getIntent().getStringExtra(KEY_COUNTRY_CODE);
            }
            if (getIntent().hasExtra(KEY_PHONE_NUM)) {
                phoneNumber = getIntent().getStringExtra(KEY_PHONE_NUM);
            }
        }

        // The SIM lookup needs a non-empty ISO code and a matching row for the user's language. If
        // either is missing, the code stays empty and validate later blocks the request.
        if (TextUtils.isEmpty(countryCode)) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String countryIso = AndroidInfoUtil.getSimCountryIso(tm);
            if (!TextUtils.isEmpty(countryIso)) {
                CountryCode cc = CountryCodeDao.getInstance(this).getByIso(countryIso, appSettings.getUserLanguage());
                if (cc != null) {
                    countryCode = cc.getCode();
                }
            }
        }

        countryCodeTextView.setText(countryCode);
        phoneNumberEditText.setText(phoneNumber);
    }

    /**
     * The right button validates, then starts the request with trimmed values. The country-code
     * row opens the picker, whose answer arrives in onActivityResult.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:
                if (validate()) {
                    new AsyncRequestResetPassword(getCountryCode(), getPhoneNumber()).execute();
                }
                break;
            case R.id.countryCodeLayout:
                startActivityForResult(new Intent(this, SelectCountryActivity.class), REQUEST_CHOOSE_COUNTRY_CODE);
                break;
        }
    }

    /**
     * A picked country arrives in SelectCountryActivity's "CountryCode" extra. A successful reset
     * is re-keyed from this class's keys to LoginActivity's, copying only the extras that are
     * present, and this screen then closes with RESULT_OK. A reset that does not return RESULT_OK
     * leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHOOSE_COUNTRY_CODE:
                if (resultCode == RESULT_OK) {
                    countryCodeTextView.setText(data.getStringExtra("CountryCode"));
                }
                break;
            case REQUEST_RESET_PASSWORD:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent();
                    if (data != null) {
                        if (data.hasExtra(KEY_COUNTRY_CODE)) {
                            intent.putExtra(LoginActivity.KEY_COUNTRY_CODE, data.getStringExtra(KEY_COUNTRY_CODE));
                        }
                        if (data.hasExtra(KEY_PHONE_NUM)) {
                            intent.putExtra(LoginActivity.KEY_PHONE_NUM, data.getStringExtra(KEY_PHONE_NUM));
                        }
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Checks stop at the first failure: either field empty, then a non-digit in the phone number.
     * An empty string passes isDigitsOnly, which is why emptiness is checked first.
     */
    private boolean validate() {
        String countryCode = countryCodeTextView.getText().toString();
        String phoneNumber = phoneNumberEditText.getText().toString();

        if ("".equals(phoneNumber) || "".equals(countryCode)) {
            ToastUtil.showToast(this, R.string.reset_password_step1_empty_message);
            return false;
        }

        if (!TextUtils.isDigitsOnly(phoneNumber)) {
            ToastUtil.showToast(this, R.string.error_phonenum_digit_only);
            return false;
        }

        return true;
    }

    /**
     * Passes the trimmed values, read again from the views, and waits for the outcome under
     * REQUEST_RESET_PASSWORD.
     */
    private void startResetPasswordActivity() {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        intent.putExtra(ResetPasswordActivity.KEY_COUNTRY_CODE, getCountryCode());
        intent.putExtra(ResetPasswordActivity.KEY_PHONE_NUMBER, getPhoneNumber());
        startActivityForResult(intent, REQUEST_RESET_PASSWORD);
    }

    private String getPhoneNumber() {
        return phoneNumberEditText.getText().toString().trim();
    }

    private String getCountryCode() {
        return countryCodeTextView.getText().toString().trim();
    }

    /**
     * Asks the server to begin a reset; success moves on to the code-and-password step, and
     * failure shows the server's message here.
     */
    private class AsyncRequestResetPassword extends AsyncTask<Void, Void, ResetPasswordRequestResponse> {
        private String countryCode;
        private String phoneNumber;

        public AsyncRequestResetPassword(String countryCode, String phoneNumber) {
            this.countryCode = countryCode;
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new SimpleDialog(ResetPasswordRequestActivity.this, R.layout.dialog_httping);
            progressDialog.show();
            progressDialog.setText(R.id.title, R.string.reset_password_title);
            progressDialog.setText(R.id.tv_content, R.string.loading);
            super.onPreExecute();
        }

        @Override
        protected ResetPasswordRequestResponse doInBackground(Void... params) {
            // Builds the account name from the captured values through the same
            // AppSettings.parseUserName call that ResetPasswordActivity uses for the second step.
            // Only the user name is sent.
            String username = AppSettings.parseUserName(countryCode, phoneNumber);
            return WebServiceHelper.resetPasswordRequest(username);
        }

        @Override
        protected void onPostExecute(ResetPasswordRequestResponse result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The activity's progressDialog field is dismissed before the result is parsed, so the
            // dialog closes whether the call succeeded or not.
            WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, getApplicationContext());
            if (!wsResult.hasError()) {
                startResetPasswordActivity();
            } else {
                ToastUtil.showToast(ResetPasswordRequestActivity.this, wsResult.getReturnMessage());
            }
        }
    }
}
