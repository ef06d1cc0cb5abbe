/*
 * Lets the user pick a recharge currency and then a payment method, and launches the matching
 * payment screen. The starting currency comes from the device locale, and the currency button
 * opens a single-choice dialog to change it. Every currency change goes through
 * updatePaymentMethods, which stores the choice, labels the button and shows or hides the method
 * rows. Each payment screen is started for a result, and most of them receive the current currency
 * as the "KEY_CURRENCY" extra. When any of those screens returns RESULT_OK, this screen closes and
 * opens the balance query screen.
 */
package com.telreno.phone.other.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telreno.phone.R;

import java.util.Arrays;
import java.util.Locale;

public class RechargeActivity extends BaseActivity implements View.OnClickListener
{
	private static final String TAG = "RechargeActivity";
	public static final String CURRENCY_ITEM_USD = "USD";
	public static final String CURRENCY_ITEM_HKD = "HKD";
	public static final String CURRENCY_ITEM_CNY = "CNY";
	/**
	 * The array order sets the order of the dialog items, and the position in the dialog maps back
	 * to a currency through getCurrency, so reordering it changes both together.
	 */
	private final String[] CURRENCY_ARRAY =
	{ CURRENCY_ITEM_USD, CURRENCY_ITEM_HKD, CURRENCY_ITEM_CNY };

	/**
	 * Each launcher uses its own request code, but onActivityResult treats all six the same way; a
	 * new payment screen needs its code added to that switch.
	 */
	private static final int REQUEST_CODE_RECHARGE_TELRENO_CARD = 1;
	private static final int REQUEST_CODE_RECHARGE_ALIPAY = 2;
	private static final int REQUEST_CODE_RECHARGE_YIDONG = 3;
	private static final int REQUEST_CODE_RECHARGE_WEBSITE = 4;
	private static final int REQUEST_CODE_RECHARGE_PAYPAL = 5;
	private static final int REQUEST_CODE_RECHARGE_GOOGLE_PLAY_INAPP = 6;

	private Button currencyButton;
	private LinearLayout telrenoCard;
	private LinearLayout chinaMobile;
	private LinearLayout chinaUnicom;
	private LinearLayout chinaTelecom;
	private LinearLayout alipay;
	private LinearLayout paypal;
	private LinearLayout websiteRecharge;
	private LinearLayout googlePlayInApp;
	private static final String LOCALE_ZH_TW = "zh_tw";
	private static final String LOCALE_ZH_CN = "zh_cn";

	/**
	 * Holds USD only until onCreate replaces it with the locale-based currency; the dialog and the
	 * launchers read it afterwards.
	 */
	private String currentCurrency = CURRENCY_ITEM_USD;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recharge);
		currencyButton = (Button) findViewById(R.id.currencyButton);
		telrenoCard = (LinearLayout) findViewById(R.id.telrenoCard);
		chinaMobile = (LinearLayout) findViewById(R.id.chinaMobile);
		chinaUnicom = (LinearLayout) findViewById(R.id.chinaUnicom);
		chinaTelecom = (LinearLayout) findViewById(R.id.chinaTelecom);
		alipay = (LinearLayout) findViewById(R.id.alipay);
		paypal = (LinearLayout) findViewById(R.id.paypal);
		websiteRecharge = (LinearLayout) findViewById(R.id.websiteRecharge);
		googlePlayInApp = (LinearLayout) findViewById(R.id.googlePlay);
		// This has to run after every findViewById above, because updatePaymentMethods sets the
		// visibility of every row and the button text.
		updatePaymentMethods(getCurrencyByLocale());
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches on the clicked view's id. The three carrier rows share one launcher and
		// differ only in the type string they pass.
		switch (v.getId())
		{
		case R.id.btn_left:
			// 系统按钮
			onBackPressed();
			break;
		case R.id.currencyButton:
			// 货币切换
			showCurrencyChoiceDialog();
			break;
		case R.id.telrenoCard:
			// TELRENO 点卡
			startTelrenoChongZhiActivity();
			break;
		case R.id.alipay:
			// 支付宝
			startAlipayActivity();
			break;
		case R.id.paypal:
			startPaypalActivity();
			break;
		case R.id.chinaMobile:
			// 中国移动
			startYiDongActivity("yidong");
			break;
		case R.id.chinaUnicom:
			// 中国联通
			startYiDongActivity("liantong");
			break;
		case R.id.chinaTelecom:
			// 中国电信
			startYiDongActivity("dianxin");
			break;
		case R.id.googlePlay:
			startGooglePlayInAppActivity();
			break;
		case R.id.websiteRecharge:
			startWebsiteActivity();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_RECHARGE_TELRENO_CARD:
		case REQUEST_CODE_RECHARGE_ALIPAY:
		case REQUEST_CODE_RECHARGE_YIDONG:
		case REQUEST_CODE_RECHARGE_WEBSITE:
		case REQUEST_CODE_RECHARGE_PAYPAL:
		case REQUEST_CODE_RECHARGE_GOOGLE_PLAY_INAPP:
			// Only a successful payment leaves this screen; a cancelled or failed one keeps the
			// user here to try another method.
			if (resultCode == RESULT_OK)
			{
				finish();
				startBalanceQueryActivity();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String getCurrencyByLocale()
	{
		String result = CURRENCY_ITEM_USD;
		try
		{
			Locale locale = getResources().getConfiguration().locale;
			// Builds "language_country" in lower case, so a locale with language zh and country TW
			// gives "zh_tw" and selects HKD; any other pair, or an exception, keeps USD.
			String currentLocale = (locale.getLanguage() + "_" + locale
					.getCountry()).toLowerCase(Locale.getDefault());
			if (LOCALE_ZH_CN.equals(currentLocale))
			{
				result = CURRENCY_ITEM_CNY;
			}
			else if (LOCALE_ZH_TW.equals(currentLocale))
			{
				result = CURRENCY_ITEM_HKD;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "error in getCurrencyByLocale()", e);
		}
		return result;
	}

	private void showCurrencyChoiceDialog()
	{
		// indexOf returns -1 when the current currency is not in the array, and the dialog then
		// opens with no item preselected.
		int checkedIndex = Arrays.asList(CURRENCY_ARRAY).indexOf(
				currentCurrency);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choosecurrency));
		// No item listener is passed, so tapping an item only moves the check mark; the choice is
		// applied only when OK is pressed, and Cancel leaves the currency unchanged.
		builder.setSingleChoiceItems(CURRENCY_ARRAY, checkedIndex, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						AlertDialog alertDialog = (AlertDialog) dialog;
						// Returns -1 when nothing is checked; getCurrency then falls back to the
						// current currency, so OK without a selection changes nothing.
						int index = alertDialog.getListView()
								.getCheckedItemPosition();
						updatePaymentMethods(getCurrency(index,
								currentCurrency));
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void updatePaymentMethods(String newCurrency)
	{
		this.currentCurrency = newCurrency;
		currencyButton.setText(currentCurrency);
		// A currency outside the three known ones still updates the field and the button text but
		// leaves row visibility as it was.
		if (CURRENCY_ITEM_USD.equals(currentCurrency))
		{
			showPaymentMethodsUSD();
		}
		else if (CURRENCY_ITEM_HKD.equals(currentCurrency))
		{
			showPaymentMethodsHKD();
		}
		else if (CURRENCY_ITEM_CNY.equals(currentCurrency))
		{
			showPaymentMethodsCNY();
		}
	}

	private String getCurrency(int checkedIndex, String defaultCurrency)
	{
		String result = defaultCurrency;
		// Indexes outside 0..length-1, for example the -1 from an empty selection, return the
		// caller's default.
		if (checkedIndex >= 0 && checkedIndex < CURRENCY_ARRAY.length)
		{
			result = CURRENCY_ARRAY[checkedIndex];
		}
		return result;
	}

	/**
	 * CNY shows the card, Alipay, the three carrier rows and website recharge, and hides PayPal
	 * and Google Play.
	 */
	private void showPaymentMethodsCNY()
	{
		telrenoCard.setVisibility(View.VISIBLE);
		alipay.setVisibility(View.VISIBLE);
		chinaMobile.setVisibility(View.VISIBLE);
		chinaUnicom.setVisibility(View.VISIBLE);
		chinaTelecom.setVisibility(View.VISIBLE);
		websiteRecharge.setVisibility(View.VISIBLE);
		paypal.setVisibility(View.GONE);
		googlePlayInApp.setVisibility(View.GONE);
	}

	/**
	 * HKD shows exactly the same rows as USD.
	 */
	private void showPaymentMethodsHKD()
	{
		telrenoCard.setVisibility(View.VISIBLE);
		alipay.setVisibility(View.GONE);
		chinaMobile.setVisibility(View.GONE);
		chinaUnicom.setVisibility(View.GONE);
		chinaTelecom.setVisibility(View.GONE);
		websiteRecharge.setVisibility(View.VISIBLE);
		paypal.setVisibility(View.VISIBLE);
		googlePlayInApp.setVisibility(View.VISIBLE);
	}

	private void showPaymentMethodsUSD()
	{
		telrenoCard.setVisibility(View.VISIBLE);
		alipay.setVisibility(View.GONE);
		chinaMobile.setVisibility(View.GONE);
		chinaUnicom.setVisibility(View.GONE);
		chinaTelecom.setVisibility(View.GONE);
		websiteRecharge.setVisibility(View.VISIBLE);
		paypal.setVisibility(View.VISIBLE);
		googlePlayInApp.setVisibility(View.VISIBLE);
	}

	private void startTelrenoChongZhiActivity()
	{
		Intent intent = new Intent(this, TelreNoChongZhiActivity.class);
		startActivityForResult(intent, REQUEST_CODE_RECHARGE_TELRENO_CARD);
	}

	private void startAlipayActivity()
	{
		Intent intent = new Intent(this, AlipayActivity.class);
		intent.putExtra("KEY_CURRENCY", currentCurrency);
		startActivityForResult(intent, REQUEST_CODE_RECHARGE_ALIPAY);
	}

	private void startPaypalActivity()
	{
		Intent intent = new Intent(this, PaypalActivity.class);
		intent.putExtra("KEY_CURRENCY", currentCurrency);
		startActivityForResult(intent, REQUEST_CODE_RECHARGE_PAYPAL);
	}

	private void startYiDongActivity(String type)
	{
		Intent intent = new Intent(this, YiDongActivity.class);
		// The type string ("yidong", "liantong" or "dianxin") tells YiDongActivity which carrier
		// row was tapped.
		intent.putExtra("KEY_TYPE", type);
		intent.putExtra("KEY_CURRENCY", currentCurrency);
		startActivityForResult(intent, REQUEST_CODE_RECHARGE_YIDONG);
	}

	private void startWebsiteActivity()
	{
		Intent intent = new Intent(this, WebSiteActivity.class);
		startActivityForResult(intent, REQUEST_CODE_RECHARGE_WEBSITE);
	}

	private void startGooglePlayInAppActivity()
	{
		Intent intent = new Intent(this, GoogleIabActivity.class);
		intent.putExtra("KEY_CURRENCY", currentCurrency);
		startActivityForResult(intent, REQUEST_CODE_RECHARGE_GOOGLE_PLAY_INAPP);
	}

	private void startBalanceQueryActivity()
	{
		Intent intent = new Intent(this, BalanceQueryActivity.class);
		startActivity(intent);
	}
}
