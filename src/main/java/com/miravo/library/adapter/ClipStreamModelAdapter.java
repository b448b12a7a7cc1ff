package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IClipStreamModel;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.task.ClipStreamTask;
import com.miravo.library.utility.General;

/**
 * Every get starts a ClipStreamTask; showFeedback and includeLocation are "true" or "false".
 */
public class ClipStreamModelAdapter implements IClipStreamModel {
	private IClipStreamModelCallback mClipStreamListener = null;

	public ClipStreamModelAdapter(IClipStreamModelCallback listener) {
		try {
			// Logging failures are swallowed so they never block construction.
			General.Log.v();
		} catch (Exception e) {}

		mClipStreamListener =  listener;
	}

	/* IClipStreamModel Methods */

	@Override
	public void get(String url, String feedCode, String clipId, String showFeedback, String includeLocation) {
		// Log
		try {
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new ClipStreamTask(mClipStreamListener).execute(String.valueOf(0), url, feedCode, clipId, showFeedback, includeLocation);
	}
}
