package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IPrerollModel;
import com.miravo.library.Iadapter.IPrerollModelCallback;
import com.miravo.library.task.PrerollTask;
import com.miravo.library.utility.General;

/**
 * Every get starts a PrerollTask, even with a null station code.
 */
public class PrerollModelAdapter implements IPrerollModel {
	private IPrerollModelCallback mPrerollListener = null;

	public PrerollModelAdapter(IPrerollModelCallback listener) {
		try {
			// Logging failures are swallowed so they never block construction.
			General.Log.v();
		} catch (Exception e) {}

		mPrerollListener =  listener;
	}

	/* IPrerollModel Methods */

	@Override
	public void get(String url, String stationCode) {
		// Log
		try {
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new PrerollTask(mPrerollListener).execute(String.valueOf(0), url, stationCode);
	}
}
