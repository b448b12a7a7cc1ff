/* Stand-in for the Play Billing Library 1.x PurchaseHistoryResponseListener (see BillingClient). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
	void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
