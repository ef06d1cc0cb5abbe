/*
 * Second step of a password reset: it takes the country code and phone number passed in by the
 * launching screen, collects a verification code and a new password typed twice, checks them
 * locally, then sends them to the web service on a background task. On success it returns
 * RESULT_OK with the same country code and phone number under the request screen's extra keys,
 * then closes. On failure it shows the server's message and stays open for another try. The
 * progress dialog field is shared by the activity and the task: it is created before the call and
 * dismissed after it.
 */
package com.telreno.phone.other.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.telreno.phone.R;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.ResetPasswordResponse;

public class ResetPasswordActivity extends BaseActivity {
    public static final String TAG = "ResetPasswordActivity";

    /**
     * Extra keys are prefixed with the class tag; the caller must supply both, or onCreate
     * finishes the screen.
     */
    public static final String KEY_COUNTRY_CODE = TAG + ".KEY_COUNTRY_CODE";
    public static final String KEY_PHONE_NUMBER = TAG + ".KEY_PHONE_NUM";

    private EditText verifyCodeEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    private CheckBox displayPasswordCheckbox;

    /**
     * Null until the first submit; each submit creates a new dialog in onPreExecute, and
     * onPostExecute dismisses it.
     */
    private SimpleDialog progressDialog;

    /**
     * Read once from the launching intent, used to build the user name for the request, and echoed
     * back in the result.
     */
    private String countryCode;
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_reset_password);

        verifyCodeEditText = (EditText) findViewById(R.id.verifyCodeEditText);
        newPasswordEditText = (EditText) findViewById(R.id.newPasswordEditText);
        confirmPasswordEditText = (EditText) findViewById(R.id.confirmPasswordEditText);

        displayPasswordCheckbox = (CheckBox) findViewById(R.id.displayPasswordCheckbox);
        // Toggling the box switches both password fields between visible and masked text; the
        // verification code field is left alone.
        displayPasswordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                displayPassword(isChecked);
            }
        });

        if (getIntent() != null) {
            if (getIntent().hasExtra(KEY_COUNTRY_CODE)) {
                countryCode = getIntent().getStringExtra(KEY_COUNTRY_CODE);
            }
            if (getIntent().hasExtra(KEY_PHONE_NUMBER)) {
                phoneNumber = getIntent().getStringExtra(KEY_PHONE_NUMBER);
            }
        }

        // Both values are needed later to build the user name, so the screen finishes if either is
        // null or empty; TextUtils.isEmpty treats both cases alike.
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phoneNumber)) {
            finish();
        }
    }

    /**
     * The left button leaves like back. The right button starts the reset only when validate
     * passes, passing the code and password read from the fields at that moment. Other view ids
     * are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                onBackPressed();
                break;
            case R.id.btn_right:
                if (validate()) {
                    new AsyncResetPassword(getVerifyCode(), getNewPassword()).execute();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * setInputType replaces the whole type, so the masked case must repeat TYPE_CLASS_TEXT
     * together with the password variation; plain TYPE_CLASS_TEXT shows the characters.
     */
    private void displayPassword(boolean isDisplay) {
        if (isDisplay) {
            newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: all three fields
     * filled, new password length, then both passwords equal. For example, "abc12" typed twice
     * fails on length before the two are compared. The verification code is only checked for
     * emptiness.
     */
    private boolean validate() {
        String verifyCode = getVerifyCode();
        String newPassword = getNewPassword();
        String confirmPassword = getConfirmPassword();

        // Check empty
        if (TextUtils.isEmpty(verifyCode) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            ToastUtil.showToast(this, R.string.reset_password_step2_empty_message);
            return false;
        }

        // Check length
        if (newPassword.length() < 6 || newPassword.length() > 20) {
            ToastUtil.showToast(this, R.string.error_pwd_length);
            return false;
        }

        // Check if password is the same
        if (!newPassword.equals(confirmPassword)) {
            ToastUtil.showToast(this, R.string.error_pwd_not_same);
            return false;
        }

        return true;
    }

    private String getVerifyCode() {
        return verifyCodeEditText.getText().toString();
    }

    private String getNewPassword() {
        return newPasswordEditText.getText().toString();
    }

    private String getConfirmPassword() {
        return confirmPasswordEditText.getText().toString();
    }

    /**
     * The identity goes back under ResetPasswordRequestActivity's keys, not this class's, so the
     * previous screen can read it with its own constants.
     */
    private void setSuccessResult() {
        Intent intent = new Intent();
        intent.putExtra(ResetPasswordRequestActivity.KEY_COUNTRY_CODE, countryCode);
        intent.putExtra(ResetPasswordRequestActivity.KEY_PHONE_NUM, phoneNumber);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * One reset call: the dialog shows on the UI thread, the network call runs on a worker thread,
     * and the outcome is handled back on the UI thread.
     */
    private class AsyncResetPassword extends AsyncTask<Void, Void, ResetPasswordResponse> {
        private String verifyCode;
        private String newPassword;

        /**
         * Values are captured at click time, so edits made while the request runs don't change
         * what is sent.
         */
        public AsyncResetPassword(String verifyCode, String newPassword) {
            this.verifyCode = verifyCode;
            this.newPassword = newPassword;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new SimpleDialog(ResetPasswordActivity.this, R.layout.dialog_httping);
            progressDialog.show();
            progressDialog.setText(R.id.title, R.string.reset_password_title);
            progressDialog.setText(R.id.tv_content, R.string.loading);
            super.onPreExecute();
        }

        @Override
        protected ResetPasswordResponse doInBackground(Void... params) {
            // The account name is built from the activity's stored country code and phone number,
            // not from anything typed on this screen.
            String username = AppSettings.parseUserName(countryCode, phoneNumber);
            return WebServiceHelper.resetPassword(username, verifyCode, newPassword);
        }

        @Override
        protected void onPostExecute(ResetPasswordResponse result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The response becomes an error flag and a message. Success toasts, then returns the
            // result and closes; on failure the fields stay filled for a retry.
            WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, getApplicationContext());
            if (!wsResult.hasError()) {
                ToastUtil.showToast(ResetPasswordActivity.this, R.string.reset_password_step2_success_message);
                setSuccessResult();
            } else {
                ToastUtil.showToast(ResetPasswordActivity.this, wsResult.getReturnMessage());
            }
        }
    }
}
