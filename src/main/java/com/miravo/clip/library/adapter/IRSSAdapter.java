/*
 * Declares how an RSS feed is fetched as a stream and then parsed into JSON item objects.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

public interface IRSSAdapter {
	InputStream fetchRSS(Context context, String rssURL);

	Vector<JSONObject> parseRSS(InputStream rawRSS, int limit);
}
