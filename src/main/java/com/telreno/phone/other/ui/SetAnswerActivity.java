/*
 * Edits the callback country code and phone number kept in app settings. Both are shown on open,
 * the country button opens SelectCountryActivity, and OK saves them only when the trimmed phone
 * number is non-empty, then closes the screen.
 */
package com.telreno.phone.other.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telreno.phone.R;
import com.telreno.phone.other.util.ToastUtil;

public class SetAnswerActivity extends BaseActivity {
	private Button btnCountryCode;
    private EditText etPhone;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_set_answer);
		
	    this.btnCountryCode = (Button) findViewById(R.id.button1);
	    this.etPhone = (EditText) findViewById(R.id.bindphone);
	    
	    this.btnCountryCode.setText(appSettings.getCallbackCountryCode());
	    this.etPhone.setText(appSettings.getCallbackPhoneNumber());
	}
    
    @Override
	public void onResume() {
		super.onResume();
    }
    
    /**
     * The country code saved is whatever the button shows at that moment, either loaded from
     * settings or picked; only the phone number is checked for emptiness.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1:
            	startActivityForResult(new Intent(this, SelectCountryActivity.class), 0);
                break;
            case R.id.okbtn:
            	String phoneNumber = this.etPhone.getText().toString().trim();
            	String code = this.btnCountryCode.getText().toString();
                if (!TextUtils.isEmpty(phoneNumber)) {
                	appSettings.setCallbackPhoneNumber(phoneNumber);
                	appSettings.setCallbackCountryCode(code);
                    ToastUtil.showToast(SetAnswerActivity.this, R.string.bindphoneok);
                    finish();
                } else {
                    ToastUtil.showToast(SetAnswerActivity.this, R.string.bindphonetips);
                }
                break;
            case R.id.btn_left:
            	onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Any RESULT_OK is taken as a country pick, because request code 0 is the only one this screen
     * starts. The code is read from the "CountryCode" extra that SelectCountryActivity sets.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
            	this.btnCountryCode.setText(data.getStringExtra("CountryCode"));
            default:
                break;
        }
    }
}
