package com.miravo.clip.library.json.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stream (card) of a station feed, as the feed cells lay it out.
 */
public class FeedStreamJSONObject extends JSONObject {

	public FeedStreamJSONObject() {
		super();
	}

	public FeedStreamJSONObject(String json) throws JSONException {
		super(json);
	}
}
