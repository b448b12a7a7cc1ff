/*
 * Posts event payloads by starting a new EventTask per call with a non-empty URL, passing the
 * listener given at construction. The shorter overloads fill in defaults: without a flag,
 * cacheable is true, and without a code, null is passed. For example post(u, p, "X") becomes
 * post(u, p, true, "X") and runs the task with "0", u, p, "true", "X".
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IEventModel;
import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.task.EventTask;
import com.miravo.library.utility.General;

public class EventModelAdapter implements IEventModel {
	private ISessionModelCallback mListener = null;

	public EventModelAdapter(ISessionModelCallback listener) {
		try {
			General.Log.v();
		} catch (Exception e) {}

		mListener =  listener;
	}

	/* IEventModel Methods */

	@Override
	public void post(String url, String payload) {
		post(url, payload, true);
	}

	@Override
	public void post(String url, String payload, boolean cacheable) {
		// Log
		try {
			// A null or empty URL is still logged here but then starts no task.
			General.Log.v(String.format("URL: %s Payload: %s", url, payload));
		} catch (Exception e) {}

		// Make sure the URL is valid
		if (url != null && url.length() > 0) {
			// First argument is the request type
			new EventTask(mListener).execute(String.valueOf(0), url, payload, String.valueOf(cacheable), null);
		}
	}

	@Override
	public void post(String url, String payload, String code) {
		post(url, payload, true, code);
	}

	@Override
	public void post(String url, String payload, boolean cacheable, String code) {
		// Log
		try {
			General.Log.v(String.format("URL: %s Payload: %s Button: %s", url, payload, code));
		} catch (Exception e) {}

		// Make sure the URL is valid
		if (url != null && url.length() > 0) {
			// First argument is the request type
			new EventTask(mListener).execute(String.valueOf(0), url, payload, String.valueOf(cacheable), code);
		}
	}

}
