package com.telreno.phone.other.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telreno.phone.R;

/** The entry screen of a user without an account: register or log in. */
public class StartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_start);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registerButton:
			startActivity(new Intent(this, RegisterActivity.class));
			finish();
			break;
		case R.id.loginButton:
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		}
	}
}
