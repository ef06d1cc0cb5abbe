package com.telreno.phone.jobs;

import static com.telreno.phone.Screens.click;
import static com.telreno.phone.Screens.toast;
import static com.telreno.phone.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.telreno.phone.R;
import com.telreno.phone.Screens;
import com.telreno.phone.TestSupport;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.mainui.MoreActivity;
import com.telreno.phone.other.ui.AlipayActivity;
import com.telreno.phone.other.ui.BalanceQueryActivity;
import com.telreno.phone.other.ui.GoogleIabActivity;
import com.telreno.phone.other.ui.PaypalActivity;
import com.telreno.phone.other.ui.RechargeActivity;
import com.telreno.phone.other.ui.YiDongActivity;
import com.telreno.phone.other.mainui.Constants.CallMethod;
import com.telreno.phone.other.ui.TermsOfUseActivity;
import com.telreno.phone.other.util.CallHelper;
import com.telreno.phone.other.util.MD5Util;
import com.telreno.phone.ui.SipHome;
import com.telreno.phone.utils.inapp.IabHelper;

import android.app.AlarmManager;

import org.robolectric.shadows.ShadowAlarmManager;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The "More" menu's jobs, against the stand-ins; every top-up is tried unpaid, then paid. */
public class MoreJobsTest extends HomeTestBase {

	/**
	 * Each call builds a new MoreActivity, so tests that click more than once keep a single
	 * instance.
	 */
	MoreActivity more() throws Exception {
		return tab(MoreActivity.class);
	}

	/** Checks the first amount the screen offers once the stand-in's amounts have arrived. */
	static void chooseFirstAmount(Activity topUp) throws Exception {
		RadioGroup amounts = (RadioGroup) topUp.findViewById(R.id.nominalValues);
		TestSupport.waitFor(() -> amounts.getChildCount() > 0);
		((RadioButton) amounts.getChildAt(0)).setChecked(true);
	}

	@Test
	public void balanceShowsTheAccountAsTheStandInHoldsIt() throws Exception {
		server.addPackage(USER, "Voip", "Talk 100", "100");
		click(more(), R.id.checkBalanceButton);
		Activity balance = Screens.followStarts();
		TestSupport.waitFor(() -> text(balance, R.id.funName).length() > 0 && text(balance, R.id.userBalance).length() > 0);
		// With one package and nothing paid, the balance is 0.00 USD and the expiry is one year
		// from today.
		assertEquals("0.00 USD", text(balance, R.id.userBalance));
		assertEquals(java.time.LocalDate.now().plusYears(1).toString(), text(balance, R.id.userBalanceExpiryDate));
		assertEquals("Talk 100", text(balance, R.id.funName));
		assertEquals(balance.getString(R.string.fun_balance_unit_minute), text(balance, R.id.funBalanceUnit));
	}

	@Test
	public void topUpHubOffersMethodsByCurrencyAndCallingCardCredits() throws Exception {
		click(more(), R.id.rechargeButton);
		RechargeActivity hub = (RechargeActivity) Screens.followStarts();
		// In the starting currency the hub shows the four USD methods and hides the four CNY-only
		// ones.
		int[] usd = { R.id.telrenoCard, R.id.websiteRecharge, R.id.paypal, R.id.googlePlay };
		int[] cnyOnly = { R.id.alipay, R.id.chinaMobile, R.id.chinaUnicom, R.id.chinaTelecom };
		for (int id : usd) {
			assertEquals(View.VISIBLE, hub.findViewById(id).getVisibility());
		}
		for (int id : cnyOnly) {
			assertEquals(View.GONE, hub.findViewById(id).getVisibility());
		}
		click(hub, R.id.currencyButton);
		AlertDialog currencies = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the currency dialog is CNY, as the button text then shows. Switching shows the
		// card, Alipay, the three carrier cards and the website, and hides PayPal and Google Play.
		currencies.getListView().setItemChecked(2, true);
		currencies.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("CNY", text(hub, R.id.currencyButton));
		for (int id : new int[] { R.id.telrenoCard, R.id.alipay, R.id.chinaMobile, R.id.chinaUnicom,
				R.id.chinaTelecom, R.id.websiteRecharge }) {
			assertEquals(View.VISIBLE, hub.findViewById(id).getVisibility());
		}
		assertEquals(View.GONE, hub.findViewById(R.id.paypal).getVisibility());
		assertEquals(View.GONE, hub.findViewById(R.id.googlePlay).getVisibility());

		click(hub, R.id.telrenoCard);
		Activity card = Screens.followStarts();
		type(card, R.id.cardNumberEditText, "card1");
		type(card, R.id.cardPasswordEditText, "pass1");
		// An unknown card and password fail with the incorrect-card toast and the screen stays
		// open. After markPaid with key card1/pass1 and 20, the same submit finishes the screen
		// and credits 20.
		click(card, R.id.btn_right);
		TestSupport.waitFor(() -> card.getString(R.string.ws_message_cardnum_card_password_incorrect).equals(toast()));
		assertFalse(card.isFinishing());
		server.markPaid("card1/pass1", "20");
		click(card, R.id.btn_right);
		TestSupport.waitFor(card::isFinishing);
		assertEquals(new BigDecimal("20"), server.balance(USER));
		// Handing the card screen's result back makes the hub start the balance screen.
		Screens.returnResult(hub, card);
		assertTrue(Screens.followStarts() instanceof BalanceQueryActivity);
	}

	@Test
	public void alipayPollsUntilPaidOrTimedOut() throws Exception {
		Activity alipay = Screens.show(new Intent(home, AlipayActivity.class).putExtra("KEY_CURRENCY", "CNY"));
		chooseFirstAmount(alipay);
		TestSupport.waitFor(() -> text(alipay, R.id.exchangeRate).contains("0.1600"));
		// Two orders: the first is left unpaid and times out, the second is marked paid and
		// succeeds.
		for (int attempt = 0; attempt < 2; attempt++) {
			click(alipay, R.id.nextButton);
			Dialog order = ShadowDialog.getLatestDialog();
			WebView page = (WebView) order.findViewById(R.id.webview);
			String url = Shadows.shadowOf(page).getLastLoadedUrl();
			// The order page's URL must carry a trade number and a signature.
			assertTrue(url.contains("out_trade_no=") && url.contains("&sign="));
			order.findViewById(R.id.continueButton).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			String tradeNo = ReflectionHelpers.getField(ReflectionHelpers.getField(alipay, "alipayProduct"), "outTradeNo");
			if (attempt == 0) {
				// Nine rounds each advance the looper clock 15 seconds, pause for background
				// polls, then flush: 135 seconds in all, by which time polling has given up with
				// pay_ok_wait_fail.
				for (int i = 0; i < 9; i++) {
					ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
					Thread.sleep(100);
					ShadowLooper.idleMainLooper();
				}
				assertEquals(alipay.getString(R.string.pay_ok_wait_fail, tradeNo),
						Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
				// Resets the elapsed-time counter so the second order's polling starts from zero
				// rather than already timed out.
				ReflectionHelpers.setField(alipay, "currentTimeElapsed", 0);
			} else {
				server.markPaid(tradeNo, "50");
				TestSupport.waitFor(() -> Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
						.toString().equals(alipay.getString(R.string.pay_ok_wait_success, tradeNo)));
				assertEquals(new BigDecimal("50"), server.balance(USER));
			}
		}
	}

	@Test
	public void carrierCardsCheckFieldsAndPayWhenValid() throws Exception {
		for (String type : new String[] { "yidong", "liantong", "dianxin" }) {
			Activity card = Screens.show(new Intent(home, YiDongActivity.class).putExtra("KEY_TYPE", type)
					.putExtra("KEY_CURRENCY", "CNY"));
			click(card, R.id.btn_right);
			// For each carrier type, submitting empty fields gives the pay_notnull toast.
			assertEquals(card.getString(R.string.pay_notnull), toast());
		}
		Activity card = Screens.show(new Intent(home, YiDongActivity.class).putExtra("KEY_TYPE", "yidong")
				.putExtra("KEY_CURRENCY", "CNY"));
		TestSupport.waitFor(() -> text(card, R.id.currency).startsWith("CNY="));
		type(card, R.id.cardno, "m1");
		type(card, R.id.cardpass, "p1");
		type(card, R.id.value_, "10.5");
		click(card, R.id.btn_right);
		assertEquals(card.getString(R.string.amount_notnull), toast());
		type(card, R.id.value_, "50");
		click(card, R.id.btn_right);
		TestSupport.waitFor(() -> card.getString(R.string.ws_message_pay_invalid_password_or_card).equals(toast()));
		// Card m1/p1 is marked paid with 8, and the result dialog shows it with two decimals,
		// 8.00.
		server.markPaid("m1/p1", "8");
		click(card, R.id.btn_right);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("8.00"));
	}

	@Test
	public void paypalIsCancelledUntilAPaymentIsConfirmed() throws Exception {
		PaypalActivity paypal = (PaypalActivity) Screens.show(new Intent(home, PaypalActivity.class)
				.putExtra("KEY_CURRENCY", "USD"));
		chooseFirstAmount(paypal);
		click(paypal, R.id.nextButton);
		Activity payment = Screens.followStarts();
		// With no test payment id the payment screen finishes cancelled, and no balance is added.
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(payment).getResultCode());
		Screens.returnResult(paypal, payment);
		assertEquals(BigDecimal.ZERO, server.balance(USER));

		PaymentActivity.setTestPaymentId("PAY-1");
		server.markPaid("PAY-1", "10");
		click(paypal, R.id.nextButton);
		Activity confirmed = Screens.followStarts();
		Screens.returnResult(paypal, confirmed);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Shadows.shadowOf(
				ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("PAY-1"));
		// Accepting the success dialog finishes the PayPal screen with RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(paypal).getResultCode());
		assertEquals(new BigDecimal("10"), server.balance(USER));
	}

	@Test
	public void googlePlayPurchaseIsUnpaidUntilSetThenVerified() throws Exception {
		GoogleIabActivity play = (GoogleIabActivity) Screens.show(new Intent(home, GoogleIabActivity.class)
				.putExtra("KEY_CURRENCY", "USD"));
		chooseFirstAmount(play);
		click(play, R.id.nextButton);
		// With no test order id the purchase fails. Only the format's fixed text is compared,
		// since the order id argument is empty.
		assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(play.getString(R.string.pay_failed_message_format, "").trim()));

		// setTestPurchaseOrderId makes the next purchase return GPA.1, which is marked paid with
		// 10 so verification credits the account.
		IabHelper.setTestPurchaseOrderId("GPA.1");
		server.markPaid("GPA.1", "10");
		click(play, R.id.nextButton);
		TestSupport.waitFor(() -> Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.equals(play.getString(R.string.pay_ok_wait_success, "GPA.1")));
		assertEquals(new BigDecimal("10"), server.balance(USER));
	}

	static String passHash() {
		// MD5 of the full user number followed by the lowercase MD5 of the password; the account
		// web-page URLs carry this value.
		return MD5Util.MD5(USER + MD5Util.MD5("secret1").toLowerCase());
	}

	@Test
	public void webPagesLoadTheirAddressesAndBackLeaves() throws Exception {
		MoreActivity more = more();
		// Each row pairs a More button with the URL it must load. The account pages are formatted
		// with the user and passHash, and the others take no arguments.
		Object[][] pages = { { R.id.rechargeRecordButton, more.getString(R.string.url_recharge_record, USER, passHash()) },
				{ R.id.smsRecordButton, more.getString(R.string.url_sms_record, USER, passHash()) },
				{ R.id.callRecordButton, more.getString(R.string.url_call_record, USER, passHash()) },
				{ R.id.priceInfoButton, more.getString(R.string.url_price_info) },
				{ R.id.helpButton, more.getString(R.string.url_help_center) },
				{ R.id.callingPlanButton, more.getString(R.string.url_calling_plan) } };
		for (Object[] page : pages) {
			click(more, (Integer) page[0]);
			Activity web = Screens.followStarts();
			assertEquals(page[1], Shadows.shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
			// btn_left is the back button and must finish the web screen.
			click(web, R.id.btn_left);
			assertTrue(web.isFinishing());
		}
		Activity terms = Screens.show(new Intent(home, TermsOfUseActivity.class));
		assertEquals(more.getString(R.string.url_terms_of_use),
				Shadows.shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
		// The website top-up is reached from the hub, not More, and also carries the user and
		// hash.
		Activity hub = Screens.show(new Intent(home, RechargeActivity.class));
		click(hub, R.id.websiteRecharge);
		Activity site = Screens.followStarts();
		assertEquals(more.getString(R.string.url_website_recharge, USER, passHash()),
				Shadows.shadowOf((WebView) site.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void feedbackReachesTheStandIn() throws Exception {
		click(more(), R.id.feedbackButton);
		Activity feedback = Screens.followStarts();
		// linearLayout2 sends. With an empty field it toasts error_data_not_null.
		click(feedback, R.id.linearLayout2);
		assertEquals(feedback.getString(R.string.error_data_not_null), toast());
		// Typing 250 characters keeps only 200 in the field.
		type(feedback, R.id.editText2, new String(new char[250]).replace('\0', 'x'));
		assertEquals(200, text(feedback, R.id.editText2).length());
		type(feedback, R.id.editText2, "Clear calls, thanks");
		click(feedback, R.id.linearLayout2);
		TestSupport.waitFor(() -> feedback.getString(R.string.feedback_pass).equals(toast()));
		assertEquals("Clear calls, thanks", server.feedback.get(server.feedback.size() - 1)[1]);
	}

	@Test
	public void callbackNumberIsStoredAndUsed() throws Exception {
		click(more(), R.id.callBackAnswerButton);
		Activity answer = Screens.followStarts();
		click(answer, R.id.button1);
		Activity countries = Screens.followStarts();
		ListView list = (ListView) countries.findViewById(R.id.listView1);
		TestSupport.waitFor(() -> list.getCount() > 200);
		// Filtering "hong" and taking the first row picks 852, as in the contact detail test.
		type(countries, R.id.editText1, "hong");
		Shadows.shadowOf(list).performItemClick(0);
		Screens.returnResult(answer, countries);
		type(answer, R.id.bindphone, "61234567");
		click(answer, R.id.okbtn);
		assertEquals("852", AppSettings.getInstance().getCallbackCountryCode());
		assertEquals("61234567", AppSettings.getInstance().getCallbackPhoneNumber());

		CallHelper.getInstance(answer).makeCall(CallMethod.CALL_BACK, "86", "13900000002", new CallHelper.CallListener() {
			public void onPrepare() {
			}

			public void onNetworkError() {
			}

			public void onRequestSent() {
			}

			public void onError() {
			}
		});
		TestSupport.waitFor(() -> !server.callbacks.isEmpty());
		assertEquals("85261234567", server.callbacks.get(0)[1]);
	}

	@Test
	public void syncContactsUploadsNowAndByAlarmUntilLogOut() throws Exception {
		TestSupport.registerOnServer(server, "8613900000002", "bob1234");
		// Sync uploads at once, after which the users page lists the one registered contact.
		click(more(), R.id.syncContactsButton);
		TestSupport.waitFor(() -> server.phonebookUploads.size() == 1);
		Activity contacts = tab(com.telreno.phone.other.mainui.Menu4Activity.class);
		ListView users = contactList(contacts, 0);
		TestSupport.waitFor(() -> names(users).size() == 1);

		// The broadcast schedules an alarm, and firing its PendingIntent by hand triggers a second
		// upload.
		home.sendBroadcast(new Intent("com.telreno.phone.other.service.ACTION_REGISTER_ALARM").setPackage(home.getPackageName())
				.putExtra("com.telreno.phone.other.service.KEY_USERNAME", USER)
				.putExtra("com.telreno.phone.other.service.KEY_USERPASS", "secret1")
				.putExtra("com.telreno.phone.other.service.KEY_PHONEID", "1000"));
		ShadowLooper.idleMainLooper();
		AlarmManager alarms = (AlarmManager) home.getSystemService(android.content.Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(alarms).getNextScheduledAlarm();
		alarm.operation.send();
		TestSupport.waitFor(() -> server.phonebookUploads.size() == 2);

		// close(true) logs out, accepting the confirm dialog if one appears. No alarm may remain
		// scheduled afterwards.
		home.close(true);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		if (confirm != null) {
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		ShadowLooper.idleMainLooper();
		assertNull(Shadows.shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void upgradeSaysLatestOrOffersTheNewVersion() throws Exception {
		MoreActivity more = more();
		click(more, R.id.upgradeButton);
		TestSupport.waitFor(() -> more.getString(R.string.ws_message_current_version_is_latest).equals(toast()));
		// Version 9 with notes and a download path the test expects to fail; the offer dialog must
		// show the notes.
		server.setLatestVersion(9, "Clearer calls", "http://127.0.0.1:" + server.getPort() + "/none.apk");
		click(more, R.id.upgradeButton);
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.content) != null
				&& "Clearer calls".equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.content).getRootView(), R.id.content)));
		// A download that fails closes its dialog and says so.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Accepting starts the download, which fails, toasts remote_call_failed and closes the
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		TestSupport.waitFor(() -> more.getString(R.string.remote_call_failed).equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void accountsSettingsAndAbout() throws Exception {
		MoreActivity more = more();
		click(more, R.id.accountButton);
		Activity accounts = Screens.followStarts();
		// The accounts screen lists the SIP account saved in setUp, as an angle-bracketed URI.
		assertTrue(Screens.texts(accounts).contains("<sip:" + USER + "@sip.provider.example>"));

		click(more, R.id.advancedSettingsButton);
		// The settings screen is started by an implicit intent, so it is resolved through the
		// package manager and then launched by class name.
		Intent prefs = Shadows.shadowOf(home.getApplication()).getNextStartedActivity();
		android.content.pm.ResolveInfo handler = home.getPackageManager().resolveActivity(prefs, 0);
		Activity settings = Screens.show(new Intent(prefs).setClassName(home, handler.activityInfo.name));
		android.preference.CheckBoxPreference rotation = (android.preference.CheckBoxPreference)
				((android.preference.PreferenceActivity) settings).findPreference("prevent_screen_rotation");
		assertEquals(1, ((android.preference.PreferenceActivity) settings).getPreferenceScreen().getPreferenceCount());
		rotation.setChecked(true);
		SipHome again = (SipHome) Screens.show(new Intent(home, SipHome.class));
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, again.getRequestedOrientation());

		click(more, R.id.aboutUsButton);
		Activity about = Screens.followStarts();
		assertEquals(java.util.Arrays.asList("Back", "About", "Telreno Phone", "Version 1.0"), Screens.texts(about));
	}
}
