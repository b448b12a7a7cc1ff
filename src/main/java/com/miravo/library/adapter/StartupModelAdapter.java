/*
 * Starts a startup request by passing the URL, interval and genres strings to a new StartupTask
 * bound to the stored listener.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IStartupModel;
import com.miravo.library.Iadapter.IStartupModelCallback;
import com.miravo.library.task.StartupTask;
import com.miravo.library.utility.General;

public class StartupModelAdapter implements IStartupModel {
	private IStartupModelCallback mStartupListener = null;

	public StartupModelAdapter(IStartupModelCallback listener) {
		try {
			General.Log.v();
		} catch (Exception e) {}

		mStartupListener =  listener;
	}

	/* IStartupModel Methods */

	@Override
	public void get(String url, String interval, String genres) {
		// Log
		try {
			// Only the URL is logged; interval and genres reach the task unchecked, as does a null
			// or empty URL.
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new StartupTask(mStartupListener).execute(String.valueOf(0), url, interval, genres);
	}
}
