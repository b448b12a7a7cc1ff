/*
 * Stand-in for the Google Play Billing Library 1.x BillingClient (no store can be reached here).
 * It answers as a store would for a user who has paid for nothing: setup succeeds, no product is
 * offered, no purchase is held, and a purchase flow ends unavailable.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class BillingClient {
	public static final class BillingResponse {
		public static final int OK = 0;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int SERVICE_DISCONNECTED = -1;
	}

	public static final class FeatureType {
		public static final String SUBSCRIPTIONS = "subscriptions";
	}

	public static final class SkuType {
		public static final String SUBS = "subs";
	}

	public static final class Builder {
		private PurchasesUpdatedListener mListener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			mListener = listener;
			return this;
		}

		public BillingClient build() { return new BillingClient(mListener); }
	}

	private final PurchasesUpdatedListener mListener;
	private boolean mReady;

	private BillingClient(PurchasesUpdatedListener listener) { mListener = listener; }

	public static Builder newBuilder(Context context) { return new Builder(); }

	public void startConnection(BillingClientStateListener listener) {
		mReady = true;
		listener.onBillingSetupFinished(BillingResponse.OK);
	}

	public boolean isReady() { return mReady; }

	public void endConnection() { mReady = false; }

	public int isFeatureSupported(String feature) {
		return mReady ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		listener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>());
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>());
	}

	public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
		listener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<Purchase>());
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (mListener != null) { mListener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null); }
		return BillingResponse.BILLING_UNAVAILABLE;
	}
}
