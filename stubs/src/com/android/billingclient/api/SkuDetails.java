/* Stand-in for the Play Billing Library 1.x SkuDetails (see BillingClient): a product's id. */
package com.android.billingclient.api;

public class SkuDetails {
	private final String mSku;

	public SkuDetails(String sku) { mSku = sku; }

	public String getSku() { return mSku; }
}
