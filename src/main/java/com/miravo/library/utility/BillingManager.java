/*
 * Wraps a BillingClient so that each request runs only once the billing service is connected.
 * executeServiceRequest runs a request at once when connected; otherwise it starts a connection
 * and runs the request after an OK setup. Purchases from updates, cached queries and history are
 * stored as one {"purchases":[...]} JSON string through LocalModel.setPurchases.
 * createBillingClientConnection must be called before the other methods, since they all use
 * mBillingClient.
 */
package com.miravo.library.utility;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.miravo.library.LocalModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {
	/**
	 * Set true only by an OK setup and false on disconnect; while false, each request first
	 * reconnects.
	 */
	private boolean			mIsServiceConnected;
	private BillingClient	mBillingClient;
	/**
	 * Activity used later to launch the purchase flow.
	 */
	private Activity		mActivity;

	public void createBillingClientConnection(
		Activity pActivity
		, final Runnable executeOnSuccess
	) {
		try{General.Log.v();}catch(Exception ce){}
		// Ends any earlier client before replacing it.
		destroyBillingClient();
		mActivity = pActivity;
		mBillingClient = BillingClient.newBuilder(pActivity).setListener(this).build();
		startServiceConnection(executeOnSuccess);
	}

	private void startServiceConnection(final Runnable executeOnSuccess) {
		try{General.Log.v();}catch(Exception ce){}
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int billingResponseCode) {
				try{General.Log.v();}catch(Exception ce){}
				// Any other code leaves the request unrun, with no retry.
				if (billingResponseCode == BillingClient.BillingResponse.OK) {
					mIsServiceConnected = true;
					executeServiceRequest(executeOnSuccess);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				try{General.Log.v();}catch(Exception ce){}
				mIsServiceConnected = false;
			}
		});
	}

	public boolean areSubscriptionsSupported() {
		try{General.Log.v();}catch(Exception ce){}
		// Any response other than OK counts as unsupported.
		int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		return responseCode == BillingClient.BillingResponse.OK;
	}

	public void querySkuDetails(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
		try{General.Log.v();}catch(Exception ce){}
		Runnable queryRequest = new Runnable() {
			@Override
			public void run() {
				try{General.Log.v();}catch(Exception ce){}
				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(skuList).setType(itemType);
				mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
						try{General.Log.v();}catch(Exception ce){}
						// The caller's listener gets the response code and list unchanged.
						listener.onSkuDetailsResponse(responseCode, skuDetailsList);
					}
				});
			}
		};
		executeServiceRequest(queryRequest);
	}

	 @Override
	public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
		try{General.Log.v();}catch(Exception ce){}
		 try {
			// Each OK batch overwrites the stored purchases with just that batch; other codes, or
			// a null list, change nothing, and errors are swallowed.
			if ((responseCode == BillingClient.BillingResponse.OK) && (purchases != null)) {
				JSONArray purchasesArray = new JSONArray();
				for (Purchase purchase : purchases) { purchasesArray.put(new JSONObject(purchase.getOriginalJson())); }
				LocalModel.setPurchases((new JSONObject()).put("purchases", purchasesArray).toString());
			}
		} catch (Exception ce) { }
	}

	 public void queryPurchases(final String itemType) {
		try{General.Log.v();}catch(Exception ce){}
		Runnable queryToExecute = new Runnable() {
			@Override
			public void run() {
				try{General.Log.v();}catch(Exception ce){}
				// This query answers synchronously, and OK results are stored through
				// onPurchasesUpdated like live updates.
				Purchase.PurchasesResult purchaseResult = mBillingClient.queryPurchases(itemType);
				if (purchaseResult.getResponseCode() == BillingClient.BillingResponse.OK) {
					onPurchasesUpdated(purchaseResult.getResponseCode(), purchaseResult.getPurchasesList());
				}
			}
		};
		executeServiceRequest(queryToExecute);
	}

	 public void queryPurchaseHistoryAsync(final String itemType) {
		try{General.Log.v();}catch(Exception ce){}
		Runnable queryToExecute = new Runnable() {
			@Override
			public void run() {
				try{General.Log.v();}catch(Exception ce){}
				mBillingClient.queryPurchaseHistoryAsync(itemType, new PurchaseHistoryResponseListener() {
					@Override
					public void onPurchaseHistoryResponse(int responseCode, List purchasesList) {
						try{General.Log.v();}catch(Exception ce){}
						if (responseCode == BillingClient.BillingResponse.OK) {
							// History records follow the same path, so they replace the stored
							// purchases.
							onPurchasesUpdated(responseCode, purchasesList);
						}
					}
				});
			}
		};
		executeServiceRequest(queryToExecute);
	}

	public void initiatePurchaseFlow(final String skuId, final String billingType) {
		Runnable purchaseFlowRequest = new Runnable() {
			@Override
			public void run() {
				BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
				// The result arrives later in onPurchasesUpdated, since this object is the
				// client's listener.
				mBillingClient.launchBillingFlow(mActivity, purchaseParams);
			}
		};

		executeServiceRequest(purchaseFlowRequest);
	}

	private void executeServiceRequest(Runnable runnable) {
		try{General.Log.v();}catch(Exception ce){}
		if (mIsServiceConnected) {
			if (runnable != null) { runnable.run(); }
		} else {
			// The request is deferred to the setup callback; every call made while disconnected
			// starts its own connection attempt.
			startServiceConnection(runnable);
		}
	}

	public void destroy() {
		try{General.Log.v();}catch(Exception ce){}
		destroyBillingClient();
	}

	private void destroyBillingClient() {
		try{General.Log.v();}catch(Exception ce){}
		// A client that is not ready is neither ended nor cleared.
		if ((mBillingClient != null) && (mBillingClient.isReady())) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}
}
