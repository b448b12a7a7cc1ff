/* Stand-in for the Play Billing Library 1.x BillingFlowParams (see BillingClient). */
package com.android.billingclient.api;

public class BillingFlowParams {
	private String mSku;
	private String mType;

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private final BillingFlowParams mParams = new BillingFlowParams();

		/**
		 * Unlike the library, which has getSku and getSkuType, this stub never reads these values
		 * back.
		 */
		public Builder setSku(String sku) { mParams.mSku = sku; return this; }

		public Builder setType(String type) { mParams.mType = type; return this; }

		public BillingFlowParams build() { return mParams; }
	}
}
