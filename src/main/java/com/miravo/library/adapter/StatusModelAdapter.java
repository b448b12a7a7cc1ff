/*
 * Fetches status by starting a new StatusTask, bound to the listener given at construction, for
 * each get call.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IStatusModel;
import com.miravo.library.Iadapter.IStatusModelCallback;
import com.miravo.library.task.StatusTask;
import com.miravo.library.utility.General;

public class StatusModelAdapter implements IStatusModel {
	private IStatusModelCallback mStatusListener = null;

	public StatusModelAdapter(IStatusModelCallback listener) {
		try {
			General.Log.v();
		} catch (Exception e) {}

		mStatusListener =  listener;
	}

	/* IStatusModel Methods */

	@Override
	public void get(String url) {
		// Log
		try {
			// Unlike the post adapters, no URL check follows, so a null or empty URL still starts
			// a task.
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new StatusTask(mStatusListener).execute(String.valueOf(0), url);
	}
}
