/*
 * Lets the user pick a top-up amount in one currency, shows the exchange rate and the amount to
 * pay, takes the payment through the PayPal SDK and then reports the payment id to the web
 * service. onCreate reads the currency and starts two background tasks. One fills the radio group
 * with the allowed amounts. The other sets exchangeRateValue, which the selection listener and
 * getPayAmount use to convert amounts. The Next button launches PaymentActivity, and
 * onActivityResult passes the confirmed payment id to AsyncPaypalRecharge. That task's dialog
 * closes the activity with RESULT_OK.
 */
package com.telreno.phone.other.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.telreno.phone.R;
import com.telreno.phone.other.util.GraphicUtil;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.ApiRatesResponse;
import com.telreno.phone.other.ws.response.GetAmountInfoResponse;
import com.telreno.phone.other.ws.response.PaypalRechargeResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PaypalActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "PayPalActivity";

	public static final String KEY_CURRENCY = "KEY_CURRENCY";

	// PayPal Configuration
	private static final int REQUEST_CODE_PAYMENT = 1;

	private static PayPalConfiguration config = new PayPalConfiguration()
			.environment("live")
			.clientId(
					"YOUR_PAYPAL_CLIENT_ID");

	private RadioGroup nominalValues;
	private TextView exchangeRate;
	private TextView chargeAmount;
	private TextView payAmount;

	private String currency;
	private float exchangeRateValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_recharge_paypal);

		nominalValues = (RadioGroup) findViewById(R.id.nominalValues);
		exchangeRate = (TextView) findViewById(R.id.exchangeRate);
		chargeAmount = (TextView) findViewById(R.id.chargeAmount);
		payAmount = (TextView) findViewById(R.id.payAmount);

		// The saved-state bundle is used when the activity is recreated, otherwise the launching
		// intent's extras. Without a currency nothing below can work, since every currency helper
		// calls equals on it, so the activity closes at once.
		initWithBundle(savedInstanceState == null ? getIntent().getExtras()
				: savedInstanceState);
		if (TextUtils.isEmpty(currency)) {
			finish();
			return;
		}
		// Resetting first puts the rate at "0", so exchangeRateValue is 0 and converted amounts
		// read 0.00 until AsyncParseCurrencyRate delivers a real rate.
		resetAll();
		new AsyncGetAmountInfo().execute();
		new AsyncParseCurrencyRate().execute(currency);
		initPaypal();
	}

	@Override
	public void onDestroy() {
		// Stop service when done
		stopService(new Intent(this, PayPalService.class));
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Ids other than these two are ignored.
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.nextButton:
			onPay();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The confirmation is read from the SDK's result extra. If either toString(4) call throws
		// JSONException, the error is logged and no recharge is started. A cancel or result code 2
		// is only logged.
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == RESULT_OK) {
				PaymentConfirmation confirm = data
						.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
				if (confirm != null) {
					try {
						Log.i(TAG, confirm.toJSONObject().toString(4));
						Log.i(TAG, confirm.getPayment().toJSONObject()
								.toString(4));
						// Only this path reaches the server recharge call.
						onPaymentSucess(confirm.getProofOfPayment()
								.getPaymentId());
					} catch (JSONException e) {
						Log.e(TAG, "an extremely unlikely failure occurred: ",
								e);
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				Log.i(TAG, "The user canceled.");
			} else if (resultCode == 2) {
				Log.i(TAG,
						"An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
			}
		}
	}

	// ---------- PayPal start --------------------------

	private void initWithBundle(Bundle b) {
		// A bundle without the key leaves currency null, which makes onCreate finish.
		if (b != null && b.containsKey(KEY_CURRENCY))
			currency = b.getString(KEY_CURRENCY);
	}

	private void initPaypal() {
		Intent intent = new Intent(this, PayPalService.class);
		// The PayPalService receives the static config with the live environment before any
		// payment activity is started.
		intent.putExtra("com.paypal.android.sdk.paypalConfiguration", config);
		startService(intent);
	}

	private void resetAll() {
		// Drops any amount buttons left from an earlier fill.
		nominalValues.removeAllViews();
		setExchangeRate("0");
		chargeAmount.setText(String.format("%.2f", 0f)
				+ getString(R.string.currency_unit_name_usd));
		payAmount.setText("0" + getCurrencyUnitName(currency));
	}

	private void onPay() {
		// -1 means no amount is selected, so no payment is built.
		if (nominalValues.getCheckedRadioButtonId() == -1) {
			ToastUtil.showToast(this, R.string.no_topup_value_message);
			return;
		}

		PayPalPayment payItem = getPayItem();
		Intent intent = new Intent(PaypalActivity.this, PaymentActivity.class);
		intent.putExtra("com.paypal.android.sdk.payment", payItem);
		startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}

	private void onPaymentSucess(String paymentId) {
		new AsyncPaypalRecharge(appSettings.getUserName(), paymentId).execute();
	}

	private void onRechargeSucess() {
		setResult(RESULT_OK);
		finish();
	}

	private PayPalPayment getPayItem() {
		String currency = this.currency;

		// A CNY amount is charged in USD, using the converted value from getPayAmount. HKD and USD
		// are charged in their own code at the face value.
		if (this.currency.equals("CNY")) {
			currency = "USD";
		}

		return new PayPalPayment(getPayAmount(), currency,
				getString(R.string.alipay_product_name),
				"sale");
	}

	private BigDecimal getPayAmount() {
		BigDecimal payAmount;

		View checkedButton = nominalValues.findViewById(nominalValues
				.getCheckedRadioButtonId());
		if (checkedButton != null) {
			// The tag holds the raw amount string stored by addNominalValue.
			String value = checkedButton.getTag().toString();

			if (currency.equals("CNY")) {
				payAmount = getExchangedValue(value);
			} else {
				payAmount = new BigDecimal(value);
			}
		} else {
			// Only reached when nothing is checked. onPay already blocks that case.
			payAmount = new BigDecimal(0);
		}

		return payAmount;
	}

	// ---------- PayPal end --------------------------

	private void addNominalValue(final String value) {
		RadioButton radioButton = new RadioButton(PaypalActivity.this);
		radioButton.setTextColor(getResources().getColor(
				R.color.normal_text_color));
		radioButton.setButtonDrawable(R.drawable.selector_checkbox_radio);
		// The raw amount goes in the tag so the listener and getPayAmount can read it back without
		// parsing the "sign value" label.
		radioButton.setTag(value);
		radioButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						// Example with rate 0.125 and tag "3": the charge label shows "0.38" plus
						// the USD name. The pay label shows the same "0.38" USD for CNY, but "3"
						// plus the local name for HKD or USD.
						if (isChecked) {
							String value = ((RadioButton) buttonView)
									.getTag().toString();

							float chargeValue = getExchangedValue(
									value).floatValue();
							String chargeValueStr = String.format(
									"%.2f", chargeValue);

							chargeAmount
									.setText(chargeValueStr
											+ getString(R.string.currency_unit_name_usd));

							if (currency.equals("CNY")) {
								payAmount
										.setText(chargeValueStr
												+ getString(R.string.currency_unit_name_usd));
							} else {
								payAmount
										.setText(value
												+ getCurrencyUnitName(currency));
							}
						}
					}
				});

		radioButton.setText(" " + getCurrencyUnitSign(currency) + " " + value);
		RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = GraphicUtil.convertDpToPixelInt(4,
				PaypalActivity.this);
		layoutParams.topMargin = GraphicUtil.convertDpToPixelInt(4,
				PaypalActivity.this);
		radioButton.setLayoutParams(layoutParams);

		// Adding the button to the RadioGroup gives single choice among the amounts.
		nominalValues.addView(radioButton);
	}

	private void setExchangeRate(String rate) {
		String formatStr = getString(R.string.exchange_rate_format);
		String exchangeRateStr = "";

		// For a currency other than CNY, HKD or USD, the label stays empty. The rate is still
		// stored below.
		if (currency.equals("CNY")) {
			exchangeRateStr = String.format(formatStr,
					getString(R.string.currency_unit_name_cny), rate,
					getString(R.string.currency_unit_name_usd));
		} else if (currency.equals("HKD")) {
			exchangeRateStr = String.format(formatStr,
					getString(R.string.currency_unit_name_hkd), rate,
					getString(R.string.currency_unit_name_usd));
		} else if (currency.equals("USD")) {
			exchangeRateStr = String.format(formatStr,
					getString(R.string.currency_unit_name_usd), rate,
					getString(R.string.currency_unit_name_usd));
		}

		exchangeRate.setText(exchangeRateStr);

		// A rate that cannot be parsed becomes 0, so every converted amount then reads 0.00.
		try {
			exchangeRateValue = Float.parseFloat(rate);
		} catch (Exception e) {
			exchangeRateValue = 0f;
		}
	}

	private BigDecimal getExchangedValue(String s) {
		BigDecimal result;

		try {
			float value = Float.parseFloat(s);
			result = getExchangedValue(value);
		} catch (Exception e) {
			result = new BigDecimal(0);
		}

		return result;
	}

	/**
	 * Multiplies the amount by exchangeRateValue and rounds up to 2 decimals. For example, 3 ×
	 * 0.125 = 0.375, which becomes 0.38 with CEILING.
	 */
	private BigDecimal getExchangedValue(float value) {
		BigDecimal valueBig = BigDecimal.valueOf(value);
		BigDecimal exchangeRateValueBig = BigDecimal.valueOf(exchangeRateValue);
		BigDecimal resultBig = valueBig.multiply(exchangeRateValueBig);
		BigDecimal resultBigNew = resultBig.setScale(2, RoundingMode.CEILING);

		return resultBigNew;
	}

	private String getCurrencyUnitSign(String currency) {
		String sign = "";

		// Unknown currencies get an empty sign.
		if (currency.equals("CNY")) {
			sign = getString(R.string.currency_unit_sign_cny);
		} else if (currency.equals("HKD")) {
			sign = getString(R.string.currency_unit_sign_hkd);
		} else if (currency.equals("USD")) {
			sign = getString(R.string.currency_unit_sign_usd);
		}

		return sign;
	}

	private String getCurrencyUnitName(String currency) {
		String currencyUnitName = "";

		// Unknown currencies get an empty unit name.
		if (currency.equals("CNY")) {
			currencyUnitName = getString(R.string.currency_unit_name_cny);
		} else if (currency.equals("HKD")) {
			currencyUnitName = getString(R.string.currency_unit_name_hkd);
		} else if (currency.equals("USD")) {
			currencyUnitName = getString(R.string.currency_unit_name_usd);
		}

		return currencyUnitName;
	}

	/**
	 * A single dialog instance is shared by all three tasks and is created lazily on first use.
	 */
	private SimpleDialog progressDialog;

	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new SimpleDialog(this, R.layout.dialog_httping);
			progressDialog.setCancelable(false);
			progressDialog.setText(R.id.title, R.string.loading);
			progressDialog.setText(R.id.tv_content, "");
		}
		// When two tasks start together, the second call does not show the dialog twice.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private class AsyncGetAmountInfo extends
			AsyncTask<Void, Void, GetAmountInfoResponse> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();

			super.onPreExecute();
		}

		@Override
		protected GetAmountInfoResponse doInBackground(Void... params) {
			return WebServiceHelper.getAmountInfo();
		}

		@Override
		protected void onPostExecute(GetAmountInfoResponse result) {
			super.onPostExecute(result);

			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(
					result, getApplicationContext());

			// The amount list is chosen by currency. An unknown currency leaves the empty list, so
			// no buttons are added.
			if (!wsResult.hasError()) {
				List<GetAmountInfoResponse.Row> getAmountInfos = new ArrayList<GetAmountInfoResponse.Row>();

				if (currency.equals("CNY")) {
					getAmountInfos = result.getCny();
				} else if (currency.equals("HKD")) {
					getAmountInfos = result.getHkd();
				} else if (currency.equals("USD")) {
					getAmountInfos = result.getUsd();
				}

				if (getAmountInfos != null) {
					for (GetAmountInfoResponse.Row r : getAmountInfos) {
						String val = r.getAmount();
						addNominalValue(val);
					}
				}
			} else {
				ToastUtil.showToast(PaypalActivity.this,
						wsResult.getReturnMessage());
			}
		}
	}

	private class AsyncParseCurrencyRate extends
			AsyncTask<String, Void, ApiRatesResponse> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();

			super.onPreExecute();
		}

		@Override
		protected ApiRatesResponse doInBackground(String... params) {
			return WebServiceHelper.apiRates(params[0]);
		}

		@Override
		protected void onPostExecute(ApiRatesResponse result) {
			super.onPostExecute(result);

			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(
					result, getApplicationContext());

			if (!wsResult.hasError()) {
				String exchange = result.getExchange();
				// Only the first space-separated token is kept as the rate. For example, a value
				// such as "0.125 USD" gives "0.125".
				String[] exchangeStrs = exchange.split(" ");

				if (exchangeStrs != null && exchangeStrs.length > 0) {
					String rate = exchangeStrs[0].trim();
					setExchangeRate(rate);
				}
			} else {
				ToastUtil.showToast(PaypalActivity.this,
						wsResult.getReturnMessage());
			}

			// Hidden on success and on error alike, so the dialog opened by both load tasks goes
			// away.
			hideProgressDialog();
		}
	}

	private class AsyncPaypalRecharge extends
			AsyncTask<Void, Void, PaypalRechargeResponse> {
		private String account;
		private String paymentId;

		public AsyncPaypalRecharge(String account, String paymentId) {
			super();

			this.account = account;
			this.paymentId = paymentId;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();

			super.onPreExecute();
		}

		@Override
		protected PaypalRechargeResponse doInBackground(Void... params) {
			// The "live" string matches the environment set in config.
			return WebServiceHelper.paypalRecharge(account, paymentId,
					"live");
		}

		@Override
		protected void onPostExecute(PaypalRechargeResponse result) {
			super.onPostExecute(result);

			hideProgressDialog();

			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(
					result, getApplicationContext());

			// Both outcomes show a message with the payment id. Both buttons call
			// onRechargeSucess, so the activity always returns RESULT_OK after the user confirms.
			if (!wsResult.hasError()) {
				new AlertDialog.Builder(PaypalActivity.this)
						.setMessage(
								getString(R.string.pay_ok_wait_success,
										paymentId))
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										onRechargeSucess();
									}
								}).show();
			} else {
				new AlertDialog.Builder(PaypalActivity.this)
						.setMessage(
								getString(R.string.pay_ok_wait_fail, paymentId))
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										onRechargeSucess();
									}
								}).show();
			}
		}
	}
}
