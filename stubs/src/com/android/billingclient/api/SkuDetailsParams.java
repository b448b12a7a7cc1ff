/* Stand-in for the Play Billing Library 1.x SkuDetailsParams (see BillingClient). */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
	private List<String> mSkus;
	private String mType;

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private final SkuDetailsParams mParams = new SkuDetailsParams();

		/**
		 * Nothing reads these back, whereas the library offers getSkusList and getSkuType.
		 */
		public Builder setSkusList(List<String> skus) { mParams.mSkus = skus; return this; }

		public Builder setType(String type) { mParams.mType = type; return this; }

		public SkuDetailsParams build() { return mParams; }
	}
}
