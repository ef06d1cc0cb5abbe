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
import com.telreno.phone.utils.inapp.IabHelper;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The "More" menu's jobs, against the stand-ins; every top-up is tried unpaid, then paid. */
public class MoreJobsTest extends HomeTestBase {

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
		assertEquals("0.00 USD", text(balance, R.id.userBalance));
		assertEquals(java.time.LocalDate.now().plusYears(1).toString(), text(balance, R.id.userBalanceExpiryDate));
		assertEquals("Talk 100", text(balance, R.id.funName));
		assertEquals(balance.getString(R.string.fun_balance_unit_minute), text(balance, R.id.funBalanceUnit));
	}

	@Test
	public void topUpHubOffersMethodsByCurrencyAndCallingCardCredits() throws Exception {
		click(more(), R.id.rechargeButton);
		RechargeActivity hub = (RechargeActivity) Screens.followStarts();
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
		click(card, R.id.btn_right);
		TestSupport.waitFor(() -> card.getString(R.string.ws_message_cardnum_card_password_incorrect).equals(toast()));
		assertFalse(card.isFinishing());
		server.markPaid("card1/pass1", "20");
		click(card, R.id.btn_right);
		TestSupport.waitFor(card::isFinishing);
		assertEquals(new BigDecimal("20"), server.balance(USER));
		Screens.returnResult(hub, card);
		assertTrue(Screens.followStarts() instanceof BalanceQueryActivity);
	}

	@Test
	public void alipayPollsUntilPaidOrTimedOut() throws Exception {
		Activity alipay = Screens.show(new Intent(home, AlipayActivity.class).putExtra("KEY_CURRENCY", "CNY"));
		chooseFirstAmount(alipay);
		TestSupport.waitFor(() -> text(alipay, R.id.exchangeRate).contains("0.1600"));
		for (int attempt = 0; attempt < 2; attempt++) {
			click(alipay, R.id.nextButton);
			Dialog order = ShadowDialog.getLatestDialog();
			WebView page = (WebView) order.findViewById(R.id.webview);
			String url = Shadows.shadowOf(page).getLastLoadedUrl();
			assertTrue(url.contains("out_trade_no=") && url.contains("&sign="));
			order.findViewById(R.id.continueButton).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			String tradeNo = ReflectionHelpers.getField(ReflectionHelpers.getField(alipay, "alipayProduct"), "outTradeNo");
			if (attempt == 0) {
				for (int i = 0; i < 9; i++) {
					ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
					Thread.sleep(100);
					ShadowLooper.idleMainLooper();
				}
				assertEquals(alipay.getString(R.string.pay_ok_wait_fail, tradeNo),
						Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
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
			assertEquals(card.getString(R.string.pay_notnull), toast());
		}
		Activity card = Screens.show(new Intent(home, YiDongActivity.class).putExtra("KEY_TYPE", "yidong")
				.putExtra("KEY_CURRENCY", "CNY"));
		TestSupport.waitFor(() -> text(card, R.id.currency).length() > 0);
		type(card, R.id.cardno, "m1");
		type(card, R.id.cardpass, "p1");
		type(card, R.id.value_, "50");
		click(card, R.id.btn_right);
		TestSupport.waitFor(() -> card.getString(R.string.ws_message_pay_invalid_password_or_card).equals(toast()));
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
		assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(play.getString(R.string.pay_failed_message_format, "").trim()));

		IabHelper.setTestPurchaseOrderId("GPA.1");
		server.markPaid("GPA.1", "10");
		click(play, R.id.nextButton);
		TestSupport.waitFor(() -> Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.equals(play.getString(R.string.pay_ok_wait_success, "GPA.1")));
		assertEquals(new BigDecimal("10"), server.balance(USER));
	}
}
