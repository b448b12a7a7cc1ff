package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ISummaryModel;
import com.miravo.library.Iadapter.ISummaryModelCallback;
import com.miravo.library.task.SummaryRefreshTask;
import com.miravo.library.utility.General;

/**
 * Every fetch starts a SummaryRefreshTask with the URL, the clip id and the cache-only flag as
 * "true" or "false".
 */
public class SummaryModelAdapter implements ISummaryModel {
	private ISummaryModelCallback mSummaryListener = null;

	public SummaryModelAdapter(ISummaryModelCallback listener) {
		try {
			// Logging failures are swallowed so they never block construction.
			General.Log.v();
		} catch (Exception e) {}

		mSummaryListener =  listener;
	}

	/* ISummaryModel Methods */

	@Override
	public void fetchClips(String url, String clipId, boolean cacheOnly) {
		// Log
		try {
			General.Log.v(String.format("URL: %s Clip: %s", url, clipId));
		} catch (Exception e) {}

		// First argument is the request type
		new SummaryRefreshTask(mSummaryListener).execute(String.valueOf(0), url, clipId, String.valueOf(cacheOnly));
	}
}
