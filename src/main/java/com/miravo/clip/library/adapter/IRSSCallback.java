/*
 * Receives parsed RSS feed items as a single vector of JSON objects.
 */
package com.miravo.clip.library.adapter;

import java.util.Vector;

import org.json.JSONObject;

public interface IRSSCallback {
	void onRSS(Vector<JSONObject> rssFeedItems);
}
