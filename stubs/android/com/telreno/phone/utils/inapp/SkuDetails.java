/*
 * Stand-in for Google Play in-app billing: one SKU on offer (see IabHelper).
 */
package com.telreno.phone.utils.inapp;

public class SkuDetails {

	private final String sku;
	private final String title;
	private final String price;

	SkuDetails(String sku, String title, String price) {
		this.sku = sku;
		this.title = title;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}
