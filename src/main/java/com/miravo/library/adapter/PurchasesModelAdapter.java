/*
 * Posts a purchase receipt by starting a new PurchasesTask, bound to the listener given at
 * construction, when the URL is non-empty.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IPurchasesModel;
import com.miravo.library.Iadapter.IPurchasesModelCallback;
import com.miravo.library.task.PurchasesTask;
import com.miravo.library.utility.General;

public class PurchasesModelAdapter implements IPurchasesModel {
	private IPurchasesModelCallback mListener = null;

	public PurchasesModelAdapter(IPurchasesModelCallback listener) {
		try {
			General.Log.v();
		} catch (Exception e) {}

		mListener =  listener;
	}

	/* IPurchasesModel Methods */

	@Override
	public void post(String url, String receipt) {
		// Log
		try {
			// The receipt is written to the verbose log in full before the URL check, so it is
			// logged even when no task starts.
			General.Log.v(String.format("URL: %s Payload: %s", url, receipt));
		} catch (Exception e) {}

		// Make sure this is a valid URL
		if (url != null && url.length() > 0) {
			// First argument is the request type
			new PurchasesTask(mListener).execute(String.valueOf(0), url, receipt);
		}
	}
}
