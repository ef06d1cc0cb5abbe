/*
 * Changes the signed-in user's password through a web service, then forces a fresh login. A
 * confirm click runs, in order, local field validation, a network check, and a background update
 * call. A waiting dialog is shown while AsyncUpdatePassWord runs. On success the user's stored SIP
 * account row is deleted and the login screen is opened over the cleared stack. On failure the
 * service's message is shown and the user stays on the form.
 */
package com.telreno.phone.other.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.telreno.phone.R;
import com.telreno.phone.api.SipProfile;
import com.telreno.phone.other.util.NetworkUtil;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.UpdatePasswordResponse;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ChangePasswordActivity";

    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText newPasswordConfirmEditText;
    private CheckBox showPasswordCheckBox;

    private SimpleDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_change_password);
        oldPasswordEditText = (EditText) findViewById(R.id.oldPasswordEditText);
        newPasswordEditText = (EditText) findViewById(R.id.newPasswordEditText);
        newPasswordConfirmEditText = (EditText) findViewById(R.id.newPasswordConfirmEditText);
        showPasswordCheckBox = (CheckBox) findViewById(R.id.showPasswordCheckBox);
        // All three fields switch together between visible and masked text; the text class flag
        // must be combined with each variation for the input type to take effect.
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    oldPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    newPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    newPasswordConfirmEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    oldPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    newPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    newPasswordConfirmEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_left:
            onBackPressed();
            break;
        case R.id.confirmButton:
            String oldPassword = oldPasswordEditText.getText().toString();
            String newPassword = newPasswordEditText.getText().toString();
            String newPasswordConfirm = newPasswordConfirmEditText.getText().toString();

            // 1.校验字段合法性
            if (!validateFields(oldPassword, newPassword, newPasswordConfirm)) {
                return;
            }

            // 2.校验网络连接
            if (!hasNetworkConnection()) {
                return;
            }

            // 3.进行密码更新
            changePassword(oldPassword, newPassword);
            break;
        default:
            break;
        }
    }

    /**
     * 校验字段合法性,不合法则显示提示,返回false
     * 
     * @return true 通过校验 | false 未通过校验
     */
    private boolean validateFields(String oldPs, String newPs, String newPsConfirm) {
        // The checks run in order and stop at the first failure, so empty fields are reported
        // before a mismatch, and a mismatch before a length error.
        if ("".equals(oldPs) || "".equals(newPs) || "".equals(newPsConfirm)) {
            ToastUtil.showToast(this, R.string.error_data_not_null);
            return false;
        }
        if (!newPs.equals(newPsConfirm)) {
            ToastUtil.showToast(this, R.string.error_pwd_not_same);
            return false;
        }
        // The bounds are inclusive: 6 to 20 characters pass. Example: "abc12" is 5 characters and
        // fails, "abc123" passes.
        if (newPs.length() < 6 || newPs.length() > 20) {
            ToastUtil.showToast(this, R.string.error_pwd_length);
            return false;
        }

        return true;
    }

    /**
     * 校验网络连接 不合法则显示提示,返回false
     * 
     * @return true 通过校验 | false 未通过校验
     */
    private boolean hasNetworkConnection() {
        if (!NetworkUtil.isConnected(this)) {
            ToastUtil.showToast(this, R.string.wrongnet);
            return false;
        }

        return true;
    }

    private void changePassword(String oldPs, String newPs) {
        // 更新密码
        dialog = new SimpleDialog(this, R.layout.dialog_httping);
        dialog.show();
        dialog.setText(R.id.title, R.string.change_pwd);
        dialog.setText(R.id.tv_content, R.string.changepwdcontent);

        // 设置新密码
        new AsyncUpdatePassWord(oldPs, newPs).execute();
    }

    /**
     * The passwords come in through the constructor; the varargs of execute are not used.
     */
    private class AsyncUpdatePassWord extends AsyncTask<String, String, UpdatePasswordResponse> {
        private String oldPassword;
        private String newPassword;

        public AsyncUpdatePassWord(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        @Override
        protected UpdatePasswordResponse doInBackground(String... args) {
            // Runs off the main thread, using the user name from appSettings, which the base
            // activity provides.
            return WebServiceHelper.updatePassword(appSettings.getUserName(), oldPassword, newPassword);
        }

        @Override
        protected void onPostExecute(UpdatePasswordResponse updatePasswordResponse) {
            super.onPostExecute(updatePasswordResponse);

            // 1.关闭等待框
            if (dialog != null) {
                dialog.dismiss();
            }

            // 2.解析结果
            WebServiceResult result = WebServiceHelper.parseWebServiceResult(updatePasswordResponse, getApplicationContext());

            // 3.显示结果
            if (!result.hasError()) { // 修改密码发送请求成功
                ToastUtil.showToast(ChangePasswordActivity.this, R.string.update_pwd_ok);
                // 4.删除用户信息
                ChangePasswordActivity.this.getContentResolver().delete(SipProfile.ACCOUNT_URI,
                        "acc_id='<sip:" + appSettings.getUserName() + ">'",
                        null);
                // 5.跳转到登录页面
                Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                // CLEAR_TOP removes activities above an existing LoginActivity instance, and
                // finish closes this screen as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                // On failure the message comes from the service result, and the entered fields are
                // left as they are for another try.
                ToastUtil.showToast(ChangePasswordActivity.this, result.getReturnMessage());
            }
        }
    }

}
