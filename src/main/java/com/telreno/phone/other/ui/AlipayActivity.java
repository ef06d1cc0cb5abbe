/*
 * Lets the user pick a top-up amount in the currency passed to the activity, converts it with a
 * server-supplied rate, builds a signed Alipay forex order URL and opens it in a WebView dialog,
 * then polls the backend until the top-up is confirmed or a time budget runs out. onCreate reads
 * the currency and starts two background tasks: one fills the radio group with amounts, the other
 * sets exchangeRateValue, which every conversion reads. Checking an amount updates the two labels,
 * and the next button calls pay(). Confirming in the web dialog starts the handler loop, and both
 * its success and timeout paths end in returnResult with RESULT_OK.
 */
package com.telreno.phone.other.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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
import com.telreno.phone.other.ws.response.AlipayRechargeResponse;
import com.telreno.phone.other.ws.response.ApiRatesResponse;
import com.telreno.phone.other.ws.response.GetAmountInfoResponse;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlipayActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Extra or saved-state key for the currency code; only "CNY", "HKD" and "USD" get labels,
	 * amount lists and order codes, while any other non-empty value passes onCreate but maps to
	 * empty strings and shows no amounts.
	 */
	public static final String KEY_CURRENCY = "KEY_CURRENCY";

	private static final String TAG = "AlipayActivity";

	/**
	 * Delay between backend checks; the handler checks at elapsed 0, 15 s and so on up to 105 s,
	 * which is 8 checks, and the next message, at 120 s, shows the timeout dialog.
	 */
	private static final int CHECK_ALIPAY_TOPUP_PERIOD = 15 * 1000;
	private static final int TOTAL_CHECK_ALIPAY_TOPUP_PERIOD = 120 * 1000;

	// alipay static data
	private static final String ALIPAY_GATEWAY = "https://mapi.alipay.com/gateway.do?";
	private static final String NOTIFY_URL = "https://pay.merchant.example/phonebook/alipay_callback.php";

	/**
	 * Order fields read by getOrderInfo; price holds a two-decimal string in paymentCurrency,
	 * filled by getPayAmount.
	 */
	public static class Product {
		// 商品名字
		public String subject;
		// 支付宝外部交易号
		public String outTradeNo;
		// 商品介绍
		public String body;
		// 商品价格
		public String price;
	}

	private RadioGroup nominalValues;
	private TextView exchangeRate;
	private TextView chargeAmount;
	private TextView payAmount;

	private String currency;

	/**
	 * Multiplier from the selected currency to the charged amount; it is 0 until the rate task
	 * finishes or when the rate text fails to parse, and then every conversion yields 0.
	 */
	private float exchangeRateValue;
	/**
	 * Currency sent to Alipay: it stays USD when currency is CNY and otherwise equals currency.
	 */
	private String paymentCurrency = "USD";

	/**
	 * Sum of the delays scheduled by the handler, not wall-clock time.
	 */
	private int currentTimeElapsed = 0;

	/**
	 * Each message either starts one check and schedules the next, or, once the budget is spent,
	 * shows the timeout dialog; once isTopupFinish is true nothing is re-posted, so the chain
	 * stops.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isTopupFinish) {
				if (currentTimeElapsed >= TOTAL_CHECK_ALIPAY_TOPUP_PERIOD) {
					// 超时询问不到，显示确认框
					hideProgressDialog();
					// The timeout message includes the trade number, and OK still finishes with
					// RESULT_OK although no confirmation arrived.
					new AlertDialog.Builder(AlipayActivity.this)
							.setMessage(
									getString(R.string.pay_ok_wait_fail,
											alipayProduct.outTradeNo))
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											returnResult();
										}
									}).show();
				} else {
					// 定时不断询问
					new AsyncAlipayRecharge(alipayProduct.outTradeNo,
							appSettings.getUserName()).execute();
					handler.sendEmptyMessageDelayed(0,
							CHECK_ALIPAY_TOPUP_PERIOD);
					currentTimeElapsed += CHECK_ALIPAY_TOPUP_PERIOD;
				}
			}

			super.handleMessage(msg);
		};
	};

	private Product alipayProduct;
	private SimpleDialog progressDialog;
	/**
	 * Set only by a successful AsyncAlipayRecharge on the UI thread; read by the handler to stop
	 * polling.
	 */
	private boolean isTopupFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recharge_alipay);
		nominalValues = (RadioGroup) findViewById(R.id.nominalValues);
		exchangeRate = (TextView) findViewById(R.id.exchangeRate);
		chargeAmount = (TextView) findViewById(R.id.chargeAmount);
		payAmount = (TextView) findViewById(R.id.payAmount);
		// remove all radiobuttons
		nominalValues.removeAllViews();
		// handling bundle
		initWithBundle(savedInstanceState == null ? getIntent().getExtras()
				: savedInstanceState);
		// Every later step reads currency, so without one the activity closes and returns before
		// anything else runs.
		if (TextUtils.isEmpty(currency)) {
			finish();
			return;
		}
		// 人民币要翻译成美元交易
		if (!currency.equals("CNY")) {
			// CNY amounts are converted and paid in USD; HKD and USD amounts are paid as chosen.
			paymentCurrency = currency;
		}
		// 初始化汇率value
		setExchangeRate("0");
		// 设置默认金额
		chargeAmount.setText("0" + getString(R.string.currency_unit_name_usd));
		// Placeholder labels until an amount is checked.
		payAmount
				.setText("0" + getCurrencyUnitName(paymentCurrency));
		// 点数范围
		new AsyncGetAmountInfo().execute();
		// 汇率计算
		new AsyncParseCurrencyRate().execute(currency);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.nextButton:
			// -1 means nothing is checked; options exist only after AsyncGetAmountInfo has filled
			// the group.
			if (nominalValues.getCheckedRadioButtonId() != -1) {
				pay();
			} else {
				ToastUtil.showToast(this, R.string.no_topup_value_message);
			}
			break;
		}

	}

	/**
	 * A null bundle or a missing key leaves currency null, which makes onCreate finish.
	 */
	private void initWithBundle(Bundle bundle) {
		if (bundle != null && bundle.containsKey(KEY_CURRENCY)) {
			currency = bundle.getString(KEY_CURRENCY);
		}
	}

	/**
	 * Built at pay time, so the price follows the current selection and the rate in effect then.
	 */
	private Product getProduct() {
		Product product = new Product();
		product.subject = getString(R.string.alipay_product_name);
		product.body = getString(R.string.alipay_product_desc);
		product.outTradeNo = getOutTradeNo(appSettings.getUserCountryCode()
				+ appSettings.getUserPhoneNumber());
		product.price = getPayAmount();

		return product;
	}

	/**
	 * The tag keeps the raw server amount, which the listener and getPayAmount read back. Example
	 * with CNY and rate 0.15: tag "100" shows 15.00 in both labels; with HKD and the same rate,
	 * the charge label shows 15.00 and the pay label 100.
	 */
	private void addNominalValue(String value) {
		
		RadioButton rb = new RadioButton(this);
		rb.setTextColor(getResources().getColor(R.color.normal_text_color));
		rb.setButtonDrawable(R.drawable.selector_checkbox_radio);
		rb.setTag(value);

		rb.setText(" " + getCurrencyUnitSign(currency) + " " + value);
		rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					String tagValue = ((RadioButton) buttonView).getTag()
							.toString();
					// Uses the rate current when the box is checked; a box checked before the rate
					// arrives keeps showing 0.00 until it is checked again.
					float fExchangedValue = getExchangedValue(tagValue);
					String sExchangedValue = String.format("%.2f",
							fExchangedValue);
					chargeAmount.setText(sExchangedValue
									+ getString(R.string.currency_unit_name_usd));
					
					if (currency.equals("CNY")) {
						payAmount.setText(sExchangedValue
								+ getCurrencyUnitName(paymentCurrency));
					} else {
						payAmount.setText(tagValue
								+ getCurrencyUnitName(paymentCurrency));
					}
				}
			}
		});
		// 4 dp margin above and below each option.
		int marginPx = GraphicUtil.convertDpToPixelInt(4, this);

		RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		rprms.bottomMargin = marginPx;
		rprms.topMargin = marginPx;

		rb.setLayoutParams(rprms);
		nominalValues.addView(rb);
	}

	/**
	 * CNY amounts are converted with the rate and other currencies are used as chosen; with
	 * nothing checked the result is "0.00". A non-numeric tag makes parseFloat throw, which pay()
	 * catches.
	 */
	private String getPayAmount() {
		float fValue = 0;
		View buttonView = nominalValues.findViewById(nominalValues
				.getCheckedRadioButtonId());
		if (buttonView != null) {
			String tagValue = buttonView.getTag().toString();
			if (currency.equals("CNY")) {
				fValue = getExchangedValue(tagValue);
			} else {
				fValue = Float.parseFloat(tagValue);
			}
		}
		return String.format("%.2f", fValue);
	}

	/**
	 * The label is filled only for the three known currencies; any other code leaves it blank
	 * while the value is still stored.
	 */
	private void setExchangeRate(String rate) {
		String format = getString(R.string.exchange_rate_format);
		String rateString = "";

		if (currency.equals("CNY")) {
			rateString = String.format(format,
					getString(R.string.currency_unit_name_cny), rate,
					getString(R.string.currency_unit_name_usd));
		} else if (currency.equals("HKD")) {
			rateString = String.format(format,
					getString(R.string.currency_unit_name_hkd), rate,
					getString(R.string.currency_unit_name_usd));
		} else if (currency.equals("USD")) {
			rateString = String.format(format,
					getString(R.string.currency_unit_name_usd), rate,
					getString(R.string.currency_unit_name_usd));
		}

		exchangeRate.setText(rateString);
		try {
			// A rate such as "abc" stores 0, so later conversions give 0 instead of throwing.
			exchangeRateValue = Float.parseFloat(rate);
		} catch (Exception e) {
			exchangeRateValue = 0;
		}

	}

	/**
	 * Returns 0 when the text is not a number.
	 */
	private float getExchangedValue(String inputValue) {
		float result = 0;
		try {
			float fInput = Float.parseFloat(inputValue);
			result = getExchangedValue(fInput);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * BigDecimal does the multiplication before the result is narrowed back to float; callers
	 * round to two decimals for display, e.g. 100 × 0.15 gives 15.0, shown as "15.00".
	 */
	private float getExchangedValue(float inputValue) {
		BigDecimal bdInput = BigDecimal.valueOf(inputValue);
		BigDecimal bdExchangeRate = BigDecimal.valueOf(exchangeRateValue);
		BigDecimal bdResult = bdInput.multiply(bdExchangeRate);

		return bdResult.floatValue();
	}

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
	 * Alipay order currency codes: CNY maps to "RMB", and an unknown currency gives an empty code.
	 */
	private String getOrderCurrencyCode(String currency) {
		String code = "";
		if (currency.equals("CNY")) {
			code = "RMB";
		} else if (currency.equals("HKD")) {
			code = "HKD";
		} else if (currency.equals("USD")) {
			code = "USD";
		}

		return code;
	}

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	private String getOrderInfo(Product product, boolean urlEncode) {
		// Keys are appended in fixed alphabetical order. pay() calls this twice, once unencoded to
		// compute the signature and once encoded for the URL, so both calls must emit the same
		// keys in the same order. Only body, out_trade_no, subject and total_fee are encoded; the
		// other values are appended as they are.
		StringBuilder sb = new StringBuilder();
		String price = urlEncode ? URLEncoder.encode(product.price)
				: product.price;

		sb.append("_input_charset=");
		sb.append("utf-8");
		sb.append("&body=");
		sb.append(urlEncode ? URLEncoder.encode(product.body) : product.body);

		sb.append("&currency=");
		sb.append(getOrderCurrencyCode(paymentCurrency));
		sb.append("&merchant_url="); // 商户网站
		sb.append("www.merchant.example");
		sb.append("&notify_url=");
		sb.append(NOTIFY_URL);
		sb.append("&out_trade_no="); // 商户网站唯一订单号
		sb.append(urlEncode ? URLEncoder.encode(product.outTradeNo)
				: product.outTradeNo);

		sb.append("&partner=");
		sb.append("YOUR_ALIPAY_PARTNER_ID");
		sb.append("&service=");
		sb.append("create_forex_trade_wap"); // 接口名称create_forex_trade_wap
		sb.append("&subject="); // 商品名称
		sb.append(urlEncode ? URLEncoder.encode(product.subject)
				: product.subject);
		sb.append("&total_fee="); // 商品金额
		sb.append(price);

		return sb.toString();
	}

	/**
	 * Yields "<country code + phone>-yyyyMMddHHmmss", so two orders by the same user within one
	 * second get the same number.
	 */
	private String getOutTradeNo(String phoneNum) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		String key = String.format("%s-%s", phoneNum, format.format(date));
		return key;
	}

	/**
	 * Returns the MD5 digest as 32 lowercase hex digits, or an empty string if MD5 is unavailable;
	 * each char is cast to a single byte before hashing.
	 */
	private String encrypt(String input) {
		MessageDigest md5;
		String result = "";
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			Log.e(TAG, "error in encrypt()", e);
			return result;
		}

		char[] charArray = input.toCharArray();
		byte[] bytes = new byte[charArray.length];
		for (int i = 0; i < charArray.length; i++) {
			bytes[i] = (byte) charArray[i];
		}

		byte[] md5Bytes = md5.digest(bytes);

		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking gives 0..255 and the padding keeps two digits per byte, e.g. 0x0a becomes
			// "0a", not "a".
			int val = md5Bytes[i] & 0xff;
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		result = hexValue.toString();

		return result;

	}

	/**
	 * The unencoded order with the signing key appended is hashed, and that digest is sent with
	 * the encoded order as sign. Any exception, e.g. an amount that won't parse, ends in a toast
	 * and no dialog.
	 */
	private void pay() {

		try {
			alipayProduct = getProduct();
			String order = getOrderInfo(alipayProduct, false);
			String orderToMd5 = order + "YOUR_ALIPAY_MD5_KEY";
			String md5 = encrypt(orderToMd5);
			Log.d(TAG, "pre-hash order: " + order);
			String orderUrl = ALIPAY_GATEWAY
					+ getOrderInfo(alipayProduct, true) + "&sign_type=MD5"
					+ "&sign=" + md5;

			Log.d(TAG, "order url: " + orderUrl);

			showWebviewDialog(orderUrl);
		} catch (Exception ex) {
			Log.e(TAG, "error in pay()", ex);
			Toast.makeText(AlipayActivity.this, R.string.remote_call_failed,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The dialog can't be cancelled, so only its buttons close it. Close drops the page; continue
	 * asks for confirmation and then starts polling. The shared progress overlay follows each page
	 * load.
	 */
	private void showWebviewDialog(final String url) {
		final Dialog dialog = new Dialog(this, R.style.SimpleDialog);
		dialog.setContentView(R.layout.dialog_webview);
		dialog.setCancelable(false);
		dialog.show();

		Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
		Button continueButton = (Button) dialog
				.findViewById(R.id.continueButton);
		final WebView webview = (WebView) dialog.findViewById(R.id.webview);

		WebSettings ws = webview.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setSaveFormData(false);
		ws.setSavePassword(false);
		ws.setAppCacheEnabled(false);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgressDialog();
				progressDialog.setText(R.id.tv_content,
						R.string.loading_webpage_message);

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideProgressDialog();
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				hideProgressDialog();
				ToastUtil.showToast(AlipayActivity.this, description);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webview.stopLoading();
				clearWebSession(webview);

				dialog.dismiss();
			}
		});

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cookies and cache are cleared before the confirmation dialog, even if the user
				// then cancels.
				clearWebSession(webview);

				new AlertDialog.Builder(AlipayActivity.this)
						.setMessage(R.string.pay_ok_wait_warning_message)
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface d,
											int whichButton) {
										webview.stopLoading();
										d.dismiss();
										// progressDialog is not null here because the tasks
										// started in onCreate create it in onPreExecute.
										waitTransactionResult();
									}
								}).show();

			}
		});

		webview.loadUrl(url);
	}

	/**
	 * removeAllCookie clears the app's whole cookie store, not just this WebView's; createInstance
	 * runs first so the cookie manager is set up.
	 */
	private void clearWebSession(WebView webView) {
		// 清除cookie和webView缓存
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager
				.getInstance();
		cookieManager.removeAllCookie();

		webView.clearCache(true);
	}

	/**
	 * The first message is sent with no delay, so the first check runs at once.
	 */
	private void waitTransactionResult() {
		progressDialog.setText(R.id.tv_content, R.string.pay_ok_waiting);
		progressDialog.show();
		progressDialog.setCancelable(false);

		handler.sendEmptyMessage(0);
	}

	private void returnResult() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * One lazily created overlay is shared by the startup tasks, page loads and the payment wait;
	 * a second call while it is showing does nothing.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new SimpleDialog(this, R.layout.dialog_httping);
			progressDialog.setCancelable(false);
			progressDialog.setText(R.id.title, R.string.loading);
			progressDialog.setText(R.id.tv_content, "");
		}

		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * One backend check for a trade number. Only a result without error changes anything; an error
	 * does nothing, and the handler's next message tries again.
	 */
	private class AsyncAlipayRecharge extends
			AsyncTask<Void, Void, AlipayRechargeResponse> {

		private String outTradeNo;
		private String account;

		public AsyncAlipayRecharge(String outTradeNo, String account) {
			this.outTradeNo = outTradeNo;
			this.account = account;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected AlipayRechargeResponse doInBackground(Void... params) {
			return WebServiceHelper.alipayRecharge(outTradeNo, account);
		}

		@Override
		protected void onPostExecute(AlipayRechargeResponse result) {
			super.onPostExecute(result);

			WebServiceResult wsResult = WebServiceHelper
					.parseWebServiceResult(result,
							AlipayActivity.this.getApplicationContext());
			// Setting the flag makes the handler drop later messages, ending the loop.
			if (!wsResult.hasError()) {
				isTopupFinish = true;
				new AlertDialog.Builder(AlipayActivity.this)
						.setMessage(
								getString(R.string.pay_ok_wait_success,
										alipayProduct.outTradeNo))
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										returnResult();
									}
								}).show();
			}
		}

	}

	/**
	 * Loads the amounts offered for the selected currency and adds one radio option per row; a
	 * null list adds none.
	 */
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

			WebServiceResult wsResult = WebServiceHelper
					.parseWebServiceResult(result,
							AlipayActivity.this.getApplicationContext());
			if (!wsResult.hasError()) {
				List<GetAmountInfoResponse.Row> amountInfos = new ArrayList<GetAmountInfoResponse.Row>();
				// The list is chosen by the activity's currency, so an unknown code leaves the
				// empty list and no options.
				if (currency.equals("CNY")) {
					amountInfos = result.getCny();
				} else if (currency.equals("HKD")) {
					amountInfos = result.getHkd();
				} else if (currency.equals("USD")) {
					amountInfos = result.getUsd();
				}

				if (amountInfos != null) {
					for (GetAmountInfoResponse.Row row : amountInfos) {
						addNominalValue(row.getAmount());
					}
				}
			} else {
				ToastUtil.showToast(AlipayActivity.this,
						wsResult.getReturnMessage());
			}
		}
	}

	/**
	 * Fetches the rate for the currency passed to execute and stores only the first
	 * space-separated token, e.g. exchange text "0.15 x" gives "0.15".
	 */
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

			WebServiceResult wsResult = WebServiceHelper
					.parseWebServiceResult(result,
							AlipayActivity.this.getApplicationContext());
			if (!wsResult.hasError()) {
				String[] split = result.getExchange().split(" ");
				// split never returns null and gives at least one element for a non-empty string,
				// so split[0] exists here.
				if (split != null && split.length > 0) {
					setExchangeRate(split[0].trim());
				}
			} else {
				ToastUtil.showToast(AlipayActivity.this,
						wsResult.getReturnMessage());
			}

			// Only this task hides the overlay both startup tasks showed, so it stays up until the
			// rate has loaded or failed.
			hideProgressDialog();
		}
	}

}
