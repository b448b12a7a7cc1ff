/* Stand-in for the Play Billing Library 1.x BillingClientStateListener (see BillingClient). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(int responseCode);
	void onBillingServiceDisconnected();
}
