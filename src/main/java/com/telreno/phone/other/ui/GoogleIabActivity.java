/*
 * Lets the user recharge through Google Play in-app billing. It lists the purchasable products as
 * radio buttons, shows an exchange rate fetched from a web service, runs the purchase flow for the
 * chosen product, sends the signed purchase to the server, and only then consumes it. onCreate
 * clears the screen, shows the progress dialog, and starts two independent async paths: the rate
 * request, and billing setup followed by an inventory query. The next button leads to onPay and
 * launchPurchaseFlow. The result comes back through onActivityResult to purchaseFinishedListener,
 * then AsyncGoogleIabRecharge, then consumption, and finishes with RESULT_OK. exchangeRateValue,
 * written by setExchangeRate, is read whenever a product is checked.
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
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telreno.phone.R;
import com.telreno.phone.other.util.GraphicUtil;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.ApiRatesResponse;
import com.telreno.phone.other.ws.response.GoogleIabRechargeResponse;
import com.telreno.phone.utils.inapp.IabHelper;
import com.telreno.phone.utils.inapp.IabResult;
import com.telreno.phone.utils.inapp.Inventory;
import com.telreno.phone.utils.inapp.Purchase;
import com.telreno.phone.utils.inapp.SkuDetails;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class GoogleIabActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = GoogleIabActivity.class.getSimpleName();

	/**
	 * Key for the currency code, read by initWithBundle from either the launch extras or the saved
	 * state.
	 */
	public static final String KEY_CURRENCY = "KEY_CURRENCY";

	private RadioGroup nominalValues;
	private TextView exchangeRate;
	private TextView chargeAmount;
	private TextView payAmount;

	private String currency;
	/**
	 * Stays 0 until the rate response is parsed, or after a parse failure, so converted amounts
	 * show 0.00 until then.
	 */
	private float exchangeRateValue;

	private SimpleDialog progressDialog;

	private IabHelper iabHelper;

	/**
	 * SKUs sent to the inventory query; only those whose details come back become radio buttons,
	 * in this order.
	 */
	private String[] availableProductSKUs = { 
			"com.telreno.phone.inapp.managed.10",
			"com.telreno.phone.inapp.managed.30", 
			"com.telreno.phone.inapp.managed.50",
			"com.telreno.phone.inapp.managed.100", 
			"com.telreno.phone.inapp.managed.300", 
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_recharge_googleplay);

		nominalValues = (RadioGroup) findViewById(R.id.nominalValues);
		exchangeRate = (TextView) findViewById(R.id.exchangeRate);
		chargeAmount = (TextView) findViewById(R.id.chargeAmount);
		payAmount = (TextView) findViewById(R.id.payAmount);

		// On recreation the saved state takes precedence over the launch extras.
		initWithBundle(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

		// finish() only schedules closing, so the rest of onCreate still runs.
		if (TextUtils.isEmpty(currency)) {
			finish();
		}
		
		this.currency = "HKD";
		
		resetAll();
		showProgressDialog();
		
		// The rate request runs alongside billing setup; only the billing callbacks hide the
		// progress dialog.
		new AsyncParseCurrencyRate().execute(currency);

		initGooglePlayInAppBilling();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handleActivityResult returns true for a result of the purchase flow it launched, and
		// passes that result to purchaseFinishedListener.
		Log.d(TAG, String.format("! onActivityResult; requestCode=%d; resultCode=%d; data=%s", requestCode, resultCode, data));
		if (iabHelper == null) {
			Log.e(TAG, "! onActivityResult - null iabHelper");
		} else if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "! onActivityResult - pass to iabHelper.handleActivityResult");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.nextButton:
			// getCheckedRadioButtonId returns -1 when no button is checked.
			if (nominalValues.getCheckedRadioButtonId() != -1) {
				onPay();
			} else {
				ToastUtil.showToast(this, R.string.no_topup_value_message);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * With a null bundle or a missing key, currency keeps its current value.
	 */
	private void initWithBundle(Bundle data) {
		if (data != null) {
			if (data.containsKey(KEY_CURRENCY))
				currency = data.getString(KEY_CURRENCY);
		}
	}

	private void initGooglePlayInAppBilling() {
		iabHelper = new IabHelper(
				this, 
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");
		iabHelper.enableDebugLogging(false);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				Log.d(TAG, "! initGooglePlayInAppBilling - setup finished");

				// Both early exits hide the progress dialog here, because otherwise only
				// gotInventoryListener hides it.
				if (!result.isSuccess()) {
					hideProgressDialog();
					Toast.makeText(getApplicationContext(), "failed to load In-App Billing", Toast.LENGTH_SHORT).show();
					Log.e(TAG, String.format("! initGooglePlayInAppBilling - problem occurs on setting up in-app billing; %s", result.toString()));
					return;
				} else if (iabHelper == null) {
					hideProgressDialog();
					Toast.makeText(getApplicationContext(), "failed to load In-App Billing", Toast.LENGTH_SHORT).show();
					Log.e(TAG, "! initGooglePlayInAppBilling - null iabHelper");
					return;
				}

				Log.d(TAG, "! initGooglePlayInAppBilling - iabHelper setup successfully");
				
				// Passing true also fetches SKU details, which addNominalValue needs to build the
				// radio buttons.
				iabHelper.queryInventoryAsync(true, Arrays.asList(availableProductSKUs), gotInventoryListener);
			}
		});
	}

	/**
	 * For each SKU, an existing purchase whose payload starts with the current user name is
	 * consumed here without a server recharge, and a mismatched one is left as it is. A SKU with
	 * details then gets a radio button. The progress dialog is hidden on every path.
	 */
	private IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Log.d(TAG, "! gotInventoryListener - query inventory finished");

			if (iabHelper != null) {

				if (result.isFailure()) {
					Log.e(TAG, String.format("! gotInventoryListener - failed to query inventory; %s", result.toString()));
				}

				Log.d(TAG, "! gotInventoryListener - query inventory was successful");
				
				for (String sku : availableProductSKUs) {
					if (inventory.hasPurchase(sku)) {
						Purchase pendingPurchase = inventory.getPurchase(sku);
						if (!verifyDeveloperPayload(pendingPurchase)) {
							Log.w(TAG, String.format("! gotInventoryListener - verifyDeveloperPayload failed; orderId=%s; payload=%s; token=%s",
									pendingPurchase.getOrderId(), pendingPurchase.getDeveloperPayload(), pendingPurchase.getToken()));
							continue;
						} else {
							Log.d(TAG, String.format("! gotInventoryListener - found valid purchase; sku=%s; consume now", sku));
							iabHelper.consumeAsync(pendingPurchase, consumeFinishedListener);
						}
					} 
					
					if (inventory.hasDetails(sku)) {
						SkuDetails skudetail = inventory.getSkuDetails(sku);
						addNominalValue(skudetail);
					}
				}
				
				hideProgressDialog();
			} else {
				hideProgressDialog();
			}
		}
	};

	/**
	 * Only logs the outcome; nothing on screen or in the activity's state changes after
	 * consumption.
	 */
	private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, String.format("! consumeFinishListener - consumption finished; purchase=%s; result=%s", purchase, result));
			// if we were disposed of in the meantime, only log it.
			if (iabHelper == null) {
				Log.w(TAG, "! consumeFinishListener - iabHelper is null");
			} else if (result.isSuccess()) {
				Log.d(TAG, "! consumeFinishListener - consumption successful; provisioning");
			} else {
				Log.d(TAG, String.format("! consumeFinishListener - failed to consume %s", result));
			}
		}
	};

	/**
	 * Attached as the tag of each radio button, and read back by the checked listener and by
	 * getGooglePlayProductSKU.
	 */
	protected class Product {
		public String title;
		public String sku;
		public BigDecimal price;
	}

	/**
	 * Passed to launchPurchaseFlow so that handleActivityResult can recognise the matching result.
	 */
	public static final int REQUEST_CODE_PURCHASE = 10001;

	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			Log.d(TAG, String.format("! purchaseFinishedListener - purchase finished; result=%s; purchase=%s", result, purchase));

			if (iabHelper == null) {
				Log.w(TAG, "! purchaseFinishedListener - iabHelper is null");
				return;
			} else if (result.isFailure()) {
				Log.e(TAG, "! purchaseFinishedListener - purchase failed");
				// -1005: purchase cancelled by the user
				if (result.getResponse() == -1005) {
					Toast.makeText(getApplicationContext(), R.string.pay_canceled_message,
							Toast.LENGTH_SHORT).show();
				} else {
					// Other failures show the result text in a dialog whose OK button only
					// dismisses it.
					new AlertDialog.Builder(GoogleIabActivity.this).setMessage(getString(R.string.pay_failed_message_format, result))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
				return;
			}

			Log.d(TAG, String.format("! purchaseFinishedListener - purchase successful; purchasedSKU=%s", purchase.getSku()));
			// The purchase is not consumed yet; consumption waits until the server accepts the
			// recharge.
			onPaymentSuccess(purchase);
		}
	};

	/**
	 * Removes every product button, sets the rate to "0" (which also zeroes exchangeRateValue),
	 * and shows both amounts as 0.00 with the HKD unit.
	 */
	private void resetAll() {
		nominalValues.removeAllViews();
		setExchangeRate("0");
		chargeAmount.setText(String.format("%.2f", 0.0f) + getString(R.string.currency_unit_name_hkd));
		payAmount.setText(String.format("%.2f", 0.0f) + getString(R.string.currency_unit_name_hkd));
	}

	private void onPay() {
		try {
			// getGooglePlayProductSKU returns null when no button is found. Any exception from
			// launchPurchaseFlow is logged and shown as a toast instead of propagating.
			iabHelper.launchPurchaseFlow(this, getGooglePlayProductSKU(), REQUEST_CODE_PURCHASE, purchaseFinishedListener, getDeveloperPayload());
		} catch (Exception ex) {
			Log.e(TAG, "error in pay()", ex);
			Toast.makeText(this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void onPaymentSuccess(Purchase purchase) {
		new AsyncGoogleIabRecharge(purchase).execute();
	}

	private void onRechargeSuccess() {
		// Tells the caller the recharge went through before the activity closes.
		setResult(RESULT_OK);
		finish();
	}

	private void addNominalValue(SkuDetails skuDetails) {
		Product product = new Product();
		product.title = skuDetails.getTitle();
		product.sku = skuDetails.getSku();
		// Only the dollar sign is stripped before parsing, so "$10.00" becomes 10.00. Any other
		// non-numeric text makes the BigDecimal constructor throw NumberFormatException.
		BigDecimal price = new BigDecimal(skuDetails.getPrice().replace("$", ""));
		product.price = price;
		
		RadioButton nominalValue = new RadioButton(this);
		nominalValue.setTextColor(this.getResources().getColor(R.color.normal_text_color));
		nominalValue.setButtonDrawable(R.drawable.selector_checkbox_radio);
		nominalValue.setTag(product);
		// When a button is checked, the charge is the price times exchangeRateValue with the USD
		// unit, and the pay amount is the price with the HKD unit. For example, price 10 at rate
		// 0.128 shows 1.28 and 10.00.
		nominalValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Product p = (Product) ((RadioButton) buttonView).getTag();
					float fExchangedValue = getExchangedValue(p.price.floatValue());
					String sExchangedValue = String.format("%.2f", fExchangedValue);
					chargeAmount.setText(sExchangedValue + getString(R.string.currency_unit_name_usd));
					String priceString = String.format("%.2f", p.price.floatValue());
					payAmount.setText(priceString + getString(R.string.currency_unit_name_hkd));
				}
			}
		});
		nominalValue.setText(product.title);
		
		RadioGroup.LayoutParams rparams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
		// Converts 4dp to pixels for the top and bottom spacing between buttons.
		rparams.bottomMargin = GraphicUtil.convertDpToPixelInt(4, this);
		rparams.topMargin = GraphicUtil.convertDpToPixelInt(4, this);
		nominalValue.setLayoutParams(rparams);

		nominalValues.addView(nominalValue);
	}

	private void setExchangeRate(String rate) {
		String format = getString(R.string.exchange_rate_format);
		String rateString = "";
		// The first currency unit follows the current currency and the last is always USD; any
		// currency other than CNY, HKD or USD leaves the rate text empty.
		if (this.currency.equals("CNY")) {
			rateString = String.format(format, getString(R.string.currency_unit_name_cny), rate, getString(R.string.currency_unit_name_usd));
		} else if (this.currency.equals("HKD")) {
			rateString = String.format(format, getString(R.string.currency_unit_name_hkd), rate, getString(R.string.currency_unit_name_usd));
		} else if (this.currency.equals("USD")) {
			rateString = String.format(format, getString(R.string.currency_unit_name_usd), rate, getString(R.string.currency_unit_name_usd));
		}

		exchangeRate.setText(rateString);
		
		try {
			// An unparseable rate, such as text left over from a malformed response, sets the rate
			// to 0, so every converted amount shows 0.00.
			exchangeRateValue = Float.parseFloat(rate);
		} catch (Exception ex) {
			exchangeRateValue = 0.0f;
		}
	}

	/**
	 * Text that does not parse as a float yields 0 instead of throwing.
	 */
	private float getExchangedValue(String inputValue) {
		float f = 0.0f;
		try {
			float fInput = Float.parseFloat(inputValue);
			f = getExchangedValue(fInput);
		} catch (Exception ex) {
			f = 0.0f;
		}
		return f;
	}
	
	private float getExchangedValue(float inputValue) {
		// BigDecimal.valueOf widens the float to double and uses its decimal string, so 0.128f
		// becomes about 0.12800000608. The product is narrowed back to float, for example 10 ×
		// 0.128 ≈ 1.28.
		BigDecimal bdInput = BigDecimal.valueOf(inputValue);
		BigDecimal bdExchangeRate = BigDecimal.valueOf(exchangeRateValue);
		
		BigDecimal bdResult = bdInput.multiply(bdExchangeRate);
		return bdResult.floatValue();
	}

	/**
	 * Unknown codes give an empty string; a null code would throw NullPointerException at equals.
	 */
	private String getCurrencyUnitSign(String currency) {
		String unit = "";
		if (currency.equals("CNY")) {
			unit = getString(R.string.currency_unit_sign_cny);
		} else if (currency.equals("HKD")) {
			unit = getString(R.string.currency_unit_sign_hkd);
		} else if (currency.equals("USD")) {
			unit = getString(R.string.currency_unit_sign_usd);
		}
		
		return unit;
	}
	

	/**
	 * Same mapping as getCurrencyUnitSign, but to the full unit name string resources.
	 */
	private String getCurrencyUnitName(String currency) {
		String unitName = "";
		if (currency.equals("CNY")) {
			unitName = getString(R.string.currency_unit_name_cny);
		} else if (currency.equals("HKD")) {
			unitName = getString(R.string.currency_unit_name_hkd);
		} else if (currency.equals("USD")) {
			unitName = getString(R.string.currency_unit_name_usd);
		}
		
		return unitName;
	}
	
    /**
     * Get Developer Payload
     *
     * @return a String of the form username;datetime
     */
	private String getDeveloperPayload() {
		// Z appends the numeric zone offset, such as +0800, after the 14-digit local timestamp.
		String dateString = new SimpleDateFormat("yyyyMMddHHmmssZ").format(new Date());
		// verifyDeveloperPayload checks only the "userName;" prefix, so the timestamp part is not
		// compared.
		return String.format("%s;%s", appSettings.getUserName(), dateString);
    }

    /**
     * Get the selected google product id or sku.
     *
     * @return a String holding the SKU, for example
     * com.telreno.phone.inapp.managed.10 and the like, or null if no selected button is
     * found.
     */
    private String getGooglePlayProductSKU() {
        String sku = null;
        // When nothing is checked, the id is -1 and findViewById returns null, which leads to the
        // null result.
        View selectedButtonView = nominalValues.findViewById(nominalValues.getCheckedRadioButtonId());
        if (selectedButtonView == null) {
            Log.w(TAG, "! getGooglePlayProductSKU - no button is selected");
        } else {
            Product product = (Product) selectedButtonView.getTag();
            sku = product.sku;
        }
        return sku;
    }

    /**
     * Verifies the developer payload of a purchase.
     * The payload must be of the form username;datetime for the current user.
     */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
 		
		Log.d(TAG, String.format("! verifyDeveloperPayload; payload = %s", payload));
 
		String userName = appSettings.getUserName();
		// A null payload, or no stored user name, always rejects the purchase.
		if (payload == null || TextUtils.isEmpty(userName)) {
			return false;
		}
		// The trailing semicolon stops a prefix match on a longer name: for user "u1", "u1;..."
		// passes and "u12;..." fails.
		return payload.startsWith(userName + ";");
    }

	private void showProgressDialog() {
		// The dialog is created once and reused, and show() is skipped while it is already
		// showing.
		if (progressDialog == null) {
			progressDialog = new SimpleDialog(this, R.layout.dialog_httping);
			progressDialog.setCancelable(false);
			progressDialog.setText(R.id.title, R.string.loading);
			progressDialog.setText(R.id.tv_content, "");
		}
		if (!progressDialog.isShowing()) {
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException ex) {
				Log.e(TAG, "! failed to show progress dialog - bad token", ex);
			}
		}
	}

	private void hideProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	private class AsyncParseCurrencyRate extends AsyncTask<String, Void, ApiRatesResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ApiRatesResponse doInBackground(String... params) {
			// params[0] is the currency code passed to execute in onCreate.
			return WebServiceHelper.apiRates(params[0]);
		}

		@Override
		protected void onPostExecute(ApiRatesResponse result) {
			super.onPostExecute(result);
			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, getApplicationContext());
			if (!wsResult.hasError()) {
				String exchange = result.getExchange();
				// Only the first space-separated token is used as the rate, so "0.128 USD" gives
				// "0.128".
				String[] exchanges = exchange.split(" ");
				if (exchanges != null && exchanges.length > 0) {
					setExchangeRate(exchanges[0].trim());
				}
			} else {
				ToastUtil.showToast(GoogleIabActivity.this, wsResult.getReturnMessage());
			}
		}
	}
	
	/**
	 * Sends the purchase's original JSON and signature to the server for recharge, with the
	 * progress dialog shown for the duration of the call.
	 */
	private class AsyncGoogleIabRecharge extends AsyncTask<Void, Void, GoogleIabRechargeResponse> {
		private Purchase purchase;
		
		public AsyncGoogleIabRecharge(Purchase purchase) {
			this.purchase = purchase;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
			super.onPreExecute();
		}

		@Override
		protected GoogleIabRechargeResponse doInBackground(Void... params) {
			return WebServiceHelper.googleIabRecharge(purchase.getOriginalJson(), purchase.getSignature());
		}

		@Override
		protected void onPostExecute(GoogleIabRechargeResponse response) {
			super.onPostExecute(response);

			hideProgressDialog();

			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(response, getApplicationContext());

			if (wsResult.hasError()) {
				Log.e(TAG, String.format("! GoogleIabRechargeResponse - failed to verify product purchase; error=%s", wsResult.getReturnMessage()));

				// The purchase stays unconsumed here, so the next inventory query in
				// gotInventoryListener finds it again.
				new AlertDialog.Builder(GoogleIabActivity.this).setMessage(getString(R.string.pay_ok_verify_failed_message_format, purchase.getOrderId()))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			} else {
				Log.d(TAG, "! AsyncGooglePlayInAppVerification = product is valid, consume now");
				
				// Consuming the managed product lets the same SKU be bought again.
				iabHelper.consumeAsync(purchase, consumeFinishedListener);
				
				new AlertDialog.Builder(GoogleIabActivity.this).setMessage(getString(R.string.pay_ok_wait_success, purchase.getOrderId()))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Only pressing OK ends the activity with RESULT_OK; dismissing the dialog
						// any other way leaves it open.
						onRechargeSuccess();
					}
				}).show();
			}
		}
	}
}
