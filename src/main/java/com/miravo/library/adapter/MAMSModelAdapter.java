package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IMAMSModel;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.task.MAMSTask;
import com.miravo.library.utility.General;

/**
 * Every get starts a MAMSTask, even with a null or empty URL.
 */
public class MAMSModelAdapter implements IMAMSModel {
	private IMAMSModelCallback mMAMSListener = null;

	public MAMSModelAdapter(IMAMSModelCallback listener) {
		try {
			// Logging failures are swallowed so they never block construction.
			General.Log.v();
		} catch (Exception e) {}

		mMAMSListener =  listener;
	}

	/* IMAMSModel Methods */

	@Override
	public void get(String url) {
		// Log
		try {
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new MAMSTask(mMAMSListener).execute(String.valueOf(0), url);
	}
}
