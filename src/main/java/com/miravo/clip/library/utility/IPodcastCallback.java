/*
 * The callback Podcast uses to report a fetch on the UI thread; a null vector means the fetch
 * failed.
 */
package com.miravo.clip.library.utility;

import java.util.Vector;

import org.json.JSONObject;

public interface IPodcastCallback {
	void onCategories(Vector<JSONObject> categories);

	void onPodcasts(Vector<JSONObject> podcasts);
}
