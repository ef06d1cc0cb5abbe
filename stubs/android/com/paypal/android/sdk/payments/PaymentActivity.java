/*
 * Stand-in for the PayPal SDK (a billing service, not rebuilt here): the payment screen. It
 * returns RESULT_CANCELED, unless a test's own call to setTestPaymentId has set a payment id,
 * which it then returns confirmed for the payment it was given.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

	private static String testPaymentId;

	/** Test call only: the next payment is confirmed under this id. */
	public static void setTestPaymentId(String paymentId) {
		testPaymentId = paymentId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (testPaymentId == null) {
			setResult(RESULT_CANCELED);
		} else {
			PayPalPayment payment = (PayPalPayment) getIntent().getSerializableExtra("com.paypal.android.sdk.payment");
			setResult(RESULT_OK, new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation",
					new PaymentConfirmation(payment, testPaymentId)));
			testPaymentId = null;
		}
		finish();
	}
}
