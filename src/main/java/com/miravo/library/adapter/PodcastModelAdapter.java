package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IPodcastModel;
import com.miravo.library.Iadapter.IPodcastModelCallback;
import com.miravo.library.task.PodcastTask;
import com.miravo.library.utility.General;

/**
 * Every get starts a PodcastTask, even with a null or empty URL.
 */
public class PodcastModelAdapter implements IPodcastModel {
	private IPodcastModelCallback mPodcastListener = null;

	public PodcastModelAdapter(IPodcastModelCallback listener) {
		try {
			// Logging failures are swallowed so they never block construction.
			General.Log.v();
		} catch (Exception e) {}

		mPodcastListener =  listener;
	}

	/* IPodcastModel Methods */

	@Override
	public void get(String url) {
		// Log
		try {
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new PodcastTask(mPodcastListener).execute(String.valueOf(0), url);
	}
}
