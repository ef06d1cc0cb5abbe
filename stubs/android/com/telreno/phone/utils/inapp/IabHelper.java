/*
 * Stand-in for Google Play in-app billing (a billing service, not rebuilt here). Setup succeeds;
 * the inventory offers the SKUs asked for, priced from the number at the end of each SKU, with no
 * purchases; a purchase answers unpaid (a failed result) unless a test's own call to
 * setTestPurchaseOrderId has set an order id to be paid.
 */
package com.telreno.phone.utils.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static String testPurchaseOrderId;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** Test call only: the next purchase is paid, under this order id. */
	public static void setTestPurchaseOrderId(String orderId) {
		testPurchaseOrderId = orderId;
	}

	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * Calls the listener at once, on the caller's thread, with success; the real helper first
	 * binds to the Play billing service and answers only once connected.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
	}

	/**
	 * Answers synchronously here and never lists owned purchases, whereas the real helper queries
	 * on a background thread and posts the result back.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		if (querySkuDetails) {
			for (String sku : moreSkus) {
				String amount = sku.substring(sku.lastIndexOf('.') + 1);
				inventory.addSkuDetails(new SkuDetails(sku, amount + " USD credit", "$" + amount + ".00"));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed"), inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) throws JSONException {
		if (testPurchaseOrderId == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase not paid"), null);
			return;
		}
		JSONObject json = new JSONObject().put("orderId", testPurchaseOrderId).put("productId", sku)
				.put("developerPayload", extraData).put("purchaseToken", "token-" + testPurchaseOrderId);
		testPurchaseOrderId = null;
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
				new Purchase(json.toString(), ""));
	}

	/** No billing activity is started, so no result is ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku "
				+ purchase.getSku()));
	}
}
