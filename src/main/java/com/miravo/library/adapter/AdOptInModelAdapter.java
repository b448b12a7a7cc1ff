/*
 * Sends an ad opt-in post by starting a new AdOptInTask, bound to the listener given at
 * construction, for each call with a non-empty URL.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IAdOptInModel;
import com.miravo.library.Iadapter.IAdOptInModelCallback;
import com.miravo.library.task.AdOptInTask;
import com.miravo.library.utility.General;

public class AdOptInModelAdapter implements IAdOptInModel {
	private IAdOptInModelCallback mListener = null;

	public AdOptInModelAdapter(IAdOptInModelCallback listener) {
		// Logging exceptions are swallowed so they cannot stop construction.
		try {
			General.Log.v();
		} catch (Exception e) {}

		mListener =  listener;
	}

	/* IAdOptInModel Methods */

	@Override
	public void post(String url, String payload) {
		// Log
		try {
			// The payload is logged even when no task starts.
			General.Log.v(String.format("URL: %s Payload: %s", url, payload));
		} catch (Exception e) {}

		// Make sure the URL is valid
		if (url != null && url.length() > 0) {
			// First argument is the request type
			new AdOptInTask(mListener).execute(String.valueOf(0), url, payload);
		}
	}
}
