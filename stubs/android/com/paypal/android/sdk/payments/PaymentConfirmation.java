/*
 * Stand-in for the PayPal SDK (a billing service, not rebuilt here): the confirmation of a payment
 * (see PaymentActivity).
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {

	public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>() {
		public PaymentConfirmation createFromParcel(Parcel in) {
			return new PaymentConfirmation((PayPalPayment) in.readSerializable(), in.readString());
		}

		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};

	public static class ProofOfPayment {
		private final String paymentId;

		ProofOfPayment(String paymentId) {
			this.paymentId = paymentId;
		}

		public String getPaymentId() {
			return paymentId;
		}
	}

	private final PayPalPayment payment;
	private final String paymentId;

	PaymentConfirmation(PayPalPayment payment, String paymentId) {
		this.payment = payment;
		this.paymentId = paymentId;
	}

	public PayPalPayment getPayment() {
		return payment;
	}

	public ProofOfPayment getProofOfPayment() {
		return new ProofOfPayment(paymentId);
	}

	public JSONObject toJSONObject() throws JSONException {
		return new JSONObject().put("response", new JSONObject().put("id", paymentId).put("state", "approved"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(payment);
		dest.writeString(paymentId);
	}
}
