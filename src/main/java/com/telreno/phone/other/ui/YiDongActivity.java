/*
 * Lets a user pay with a Chinese carrier prepaid card and shows the amount converted to USD. On
 * create it reads the carrier type and a currency code from the launching intent, picks the card
 * code that is sent to the server, and starts a rate lookup whose result is kept in
 * currentCurrentcy. Submitting checks the network, card number, password and a positive whole
 * amount, then sends the payment in the background while a progress dialog shows. A successful
 * payment starts a balance query, which closes the dialog and shows the paid amount, new balance
 * and expiry date; a server error closes it with a toast instead. The rate, the last USD charge
 * and the dialog are fields shared between the click handler and these tasks.
 */
package com.telreno.phone.other.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.other.util.NetworkUtil;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.ApiRatesResponse;
import com.telreno.phone.other.ws.response.SelectUserBalanceResponse;
import com.telreno.phone.other.ws.response.YeePayApiResponse;

import java.text.DecimalFormat;

public class YiDongActivity extends BaseActivity implements View.OnClickListener,
		TextWatcher {
	private static final String TAG = "YiDongActivity";
	public final static String TYPE_CHINA_MOBILE = "yidong";//中国移动
	public final static String TYPE_CHINA_TELECOM = "dianxin";//中国电信
	public final static String TYPE_CHINA_UNICOM = "liantong";
	//传递币种的key
	public static final String KEY_CURRENCY = "KEY_CURRENCY";
	public static final String KEY_TYPE = "KEY_TYPE";
	//HKD 港币 USD 美元 CNY 人民币
	public static final String CURRENCY_ITEM_HKD = "HKD";
	public static final String CURRENCY_ITEM_USD = "USD";
	public static final String CURRENCY_ITEM_CNY = "CNY";
	private EditText amount, cardno, cardpass;
	private String type, currency, type1;
	private ImageView cardtype;
	private TextView title, carddes, currencyTextView, pay_amount,
			charge_amount, info;
	/**
	 * These fixed figures only build the placeholder rate labels below; the rate used for charging
	 * starts at 0 and comes from the server.
	 */
	private double cny = 0.1613, hkd = 0.1289, usd = 1;
	/**
	 * Zero means no server rate has been parsed yet; the submit path will not pay while it stays
	 * 0.
	 */
	private double currentCurrentcy= 0;
	private PhoneNumberFormattingTextWatcher digitFormater;
	private String cny_ = "1 CNY = " + cny + " USD";
	private String hkd_ = "1 HKD = " + hkd + " USD";
	private String usd_ = "1 USD = " + usd + " USD";
	private SimpleDialog dialog;
	/**
	 * USD amount credited: the entered amount times the rate times 0.92, recomputed whenever a
	 * rate arrives or a payment is submitted.
	 */
	private double amoun1_ = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recharge_yidong);
		title = (TextView) findViewById(R.id.textView1);
		cardtype = (ImageView) findViewById(R.id.imageView1);
		carddes = (TextView) findViewById(R.id.textView2);
		cardno = (EditText) findViewById(R.id.cardno);
		cardpass = (EditText) findViewById(R.id.cardpass);
		amount = (EditText) findViewById(R.id.value_);
		digitFormater = new PhoneNumberFormattingTextWatcher();
		amount.addTextChangedListener(digitFormater);
		currencyTextView = (TextView) findViewById(R.id.currency);
		charge_amount = (TextView) findViewById(R.id.charge_amount);
		pay_amount = (TextView) findViewById(R.id.pay_amount);
		info = (TextView) findViewById(R.id.info);
		// Must run after the views above are looked up, since it writes to them and starts the
		// rate request.
		updateUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			if (NetworkUtil.isConnected(YiDongActivity.this)) {
				String card = cardno.getText().toString();
				String pwd = cardpass.getText().toString();
				String amoun = amount.getText().toString();
				// An empty card number and an empty password show the same pay_notnull message.
				if (card != null && !"".equals(card)) {
					if (pwd != null && !"".equals(pwd)) {
						// Amount text that contains "result" in any letter case is rejected, as is
						// an empty field.
						if (!"".equals(amoun)
								&& !amoun.toLowerCase().contains("result")) {
							// No rate yet: the lookup is started again for the current currency
							// and the tap ends, so the user must tap again once the rate arrives.
							// A currency other than HKD, USD or CNY starts no lookup, so the rate
							// stays 0 and every tap ends here.
							if (currentCurrentcy == 0) {
								ToastUtil.showToast(this, R.string.query_currency);
								if (CURRENCY_ITEM_HKD.equals(currency)) {
									new AsyncParseCurrencyRate()
											.execute(CURRENCY_ITEM_HKD);
									currencyTextView.setText("" + hkd_);
								} else if (CURRENCY_ITEM_USD.equals(currency)) {
									new AsyncParseCurrencyRate()
											.execute(CURRENCY_ITEM_USD);
									currencyTextView.setText("" + usd_);
								} else if (CURRENCY_ITEM_CNY.equals(currency)) {
									new AsyncParseCurrencyRate()
											.execute(CURRENCY_ITEM_CNY);
									currencyTextView.setText("" + cny_);
								}
								return;
							}

							// A decimal, a formatted or a zero amount is refused before the
							// progress dialog shows.
							int mount = 0;
							try {
								mount = Integer.parseInt(amoun);
							} catch (NumberFormatException e) {
							}
							if (mount <= 0) {
								ToastUtil.showToast(this, R.string.amount_notnull);
								return;
							}
							// Kept in a field so that the payment and balance tasks can dismiss it
							// later.
							dialog = new SimpleDialog(this,
									R.layout.dialog_httping);
							dialog.show();
							dialog.setText(R.id.title, R.string.login);
							dialog.setText(R.id.tv_content,
									R.string.logintips);
							// Example: an amount of 100 at a rate of 0.1289 gives 100 × 0.1289 ×
							// 0.92 = 11.8588, shown as "11.8588 USD"; the same 0.92 factor is used
							// everywhere this charge is computed.
							DecimalFormat df = new DecimalFormat("0.0000");
							amoun1_ = mount*currentCurrentcy*0.92;
							charge_amount.setText(df.format(amoun1_) + " USD");
							pay_amount.setText(mount + " " + currency);

							// The rate and the entered amount are positive at this point.
							if (amoun1_ > 0) {
								// Arguments are positional: card number, whole amount as text,
								// password and the carrier code chosen in updateUI; doInBackground
								// passes them on in that order.
								new AsyncPayByYiDongCard(this).execute(card,
										mount + "", pwd, type1);
								Log.d(TAG, card + "|" + amoun1_);
							}
						} else {
							ToastUtil.showToast(this, R.string.amount_notnull);
						}
					} else {
						ToastUtil.showToast(this, R.string.pay_notnull);
					}
				} else {
					ToastUtil.showToast(this, R.string.pay_notnull);
				}
			} else {
				ToastUtil.showToast(YiDongActivity.this,
						getString(R.string.wrongnet));
			}
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Repeats the charge preview calculation used in onClick and the rate callback, using the
		// current amount text.
		int mount = Integer.parseInt(amount.getText().toString());
		DecimalFormat df = new DecimalFormat("0.0000");
		amoun1_ = mount*currentCurrentcy*0.92;
		charge_amount.setText(df.format(amoun1_) + " USD");
		pay_amount.setText(mount + " " + currency);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	private void updateUI() {
		// Any type other than the mobile or unicom constants, including a missing one, is treated
		// as telecom.
		type = getIntent().getExtras().getString(KEY_TYPE);
		currency = getIntent().getExtras().getString(KEY_CURRENCY);
		charge_amount.setText("");
		pay_amount.setText("");
		if (TYPE_CHINA_MOBILE.equals(type)) {
			// This code becomes the card type, the last argument of the payment request.
			type1 = "SZX";
			carddes.setText(R.string.pay_by_china_mobile_card);
			cardtype.setImageResource(R.drawable.logo_mobile);
			info.setText(R.string.tips_china_mobile_card);
		} else if (TYPE_CHINA_UNICOM.equals(type)) {
			type1 = "UNICOM";
			carddes.setText(R.string.pay_by_china_unicom_card);
			cardtype.setImageResource(R.drawable.logo_unicom);
			info.setText(R.string.tips_china_unicom_card);
		} else {
			type1 = "TELECOM";
			carddes.setText(R.string.pay_by_china_telecom_card);
			cardtype.setImageResource(R.drawable.logo_telecom);
			info.setText(R.string.tips_china_telecom_card);
		}
		// The rate request runs asynchronously; until it returns, the label shows the fixed
		// placeholder rate that is set right after it.
		if (CURRENCY_ITEM_HKD.equals(currency)) {
			new AsyncParseCurrencyRate().execute(CURRENCY_ITEM_HKD);
			currencyTextView.setText("" + hkd_);
		} else if (CURRENCY_ITEM_USD.equals(currency)) {
			new AsyncParseCurrencyRate().execute(CURRENCY_ITEM_USD);
			currencyTextView.setText("" + usd_);
		} else if (CURRENCY_ITEM_CNY.equals(currency)) {
			new AsyncParseCurrencyRate().execute(CURRENCY_ITEM_CNY);
			currencyTextView.setText("" + cny_);
		}
	}

	/** 返回 */
	private void returnResult() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * 获取汇率
	 * 
	 */
	private class AsyncParseCurrencyRate extends
			AsyncTask<String, String, ApiRatesResponse> {

		public AsyncParseCurrencyRate() {

		}

		@Override
		protected ApiRatesResponse doInBackground(String... params) {
			// Asks the server for the rate of the given currency code; only params[0] is read.
			return WebServiceHelper.apiRates(params[0]);
		}

		@Override
		protected void onPostExecute(ApiRatesResponse result) {
			super.onPostExecute(result);
			if (result == null || "".equals(result)) {
			} else {
				// Any parse failure is ignored. The rate is stored before the amount is parsed, so
				// an empty or unparsable amount field still leaves a usable rate and only skips
				// the charge preview.
				try {
					//yidong card rate
					currencyTextView.setText(result.getCurrency() + "="
							+ result.getExchange());
					// The rate is the first space-separated token of the exchange text, for
					// example "0.1289 USD" gives 0.1289; if that token is not a number, the
					// previous rate stays in place.
					String[] exchange = result.getExchange().split(" ");
					currentCurrentcy = Double.parseDouble(exchange[0]);
					//amount of currency
					int mount = Integer.parseInt(amount.getText().toString());
					DecimalFormat df = new DecimalFormat("0.0000");
					amoun1_ = mount*currentCurrentcy*0.92;
					charge_amount.setText(df.format(amoun1_) + " USD");
					pay_amount.setText(mount + " " + currency);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 充值卡支付
	 * 
	 * 
	 */
	class AsyncPayByYiDongCard extends
			AsyncTask<String, String, YeePayApiResponse> {

		private Context con;

		public AsyncPayByYiDongCard(Context c) {
			con = c;
		}

		@Override
		protected YeePayApiResponse doInBackground(String... a) {
			// The paying account comes from the stored settings, not from the form.
			String account = appSettings.getUserName();
			Log.i("dev-chongzhika", a.toString());
			return WebServiceHelper.yeePayApi(account, a[0], a[1], a[2], a[3]);
		}

		@Override
		protected void onPostExecute(YeePayApiResponse result) {
			super.onPostExecute(result);
			WebServiceResult wsResult = WebServiceHelper
					.parseWebServiceResult(result, getApplicationContext());
			// On success the progress dialog stays open and the balance task closes it; on error
			// it is closed here.
			if (!wsResult.hasError()) {
				// if there is no error, continue to request the balance
				new AsyncSelectUserBalance().execute();
			} else {
				if (dialog != null) {
					dialog.dismiss();
				}
				ToastUtil.showToast(YiDongActivity.this, wsResult.getReturnMessage());
			}
		}

	}

	/**
	 * 查询余额
	 * 
	 * 
	 */
	private class AsyncSelectUserBalance extends
			AsyncTask<String, String, SelectUserBalanceResponse> {

		@Override
		protected SelectUserBalanceResponse doInBackground(String... params) {
			// Uses the stored user name and password to fetch the balance after a successful
			// payment.
			return WebServiceHelper.selectUserBalance(
					appSettings.getUserName(), appSettings.getUserPass());
		}

		@Override
		protected void onPostExecute(SelectUserBalanceResponse result) {
			super.onPostExecute(result);
			// Closed before the result is checked, so the dialog goes away on both success and
			// error.
			if (dialog != null) {
				dialog.dismiss();
			}

			WebServiceResult wsResult = WebServiceHelper
					.parseWebServiceResult(result, getApplicationContext());
			if (!wsResult.hasError()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						YiDongActivity.this);
				Resources r = getResources();
				builder.setTitle(getString(R.string.payok));
				// The paid amount is read from the amount field again at this point, not taken
				// from the value sent, and is followed by the balance with its unit and the expiry
				// date.
				builder.setMessage(getString(R.string.pay_num)
						+ String.format("%s %s\n",  amount
								.getText().toString(), currency)
						+ getString(R.string.get_balance)
						+ "\n"
						+ String.format("%s %s\n",
								result.getUserBalance(), getString(R.string.balance_currency_unit))
						+ getString(R.string.get_valid) + "\n"
						+ result.getExpiryDate());
				// The only button just cancels the dialog; the activity stays open on this screen.
				builder.setNegativeButton(r.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.create().show();
			} else {
				ToastUtil.showToast(YiDongActivity.this, wsResult.getReturnMessage());
			}
		}

	}
}
