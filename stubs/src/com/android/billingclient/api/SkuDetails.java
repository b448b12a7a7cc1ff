/* Stand-in for the Play Billing Library 1.x SkuDetails (see BillingClient): a product's id, its price as the store shows it, and its title. */
package com.android.billingclient.api;

public class SkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mTitle;

	public SkuDetails(String sku, String price, String title) {
		mSku = sku;
		mPrice = price;
		mTitle = title;
	}

	public String getSku() { return mSku; }

	public String getPrice() { return mPrice; }

	public String getTitle() { return mTitle; }
}
