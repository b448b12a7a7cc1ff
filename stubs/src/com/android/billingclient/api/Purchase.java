/* Stand-in for the Play Billing Library 1.x Purchase (see BillingClient): a purchase's JSON. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
	private final String mOriginalJson;

	/**
	 * Keeps the JSON unparsed; the library also parses it and throws JSONException when it is
	 * malformed.
	 */
	public Purchase(String originalJson) { mOriginalJson = originalJson; }

	public String getOriginalJson() { return mOriginalJson; }

	public static class PurchasesResult {
		private final int mResponseCode;
		private final List<Purchase> mPurchases;

		PurchasesResult(int responseCode, List<Purchase> purchases) {
			mResponseCode = responseCode;
			mPurchases = purchases;
		}

		public int getResponseCode() { return mResponseCode; }

		public List<Purchase> getPurchasesList() { return mPurchases; }
	}
}
