package com.telreno.phone.other.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.telreno.phone.R;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.RechargeCallingCardResponse;

/** Top-up with a prepaid calling card: its number and password go to the web service. */
public class TelreNoChongZhiActivity extends BaseActivity {

	private EditText cardNumberEditText;
	private EditText cardPasswordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_telreno_card);
		cardNumberEditText = (EditText) findViewById(R.id.cardNumberEditText);
		cardPasswordEditText = (EditText) findViewById(R.id.cardPasswordEditText);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			String card = cardNumberEditText.getText().toString().trim();
			String password = cardPasswordEditText.getText().toString().trim();
			if (TextUtils.isEmpty(card) || TextUtils.isEmpty(password)) {
				ToastUtil.showToast(this, R.string.pay_notnull);
			} else {
				new AsyncRecharge().execute(card, password);
			}
			break;
		}
	}

	private class AsyncRecharge extends AsyncTask<String, Void, RechargeCallingCardResponse> {
		@Override
		protected RechargeCallingCardResponse doInBackground(String... p) {
			String userName = appSettings.getUserName();
			return WebServiceHelper.rechargeCallingCard(userName, p[0], p[1], userName);
		}

		@Override
		protected void onPostExecute(RechargeCallingCardResponse result) {
			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, getApplicationContext());
			ToastUtil.showToast(TelreNoChongZhiActivity.this, wsResult.getReturnMessage());
			if (!wsResult.hasError()) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
