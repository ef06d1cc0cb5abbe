/*
 * Stand-in for the PayPal SDK (a billing service, not rebuilt here): the payment asked for.
 */
package com.paypal.android.sdk.payments;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {

	private final BigDecimal amount;
	private final String currencyCode;
	private final String shortDescription;
	private final String intent;

	public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String intent) {
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.shortDescription = shortDescription;
		this.intent = intent;
	}

	public JSONObject toJSONObject() throws JSONException {
		return new JSONObject().put("amount", amount.toPlainString()).put("currency_code", currencyCode)
				.put("short_description", shortDescription).put("intent", intent);
	}
}
